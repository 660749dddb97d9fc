package com.tapsdk.tapad.internal.runtime.view;

/** Props of a "container" node. */
public class ContainerViewProps extends BaseViewProps {
    public Boolean clipChildren;
    public Boolean animateLayoutChanges;
    public String heightAnimate;
}
