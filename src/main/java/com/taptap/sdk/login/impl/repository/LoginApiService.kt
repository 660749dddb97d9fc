/*
 * The sign-in server's Retrofit API. Both calls POST a JSON body and decode a
 * PrivateTapSdkAccount.
 */
package com.taptap.sdk.login.impl.repository

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.login.PrivateTapSdkAccount
import com.taptap.sdk.login.impl.data.model.LoginRequest
import retrofit2.http.Body
import retrofit2.http.POST

@Module(name = "TapLogin", version = "4.9.4")
interface LoginApiService {
    /**
     * The body is the LoginRequest with its code filled in.
     */
    @POST("/auth/v1/login-by-authorization-code")
    suspend fun loginByCode(@Body body: LoginRequest): PrivateTapSdkAccount

    @POST("/auth/v1/login-by-token")
    suspend fun loginByToken(@Body body: Map<String, String>): PrivateTapSdkAccount
}
