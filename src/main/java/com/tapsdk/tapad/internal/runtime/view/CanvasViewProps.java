package com.tapsdk.tapad.internal.runtime.view;

/** Props of a "Canvas" node: the base props only (drawing goes through styles). */
public class CanvasViewProps extends BaseViewProps {
}
