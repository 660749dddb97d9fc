package com.taptap.sdk.login.impl;

import org.jetbrains.annotations.NotNull;

import kotlin.Metadata;

@Metadata(d1 = {"\u0000\n\n\u0000\n\u0002\u0010\u000e\n\u0002\b\u0002\"\u000e\u0010\u0000\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000\"\u000e\u0010\u0002\u001a\u00020\u0001X\u0082T¢\u0006\u0002\n\u0000¨\u0006\u0003"}, d2 = {"ACTION_AUTH_CODE_SUCCESS", "", "ACTION_LOGIN_START", "tap-login_release"}, k = 2, mv = {1, 5, 1}, xi = 48)
public final class LoginTrackerKt {

    @NotNull
    private static final String ACTION_AUTH_CODE_SUCCESS = "authorizationCodeSuccess";

    @NotNull
    private static final String ACTION_LOGIN_START = "loginStart";
}
