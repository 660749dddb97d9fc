/*
 * Turns lifecycle, video, download, bidding and click events for one mediation candidate into an
 * integer op code plus a field map, and hands each pair to
 * MediationControlBridge.submitCandidateFact. Every map starts from statusFacts, which records the
 * track id, any error code and message, the activity's class name and the view's measured size;
 * event methods then add their own keys. Win and loss events report once right away, then ask the
 * runtime to claim provider billing for the track id. Only if that claim succeeds do they report
 * the bid result and forward it to the ad on the main thread. A shared screenshot effect is
 * requested on show and cancelled on close and destroy.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.util.HashMap;
import java.util.Map;

final class MediationCandidateEffects {

    /**
     * One screenshot effect serves every ad passed to this instance: onShow starts it, while
     * onClose and onDestroy cancel it.
     */
    private final MediationScreenshotEffect screenshotEffect = new MediationScreenshotEffect();

    public MediationCandidateEffects() {}

    /**
     * Instance-side route to statusFacts so every event builds its base map the same way; each
     * call returns a new HashMap, so callers may add keys freely.
     */
    private Map<String, Object> getStatusLogMap(
            DirichletAd dirichletAd,
            int errCode,
            String errMsg,
            Activity activity,
            View targetView
    ) {
        return MediationCandidateEffects.statusFacts(dirichletAd, errCode, errMsg, activity, targetView);
    }

    /**
     * Download facts carry no activity or view, so no activity_name, width or height keys appear.
     * Callers pass 0 for byte counts not known at that stage; onDownloadStart, for example, sends
     * total and current bytes as 0.
     */
    private Map<String, Object> getStatusDownloadLogMap(
            DirichletAd dirichletAd,
            long apkSize,
            long totalBytes,
            long currBytes,
            String appName,
            String downloadFileName,
            int errCode,
            String errMsg
    ) {
        Map<String, Object> map = getStatusLogMap(dirichletAd, errCode, errMsg, null, null);
        map.put("apk_size", apkSize);
        map.put("download_app_name", appName);
        map.put("download_total_bytes", totalBytes);
        map.put("download_total_curr_bytes", currBytes);
        map.put("download_file_name", downloadFileName);
        return map;
    }

    /**
     * Both null and empty track ids return false; onDestroy passes "" for a null ad so that it
     * stops before any report.
     */
    public static boolean shouldReportDestroy(String adTrackId) {
        return adTrackId != null && !adTrackId.isEmpty();
    }

    /**
     * dirichletAd must not be null, because its track id is read first. An error code of 0
     * together with an empty message adds no error keys at all.
     */
    public static Map<String, Object> statusFacts(
            DirichletAd dirichletAd,
            int errCode,
            String errMsg,
            Activity activity,
            View targetView
    ) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_track_id", dirichletAd.getTrackId());
        // A code of 0 means no error, so error_code is written only for non-zero codes.
        if (errCode != 0) {
            map.put("error_code", errCode);
        }
        // error_msg is written when either the text is non-empty or the code is non-zero. For
        // example, code 3 with an empty message still gets an error_msg entry, holding the message
        // as given, but gets no hash.
        if (!TextUtils.isEmpty(errMsg) || errCode != 0) {
            map.put("error_msg", errMsg);
            if (!TextUtils.isEmpty(errMsg)) {
                // The hash is String.hashCode of the message and is added only for non-empty text.
                map.put("error_msg_hash", errMsg.hashCode());
            }
        }
        // The component name is checked first because getClassName is called on it.
        if (activity != null && activity.getComponentName() != null) {
            map.put("activity_name", activity.getComponentName().getClassName());
        }
        if (targetView != null) {
            // These are measured sizes, so a view that has not been measured yet reports 0 for
            // both.
            map.put("width", targetView.getMeasuredWidth());
            map.put("height", targetView.getMeasuredHeight());
        }
        // Native splash sessions append their own telemetry, which may use the target view.
        if (dirichletAd instanceof MediationNativeSplashSession) {
            ((MediationNativeSplashSession) dirichletAd).addTelemetryFacts(map, targetView);
        }
        return map;
    }

    // Claims billing on the runtime queue; the task runs on the main thread only if the claim succeeds.
    private static void runIfProviderBillingClaimed(
            DirichletAd dirichletAd,
            boolean isInternal,
            boolean isWin,
            Runnable billingRequestTask
    ) {
        DirichletRuntime dirichletRuntime = DirichletRuntime.getInstance();
        Runnable task = () -> {
            // The claim is keyed by the track id and by the internal and win flags. A false result
            // drops the billing task without any report.
            if (MediationRuntimeCoreBridge.claimProviderBilling(
                    dirichletAd.getTrackId(),
                    isInternal,
                    isWin
            )) {
                AsyncExecutor.runOnMain(billingRequestTask);
            }
        };
        // When already on the runtime queue the task runs inline instead of being re-posted.
        // Either way the claim runs on the runtime queue and the billing task runs on the main
        // thread.
        if (dirichletRuntime.isOnRuntimeQueue()) {
            task.run();
        } else {
            dirichletRuntime.runOnRuntimeQueue(task);
        }
    }

    public void onRenderSuccess(DirichletAd dirichletAd, View view) {
        reportCandidateFact(50, getStatusLogMap(dirichletAd, 0, "", null, view));
    }

    public void onRenderFail(DirichletAd dirichletAd, View view, int errCode, String errMsg) {
        reportCandidateFact(49, getStatusLogMap(dirichletAd, errCode, errMsg, null, view));
    }

    /**
     * The show fact is submitted before the screenshot request.
     */
    public void onShow(DirichletAd dirichletAd, View view) {
        reportCandidateFact(51, getStatusLogMap(dirichletAd, 0, "", null, view));
        screenshotEffect.request(dirichletAd, view);
    }

    public void onClick(DirichletAd dirichletAd, View view) {
        reportCandidateFact(39, getStatusLogMap(dirichletAd, 0, "", null, view));
    }

    /**
     * The screenshot is cancelled first, then the close fact is built and sent, and only after
     * that is the ad destroyed.
     */
    public void onClose(DirichletAd dirichletAd) {
        screenshotEffect.cancel();
        reportCandidateFact(40, getStatusLogMap(dirichletAd, 0, "", null, null));
        dirichletAd.destroy();
    }

    /**
     * Uses the same op code as onClose, but it neither cancels the screenshot nor destroys the ad.
     */
    public void onAdTimeOver(DirichletAd dirichletAd) {
        reportCandidateFact(40, getStatusLogMap(dirichletAd, 0, "", null, null));
    }

    public void onSkip(DirichletAd dirichletAd) {
        reportCandidateFact(53, getStatusLogMap(dirichletAd, 0, "", null, null));
    }

    /**
     * The screenshot is cancelled even when nothing is reported. A null ad returns early here,
     * before statusFacts could read its track id.
     */
    public void onDestroy(DirichletAd dirichletAd) {
        screenshotEffect.cancel();
        if (!shouldReportDestroy(dirichletAd == null ? "" : dirichletAd.getTrackId())) {
            return;
        }
        reportCandidateFact(15, getStatusLogMap(dirichletAd, 0, "", null, null));
    }

    /**
     * A null reason becomes "", and a null value leaves the key out.
     */
    public void onInvalidShow(DirichletAd dirichletAd, View view, String reason, Object value) {
        Map<String, Object> map = getStatusLogMap(dirichletAd, 0, "", null, view);
        map.put("invalid_reason", reason == null ? "" : reason);
        if (value != null) {
            map.put("value", value);
        }
        reportCandidateFact(76, map);
    }

    public void onDownloadConfirm(DirichletAd dirichletAd) {
        reportCandidateFact(30, getStatusLogMap(dirichletAd, 0, "", null, null));
    }

    public void onDownloadCancel(DirichletAd dirichletAd) {
        reportCandidateFact(29, getStatusLogMap(dirichletAd, 0, "", null, null));
    }

    public void onDownloadWindowConfirm(DirichletAd dirichletAd) {
        reportCandidateFact(31, getStatusLogMap(dirichletAd, 0, "", null, null));
    }

    /**
     * Shares op code 39 with onClick; is_creative set to true is what separates the two.
     */
    public void onCreativeClick(DirichletAd dirichletAd, View view) {
        Map<String, Object> map = getStatusLogMap(dirichletAd, 0, "", null, view);
        map.put("is_creative", true);
        reportCandidateFact(39, map);
    }

    public void onVideoError(DirichletAd dirichletAd, int errCode, String errMsg) {
        reportCandidateFact(55, getStatusLogMap(dirichletAd, errCode, errMsg, null, null));
    }

    public void onVideoPause(DirichletAd dirichletAd) {
        reportCandidateFact(56, getStatusLogMap(dirichletAd, 0, "", null, null));
    }

    public void onVideoPrepared(DirichletAd dirichletAd) {
        reportCandidateFact(57, getStatusLogMap(dirichletAd, 0, "", null, null));
    }

    public void onVideoResume(DirichletAd dirichletAd) {
        reportCandidateFact(58, getStatusLogMap(dirichletAd, 0, "", null, null));
    }

    public void onVideoStart(DirichletAd dirichletAd) {
        reportCandidateFact(59, getStatusLogMap(dirichletAd, 0, "", null, null));
    }

    public void onVideoComplete(DirichletAd dirichletAd, long totalTime) {
        Map<String, Object> map = getStatusLogMap(dirichletAd, 0, "", null, null);
        map.put("video_duration", totalTime);
        reportCandidateFact(54, map);
    }

    /**
     * reward_source is added only for a non-empty network name; amount, name and verify flag are
     * always written.
     */
    public void onRewardVerify(DirichletAd dirichletAd, boolean verify, int amount, String rewardName, int errCode, String errMsg, String adnName) {
        Map<String, Object> map = getStatusLogMap(dirichletAd, errCode, errMsg, null, null);
        map.put("reward_amount", amount);
        map.put("reward_name", rewardName);
        map.put("reward_verify", verify);
        if (!TextUtils.isEmpty(adnName)) {
            map.put("reward_source", adnName);
        }
        reportCandidateFact(28, map);
    }

    /**
     * The activity supplies activity_name; the view is null, so no size keys are written.
     */
    public void codebitShow(DirichletAd dirichletAd, Activity activity) {
        reportCandidateFact(13, getStatusLogMap(dirichletAd, 0, "", activity, null));
    }

    public void codebitGetView(DirichletAd dirichletAd, View view) {
        reportCandidateFact(7, getStatusLogMap(dirichletAd, 0, "", null, view));
    }

    public void spaceGetView(DirichletAd dirichletAd, View view) {
        reportCandidateFact(22, getStatusLogMap(dirichletAd, 0, "", null, view));
    }

    public void spaceShow(DirichletAd dirichletAd, Activity activity) {
        reportCandidateFact(23, getStatusLogMap(dirichletAd, 0, "", activity, null));
    }

    /**
     * First reports op 32 immediately, with a null reason or bidder stored as "". If billing is
     * claimed, it then reports op 24 with is_win false and the raw values, which may be null, and
     * calls innerLoss on the ad with them.
     */
    public void mediaLoss(DirichletAd dirichletAd, long winPrice, String lossReason, String winBidder) {
        Map<String, Object> statusLogMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        statusLogMap.put("win_price", winPrice);
        statusLogMap.put("loss_reason", lossReason == null ? "" : lossReason);
        statusLogMap.put("win_bidder", winBidder != null ? winBidder : "");
        reportCandidateFact(32, statusLogMap);
        // The flags false and false mark an external loss for the billing claim.
        runIfProviderBillingClaimed(dirichletAd, false, false, () -> {
            Map<String, Object> lossLogMap = getStatusLogMap(dirichletAd, 0, "", null, null);
            lossLogMap.put("is_win", false);
            lossLogMap.put("first_price", winPrice);
            lossLogMap.put("win_bidder", winBidder);
            lossLogMap.put("loss_reason", lossReason);
            reportCandidateFact(24, lossLogMap);
            dirichletAd.innerLoss(winPrice, lossReason, winBidder);
        });
    }

    /**
     * Reports op 33 immediately. If the external win claim succeeds, it reports op 24 with is_win
     * true and passes secondPrice plus the scheduler's original price to innerWin.
     */
    public void mediaWin(DirichletAd dirichletAd, long secondPrice) {
        Map<String, Object> statusLogMap = getStatusLogMap(dirichletAd, 0, "", null, null);
        statusLogMap.put("second_price", secondPrice);
        reportCandidateFact(33, statusLogMap);
        runIfProviderBillingClaimed(dirichletAd, false, true, () -> {
            Map<String, Object> winLogMap = getStatusLogMap(dirichletAd, 0, "", null, null);
            winLogMap.put("is_win", true);
            winLogMap.put("second_price", secondPrice);
            reportCandidateFact(24, winLogMap);
            dirichletAd.innerWin(secondPrice, dirichletAd.schedulerOriginalPrice(), "");
        });
    }

    /**
     * An internal loss: after a successful claim, the ad is told the scheduler's first price, an
     * empty reason and the bidder's name, or "" when the bidder is null.
     */
    public void innerLoss(DirichletAd dirichletAd, String lossReason, AdNetworkType winBidder) {
        reportCandidateFact(9, getStatusLogMap(dirichletAd, 0, "", null, null));
        runIfProviderBillingClaimed(dirichletAd, true, false, () -> {
            Map<String, Object> lossLogMap = getStatusLogMap(dirichletAd, 0, "", null, null);
            lossLogMap.put("is_win", false);
            lossLogMap.put("loss_reason", lossReason);
            lossLogMap.put("win_bidder", winBidder != null ? winBidder.getName() : "");
            reportCandidateFact(24, lossLogMap);
            dirichletAd.innerLoss(dirichletAd.schedulerFirstPrice(), "", winBidder != null ? winBidder.getName() : "");
        });
    }

    /**
     * An internal win prices from the scheduler's second and original prices; a null bidder is
     * passed on as "".
     */
    public void innerWin(DirichletAd dirichletAd, AdNetworkType winBidder) {
        reportCandidateFact(14, getStatusLogMap(dirichletAd, 0, "", null, null));
        runIfProviderBillingClaimed(dirichletAd, true, true, () -> {
            Map<String, Object> winLogMap = getStatusLogMap(dirichletAd, 0, "", null, null);
            winLogMap.put("is_win", true);
            reportCandidateFact(24, winLogMap);
            dirichletAd.innerWin(dirichletAd.schedulerSecondPrice(), dirichletAd.schedulerOriginalPrice(),
                    winBidder == null ? "" : winBidder.getName());
        });
    }

    /**
     * Download start and install send 0 for both byte counts; complete sends the total with a
     * current count of 0.
     */
    public void onDownloadStart(DirichletAd dirichletAd, long apkSize, String appName, String downloadFileName) {
        reportCandidateFact(44, getStatusDownloadLogMap(dirichletAd, apkSize, 0, 0, appName, downloadFileName, 0, ""));
    }

    public void onDownloadComplete(DirichletAd dirichletAd, long apkSize, long totalBytes, String appName, String downloadFileName) {
        reportCandidateFact(42, getStatusDownloadLogMap(dirichletAd, apkSize, totalBytes, 0, appName, downloadFileName, 0, ""));
    }

    public void onDownloadPause(DirichletAd dirichletAd, long apkSize, long totalBytes, long currBytes, String appName, String downloadFileName) {
        reportCandidateFact(43, getStatusDownloadLogMap(dirichletAd, apkSize, totalBytes, currBytes, appName, downloadFileName, 0, ""));
    }

    public void onDownloadError(DirichletAd dirichletAd, long apkSize, long totalBytes, long currBytes, String appName, String downloadFileName, int errCode, String errMsg) {
        reportCandidateFact(41, getStatusDownloadLogMap(dirichletAd, apkSize, totalBytes, currBytes, appName, downloadFileName, errCode, errMsg));
    }

    public void onInstalled(DirichletAd dirichletAd, long apkSize, String appName, String downloadFileName) {
        reportCandidateFact(45, getStatusDownloadLogMap(dirichletAd, apkSize, 0, 0, appName, downloadFileName, 0, ""));
    }

    public void onItemShow(DirichletAd dirichletAd, View view) {
        reportCandidateFact(48, getStatusLogMap(dirichletAd, 0, "", null, view));
    }

    public void onItemClick(DirichletAd dirichletAd, View view) {
        reportCandidateFact(46, getStatusLogMap(dirichletAd, 0, "", null, view));
    }

    public void onItemElseClick(DirichletAd dirichletAd, View view) {
        reportCandidateFact(47, getStatusLogMap(dirichletAd, 0, "", null, view));
    }

    /**
     * A native splash session also records the click type before op 61 is submitted.
     */
    public void selfNativeClick(DirichletAd dirichletAd, Activity activity, View view, int clickType) {
        Map<String, Object> map = getStatusLogMap(dirichletAd, 0, "", activity, view);
        if (dirichletAd instanceof MediationNativeSplashSession) {
            ((MediationNativeSplashSession) dirichletAd).addCoreTriggerFact(map, clickType);
        }
        reportCandidateFact(61, map);
    }

    /**
     * Every event in this class funnels through this single call to the control bridge.
     */
    public void reportCandidateFact(int opCode, Map<String, Object> fields) {
        MediationControlBridge.submitCandidateFact(opCode, fields);
    }
}
