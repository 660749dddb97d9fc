/*
 * Builds the LoginRequest for a login or an authorization. buildLoginRequest copies the caller's
 * scopes and, for non-auth requests only, appends the age-range scope from the compliance service.
 * It then passes that one list to buildInfo, which makes an ampersand-joined key=value string, and
 * to buildTrackInfo, which makes a JSON string, so both strings and the request's scopes field
 * list the same scopes. The compliance service is looked up lazily on first use, and a null result
 * just means no scope is added.
 */
package com.taptap.sdk.login.impl.core

import com.taptap.sdk.compliance.api.ComplianceService
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.login.TapFirstPartyLoginOptions
import com.taptap.sdk.login.impl.data.model.LoginRequest
import com.taptap.sdk.login.impl.data.model.LoginTypes
import com.taptap.sdk.login.impl.data.model.Orientation
import com.taptap.sdk.servicemanager.ServiceManager
import org.json.JSONObject
import java.util.UUID

internal class LoginRequestBuilder(
    private val clientId: String,
    val regionType: RegionType,
    private val orientation: Orientation,
) {
    private val complianceService: ComplianceService? by lazy {
        ServiceManager.getService(ComplianceService::class.java) as ComplianceService?
    }

    private fun buildInfo(
        preApproved: Boolean,
        loginType: LoginTypes,
        sessionId: String,
        scopes: List<String>,
    ): String {
        // Values are appended as they are, with no encoding; scopes ["a", "b"] give scopes=a,b.
        return "biz_source=GAME" +
                "&client_id=" + clientId +
                "&uuid=" + TapIdentifierUtil.installUUID +
                "&name=TapLoginAndroid" +
                "&scopes=" + scopes.joinToString(separator = ",") +
                "&session_id=" + sessionId +
                "&session_type=tapsdk" +
                "&tapsdk_login_type=" + loginType.value +
                "&orientation=" + this.orientation.value +
                "&version=4.9.4" +
                "&version_code=409040000" +
                "&preapproved=" + (if (preApproved) 1 else 0) // 接入方是否配置预注册方式，1 为使用配置
    }

    private fun buildTrackInfo(
        scopes: List<String>,
        loginType: LoginTypes,
        sessionId: String,
    ): String {
        // Carries the same session, scope and login-type values as buildInfo, but as JSON and
        // keyed tapsdk_client_id rather than client_id.
        val trackInfo = JSONObject()
        trackInfo.put("scopes", scopes.joinToString(","))
        trackInfo.put("session_id", sessionId)
        trackInfo.put("session_type", "tapsdk")
        trackInfo.put("tapsdk_client_id", clientId)
        trackInfo.put("tapsdk_login_type", loginType.value)
        return trackInfo.toString()
    }

    fun buildLoginRequest(
        scopes: List<String>,
        loginType: LoginTypes,
        options: TapFirstPartyLoginOptions,
        sessionId: String,
        isAuth: Boolean,
    ): LoginRequest {
        // Works on a copy, so adding the age-range scope never changes the caller's list.
        val newScopes = scopes.toMutableList()
        // Authorization requests skip the compliance scope entirely.
        if (!isAuth) {
            complianceService?.getAgeRangeScope()?.let { ageRangeScope ->
                if (!newScopes.contains(ageRangeScope)) {
                    newScopes.add(ageRangeScope)
                }
            }
        }
        // request_id is a new random UUID on each call, so two builds with the same arguments
        // still differ.
        return LoginRequest(
            request_id = UUID.randomUUID().toString(),
            client_id = clientId,
            scopes = newScopes,
            version = "4.9.4",
            data = buildInfo(options.isPreApproved, loginType, sessionId, newScopes),
            track_data = buildTrackInfo(newScopes, loginType, sessionId),
            regionType = regionType,
            preApproved = options.isPreApproved,
            preApproved_phone_number = options.phoneVerifyToken,
            prefer_login_type = options.preferLoginType,
            isAuth = isAuth,
            tapsdk_login_type = loginType.value,
            session_id = sessionId,
            orientation = orientation.code,
        )
    }

}
