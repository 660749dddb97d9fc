package com.taptap.sdk.moment;

import org.jetbrains.annotations.NotNull;

import kotlin.Metadata;

@Metadata(d1 = {"\u0000\n\n\u0000\n\u0002\u0010\u000e\n\u0002\b\u0005\"\u000e\u0010\u0000\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000\"\u000e\u0010\u0002\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000\"\u000e\u0010\u0003\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000\"\u000e\u0010\u0004\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000\"\u000e\u0010\u0005\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000¨\u0006\u0006"}, d2 = {"ACTION_CANCEL", "", "ACTION_FAIL", "ACTION_INIT", "ACTION_START", "ACTION_SUCCESS", "tap-moment_release"}, k = 2, mv = {1, 5, 1}, xi = 48)
public final class MomentTrackerKt {

    @NotNull
    private static final String ACTION_CANCEL = "cancel";

    @NotNull
    private static final String ACTION_FAIL = "fail";

    @NotNull
    private static final String ACTION_INIT = "init";

    @NotNull
    private static final String ACTION_START = "start";

    @NotNull
    private static final String ACTION_SUCCESS = "success";
}
