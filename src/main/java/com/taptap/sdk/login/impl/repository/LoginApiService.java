package com.taptap.sdk.login.impl.repository;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.taptap.sdk.base.network.annotation.Module;
import com.taptap.sdk.login.PrivateTapSdkAccount;
import com.taptap.sdk.login.impl.data.request.LoginRequest;
import com.taptap.sdk.retrofit2.http.Body;
import com.taptap.sdk.retrofit2.http.POST;

import java.util.Map;

import kotlin.Metadata;
import kotlin.coroutines.Continuation;

@Module(name = "TapLogin", version = "4.9.4")
@Metadata(d1 = {"\u0000\"\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010$\n\u0002\u0010\u000e\n\u0002\b\u0003\bg\u0018\u00002\u00020\u0001J\u001a\u0010\u0005\u001a\u00020\u00042\b\b\u0001\u0010\u0003\u001a\u00020\u0002H\u00a7@\u00a2\u0006\u0004\b\u0005\u0010\u0006J&\u0010\t\u001a\u00020\u00042\u0014\b\u0001\u0010\u0003\u001a\u000e\u0012\u0004\u0012\u00020\b\u0012\u0004\u0012\u00020\b0\u0007H\u00a7@\u00a2\u0006\u0004\b\t\u0010\n\u00a8\u0006\u000b"}, d2 = {"Lcom/taptap/sdk/login/impl/repository/LoginApiService;", "", "Lcom/taptap/sdk/login/impl/data/request/LoginRequest;", "body", "Lcom/taptap/sdk/login/PrivateTapSdkAccount;", "loginByCode", "(Lcom/taptap/sdk/login/impl/data/request/LoginRequest;Lkotlin/coroutines/d;)Ljava/lang/Object;", "", "", "loginByToken", "(Ljava/util/Map;Lkotlin/coroutines/d;)Ljava/lang/Object;", "tap-login_release"}, k = 1, mv = {1, 5, 1})
public interface LoginApiService {
    @POST("/auth/v1/login-by-authorization-code")
    @Nullable
    Object loginByCode(@Body @NotNull LoginRequest loginRequest, @NotNull Continuation<? super PrivateTapSdkAccount> continuation);

    @POST("/auth/v1/login-by-token")
    @Nullable
    Object loginByToken(@Body @NotNull Map<String, String> map, @NotNull Continuation<? super PrivateTapSdkAccount> continuation);
}
