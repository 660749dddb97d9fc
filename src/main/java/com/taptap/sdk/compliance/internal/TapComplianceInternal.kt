/*
 * Runs one anti-addiction start-up at a time on the main-thread coroutine scope. The steps are:
 * fetch the game config, check the player's identity, bind the verified player's token, load their
 * anti-addiction config, then check play. isRunning blocks overlapping runs and is cleared by
 * notifyMessageInternal, so a path that ends a run without calling it leaves later startup calls
 * ignored. canPlay gates play timing through the lifecycle callback and is cleared when a
 * heartbeat refuses play.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.api.ComplianceService
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The anti-addiction start-up after sign-in: the game's config, the player's identity (the
 * real-name dialog if unverified), their age and anti-addiction config, then whether they may play
 * now; the result code goes to every registered TapTapComplianceCallback.
 */
internal object TapComplianceInternal {
    /** Sent when the player may play; the other codes: 500 not playable, 1100 age not allowed,
     * 1200 network or config error, 9002 real-name dialog closed. */
    const val LOGIN_SUCCESS = 200
    private const val AGE_RANGE_SCOPE = "age_range"

    /**
     * A copy-on-write list, so a callback can be registered while results are being delivered.
     */
    val complianceCallbacks = CopyOnWriteArrayList<TapTapComplianceCallback>()
    var isManuallyVerify = false
    var isRunning = false
    var isFirstUseTapRealName = false
    var currentSessionId = ""
        private set
    var canPlay = false
        private set
    val appLifecycleCallback by lazy(AppLifecycleCallbackInitializer)

    private lateinit var api: ComplianceApi
    private val scope = MainScope()
    private var userId = ""
    private var token: String? = null
    private var config: RealNameConfig? = null
    private var authorization: GoTapFastAuthCallback? = null

    /**
     * Must run before startup or bindUser, because api is lateinit and those calls would throw
     * without it.
     */
    fun init(sdkOptions: TapTapSdkOptions, options: TapTapComplianceOptions) {
        api = ComplianceApi(sdkOptions.clientId, sdkOptions.region)
        isRunning = false
        ServiceManager.registerService(ComplianceService::class.java, object : ComplianceService {
            // Lets sign-in ask for the age_range scope only when the game turned on the age-range
            // option.
            override fun getAgeRangeScope() = if (options.useAgeRange) AGE_RANGE_SCOPE else null
        })
    }

    fun startup(activity: Activity, userId: String) {
        // A second startup while one is running is ignored, not queued.
        if (isRunning) return
        isRunning = true
        isFirstUseTapRealName = false
        canPlay = false
        // Stops timing and clears canPlay left over from an earlier run before the new checks
        // decide them again.
        TimingModel.stop()
        this.userId = userId
        currentSessionId = UUID.randomUUID().toString()
        ComplianceUIHelper.showLoading(activity)
        // The config is stored even when the request fails, as null, and a null config counts as
        // manual verification off later on.
        scope.launch { api.config().also { config = it.getOrNull() }.deliver(StartupWithTapTapCallback(activity)) }
    }

    fun checkUserIdentification(activity: Activity) {
        // Stored in authorization, so the two dialog methods below, which return early without it,
        // act on this check's callback.
        val callback = GoTapFastAuthCallback(activity, config?.manualVerify == true).also { authorization = it }
        scope.launch {
            // A verified player goes straight to binding the token, and reviewing or any other
            // status goes to the matching callback path. A failed request ends the run with code
            // 1200.
            api.identity(userId).fold({
                when (it.status) {
                    IdentityVerifyState.VERIFIED -> bindUser(it.accessToken)
                    IdentityVerifyState.REVIEWING -> callback.goToUnderReview()
                    else -> callback.goToRealNameManual(true)
                }
            }, { notifyMessageInternal(1200, mapOf("description" to "网络异常，请稍后重试")) })
        }
    }

    fun showRealNameDialog(activity: Activity) {
        val callback = authorization ?: return
        ComplianceUIHelper.showRealNameDialog(activity, onVerify = {
            scope.launch {
                // A successful verify passes the new identity to the callback; a failed one ends
                // the run with code 1200.
                api.verify(userId).fold(callback::onRealNameSuccess) {
                    notifyMessageInternal(1200, mapOf("description" to "网络异常，请稍后重试"))
                }
            }
        }, onClose = { callback.onCancel(); callback.onCloseRealName() })
    }

    fun showUnderReviewDialog(activity: Activity) {
        val callback = authorization ?: return
        ComplianceUIHelper.showUnderReviewDialog(activity) { callback.onCancel(); callback.onCloseRealName() }
    }

    /** Goes on with the player verified under [accessToken]: their anti-addiction config, then play. */
    fun bindUser(accessToken: String?) {
        // Stored in the field first, because checkPlay and heartbeat read the field, not this
        // argument.
        token = accessToken
        val next = object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) {
                scope.launch { api.checkPlay(token).map { it.canPlay to it }.deliver(CheckPlayableCallback(null)) }
            }

            override fun onFail(exception: TapTapException) {}
        }
        // next is handed to FetchUserAntiConfigCallback, so check-play follows the user-config
        // step.
        scope.launch { api.userConfig(accessToken).deliver(FetchUserAntiConfigCallback(IdentityVerifyState(accessToken = accessToken), next)) }
    }

    fun handleUnlimitedAge(result: CheckPlayResult) {
        // canPlay is set before the lifecycle callback is registered, because its resume hook
        // starts timing only while canPlay is true.
        canPlay = true
        registerAppLifecycleCallbackIfPlayable()
        if (isFirstUseTapRealName) showRealNameSuccessToast()
        // remain_time is sent as a string and is -1 when the server gave none.
        notifyMessageInternal(LOGIN_SUCCESS, mapOf("remain_time" to result.remainTime.toString()))
    }

    /** Reports [seconds] more play; when the server says the player may no longer play, sends 500. */
    suspend fun heartbeat(seconds: Int) {
        api.heartbeat(token, PlayLogModel.sessionId, seconds).onSuccess {
            // A failed heartbeat changes nothing. Only a change from playable to refused stops
            // timing and sends 500, so repeated refusals report once.
            if (!it.canPlay && canPlay) {
                canPlay = false
                TimingModel.stop()
                notifyMessageInternal(500)
            }
        }
    }

    /** Ends this start-up run and sends [code] to the registered callbacks. */
    fun notifyMessageInternal(code: Int, extra: Map<String, String>? = null) {
        // isRunning is cleared before delivery, so a callback may start a new run at once.
        isRunning = false
        deliverComplianceResult(code, extra)
    }
}
