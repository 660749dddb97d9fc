package com.tapsdk.tapad.internal.runtime.view;

/** Props of a "video" node: the base props only. */
public class VideoViewProps extends BaseViewProps {
}
