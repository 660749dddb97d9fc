package com.tapsdk.tapad.model.entities;

import java.util.List;

/** An HTTP header a landing page is opened with. */
public class DynamicHeader {
    public final String name;
    public final List<String> values;
    public final int mode;

    public DynamicHeader(String name, List<String> values, int mode) {
        this.name = name;
        this.values = values;
        this.mode = mode;
    }
}
