/*
 * Connects the TapTap login state to a web page's JavaScript bridge: it reports the stored SDK
 * token, starts a login when there is none, and logs the user out when a server reply carries one
 * of the given errors. All three public calls use the same lazily resolved LoginService, so each
 * one sees the account state left by the others. The login success path also broadcasts the token
 * locally, so listeners outside the page learn of the new login. Failures reach the page as small
 * JSON strings with an "err" key and, in one overload, a "msg" key.
 */
package com.taptap.sdk.moment.wrapper

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONException
import org.json.JSONObject

internal class AccessTokenUtils private constructor() {
    companion object {
        /**
         * Resolved on first use rather than when the class loads; the cast throws if
         * ServiceManager returns nothing for LoginService.
         */
        private val tapLoginService: LoginService by lazy {
            ServiceManager.getService(LoginService::class.java) as LoginService
        }

        /**
         * check authorization denied
         *
         * @param data result json data
         * @param errors  error types
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun authDenied(data: String, vararg errors: String) {
            val currentTapAccount = tapLoginService.currentTapAccount
            // Without a signed-in token there is nothing to log out, so the reply is not even
            // parsed.
            if (currentTapAccount == null || currentTapAccount.sdkToken == null) {
                return
            }
            val resultObj = JSONObject(data)
            // Only failed replies are examined, and a reply with no "success" key counts as
            // failed.
            if (!resultObj.optBoolean("success", false)) {
                val dataObj =
                    resultObj.optJSONObject("data") ?: return
                for (error in errors) {
                    // getString throws JSONException when "data" has no "error" key, and that
                    // exception reaches the caller. For example, with errors ("a", "b") and an
                    // error value of "B", the match ignores case, so logout runs once and the loop
                    // stops.
                    if (error.equals(dataObj.getString("error"), ignoreCase = true)) {
                        tapLoginService.logout()
                        break
                    }
                }
            }
        }

        /**
         * 获取AccessToken数据
         *
         */
        @JvmStatic
        fun getAccessToken(
            callback: WebViewJavascriptBridgeResponseCallback
        ) {
            try {
                val currentTapAccount = tapLoginService.currentTapAccount
                val accessToken = currentTapAccount?.sdkToken
                // A missing account and a missing token both produce the same error JSON.
                val result: String = if (accessToken == null) {
                    errResponse2Json("failed", "empty access token")
                } else {
                    Json.encodeToString(accessToken)
                }
                callback.onResult(result)
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
        }


        /**
         * 调用TapTap SDK
         *
         * @param activity  上下文
         * @param callback  回调
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun loginByTap(
            activity: Activity,
            callback: WebViewJavascriptBridgeResponseCallback
        ) {
            val currentTapAccount = tapLoginService.currentTapAccount
            val sdkToken = currentTapAccount?.sdkToken
            // Login only starts when no token exists; otherwise the page is told that a token is
            // already present.
            if (sdkToken != null) {
                callback.onResult(errResponse2Json("accessToken not empty"))
                return
            }
            tapLoginService.loginWithScopes(activity,
                arrayOf<String>("public_profile"),
                object : TapTapCallback<TapTapAccount> {
                    override fun onSuccess(result: TapTapAccount) {
                        // The token is read again from the service instead of from result; if it
                        // is null, the string sent is "null".
                        val tapTapAccount = tapLoginService.currentTapAccount
                        val str = Json.encodeToString(tapTapAccount?.sdkToken)
                        callback.onResult(str)
                        // This runs after the page callback and broadcasts the same JSON string
                        // under the "token" key.
                        SimpleLocalBroadcastManager.getInstance().sendBroadcast(
                            "login_success.moment.taptap.action", mapOf(
                                "token" to str
                            )
                        )
                    }

                    override fun onCancel() {
                        super.onCancel()
                        callback.onResult(errResponse2Json("login cancel"))
                    }

                    override fun onFail(exception: TapTapException) {
                        // An exception with no message becomes an empty "err" value.
                        callback.onResult(errResponse2Json(exception.message ?: ""))
                    }
                }, TapTapAccount::class.java
            )
        }

        /**
         * If building the object throws, the method returns "{}".
         */
        internal fun errResponse2Json(errCode: String): String {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("err", errCode)
                return jsonObject.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return "{}"
        }

        private fun errResponse2Json(errCode: String, errMessage: String?): String {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("err", errCode)
                // With org.json, putting a null value removes the key, so a null message gives
                // JSON with only "err".
                jsonObject.put("msg", errMessage)
                return jsonObject.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return "{}"
        }
    }
}
