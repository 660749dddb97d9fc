package com.tapsdk.tapad.internal.runtime.view;

/** Props of a "text" node. */
public class TextViewProps extends BaseViewProps {
    public String text;
    public String textColor;
    public Float fontSize;
    public String fontWeight;
    public String textAlign;
    public Integer maxLines;
    public String ellipsize;
    public Float lineSpacing;
    public Boolean includeFontPadding;
}
