package com.tapsdk.tapad.group;

import com.tapsdk.tapad.TapAdCustomController;

/**
 * The publisher's privacy choices for mediation: the own-network controller's flags plus phone
 * state and external storage. Every fact is allowed unless overridden.
 */
public abstract class DirichletAdCustomController extends TapAdCustomController {
    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }
}
