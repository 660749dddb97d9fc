package com.tapsdk.tapad.internal.runtime.view;

/**
 * Props every node type takes, filled from the node's JSON (field names in camelCase or
 * snake_case); null means "leave as it is".
 */
public class BaseViewProps {
    public String backgroundColor;
    public Float borderRadius;
    public Float borderWidth;
    public String borderColor;
    public Float opacity;
    public String visibility;
    public Float padding;
}
