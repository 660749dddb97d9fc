package com.taptap.sdk.moment;

import org.jetbrains.annotations.NotNull;

import kotlin.Metadata;

@Metadata(d1 = {"\u0000\n\n\u0000\n\u0002\u0010\u000e\n\u0002\b\u0004\"\u000e\u0010\u0000\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000\"\u000e\u0010\u0002\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000\"\u000e\u0010\u0003\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000\"\u000e\u0010\u0004\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000¨\u0006\u0005"}, d2 = {"HOST_CN", "", "HOST_IO", "HOST_RND_CN", "HOST_RND_IO", "tap-moment_release"}, k = 2, mv = {1, 5, 1}, xi = 48)
public final class TapMomentApiKt {

    @NotNull
    private static final String HOST_CN = "tapsdk.tapapis.cn";

    @NotNull
    private static final String HOST_IO = "tapsdk.tapapis.com";

    @NotNull
    private static final String HOST_RND_CN = "tapsdk.api.xdrnd.cn";

    @NotNull
    private static final String HOST_RND_IO = "tapsdk.api.xdrnd.com";
}
