package com.taptap.sdk.login.impl.ui.fragment;

import android.app.Fragment;

import org.jetbrains.annotations.NotNull;

import com.taptap.sdk.login.impl.data.model.LoginRequest;

import kotlin.Metadata;

@Metadata(d1 = {"\u0000\u0016\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0000\bf\u0018\u00002\u00020\u0001J\u0010\u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u0005H&¨\u0006\u0006"}, d2 = {"Lcom/taptap/sdk/login/impl/ui/fragment/TapLoginFragmentProvider;", "", "provide", "Landroid/app/Fragment;", "request", "Lcom/taptap/sdk/login/impl/data/model/LoginRequest;", "tap-login_release"}, k = 1, mv = {1, 5, 1}, xi = 48)
public interface TapLoginFragmentProvider {
    @NotNull
    Fragment provide(@NotNull LoginRequest loginRequest);
}
