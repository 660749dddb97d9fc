/*
 * Bridges a playable HTML5 ad in a WebView to the host Activity. JavaScript calls the annotated
 * methods, which answer with fixed or display-derived values, launch external viewers, finish the
 * Activity or forward events. Calls to close, open, unload, playVideo and expand go to an optional
 * telemetry listener, and volume and exposure changes are passed on with their previous values.
 * Game lifecycle calls go to an optional GameLifeCircleInterface; both listeners are set after
 * construction and may stay null. Work on the Activity is posted with runOnUiThread because
 * WebView runs interface methods on its own background thread.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID 3.0 接口实现类
 * 
 * 该类实现了MRAID 3.0规范中定义的JavaScript接口，提供HTML5广告内容与Native环境的通信能力。
 * 主要功能包括：HTML5广告生命周期管理、环境检测、设备信息获取、用户交互处理等。
 * 
 * 使用 @JavascriptInterface 注解确保方法可以被HTML5 JavaScript调用。
 * 
 */
public class MRAIDInterface {
    
    private static final String TAG = "MRAIDInterface";
    
    private final Activity activity;

    private MRAIDWebView.TelemetryListener telemetryListener;

    /**
     * Starts at full volume, so the first volume event reports 1.0 as its previous value.
     */
    private double currentVolumePercentage = 1.0f;

    /**
     * Starts at 0.0, so the first exposure event reports 0.0 as its previous value.
     */
    private double currentExposurePercentage;

    private GameLifeCircleInterface gameLifeCircleInterface;

    /**
     * 构造函数
     * 
     * @param activity 宿主Activity，用于UI操作和生命周期管理
     */
    public MRAIDInterface(Activity activity) {
        this.activity = activity;
    }

    public void setGameLifeCircleInterface(GameLifeCircleInterface gameLifeCircleInterface) {
        this.gameLifeCircleInterface = gameLifeCircleInterface;
    }

    public void setTelemetryListener(MRAIDWebView.TelemetryListener telemetryListener) {
        this.telemetryListener = telemetryListener;
    }

    private void reportApiCall(String api, String parameter) {
        if (telemetryListener != null) {
            telemetryListener.onMraidApiCall(api, parameter);
        }
    }

    /**
     * 处理来自HTML5的MRAID URL调用
     * 
     * 解析和处理通过mraid://协议发送的调用指令
     * 主要用于拦截和处理HTML5广告内容发起的特殊URL请求
     * 
     * @param url HTML5广告发送的MRAID URL，格式如：mraid://close
     */
    public void handleMraidUrl(String url) {
        // 处理HTML5广告的关闭请求
        if (url.startsWith("mraid://close")) {
            close();
        }
    }

    // ==================== MRAID 3.0 标准接口实现 ====================

    /**
     * 关闭HTML5广告内容，结束宿主Activity
     */
    @JavascriptInterface
    public void close() {
        reportApiCall("close", null);
        // finish must run on the UI thread, and this method is called from the WebView's
        // JavaScript thread.
        activity.runOnUiThread(() -> activity.finish());
    }

    @JavascriptInterface
    public void open(String url) {
        reportApiCall("open", url);
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector leaves the intent implicit, so it resolves only
                // by ACTION_VIEW plus the BROWSABLE category.
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void unload() {
        reportApiCall("unload", null);
        activity.runOnUiThread(() -> activity.finish());
    }

    @JavascriptInterface
    public void playVideo(String url) {
        reportApiCall("playVideo", url);
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "无法播放视频", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void storePicture(String url) {
        // 暂不支持保存图片
        activity.runOnUiThread(() -> {
        });
    }

    @JavascriptInterface
    public void expand(String url) {
        reportApiCall("expand", url);
        // Because this delegates to open, an expand with a URL reports both an expand and an open
        // call; an empty or null URL does nothing beyond the report.
        if (url != null && !url.isEmpty()) {
            // 带URL的展开，直接打开该URL
            open(url);
        }
    }

    @JavascriptInterface
    public void setExpandProperties(String properties) {
        // 暂不处理展开属性
    }

    @JavascriptInterface
    public String getExpandProperties() {
        JSONObject expandProperties = new JSONObject();
        try {
            // The size is the full display in pixels, read at call time, so it follows rotation.
            expandProperties.put("width", activity.getResources().getDisplayMetrics().widthPixels);
            expandProperties.put("height", activity.getResources().getDisplayMetrics().heightPixels);
            expandProperties.put("useCustomClose", false);
            expandProperties.put("isModal", true);
            return expandProperties.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public double getCurrentAudioVolume() {
        // Always reports full volume, 1.0, whatever onAudioVolumeChange has recorded.
        return 1.0f;
    }

    @JavascriptInterface
    public String getLocation() {
        return "-1"; // 表示位置不可用
    }

    @JavascriptInterface
    public String getEnvironmentDetails() {
        // 获取环境详情的实现
        JSONObject envDetails = new JSONObject();
        try {
            envDetails.put("version", "3.0");
            envDetails.put("sdk", "PlayableDemo");
            envDetails.put("sdkVersion", "1.0");
            return envDetails.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * 音频状态变化事件
     * @param state 音量百分比
     */
    @JavascriptInterface
    public void onAudioVolumeChange(float state) {
        // The old value is captured before overwriting so the listener gets both values; for
        // example a first call with 0.5 reports (0.5, 1.0).
        final double previous = currentVolumePercentage;
        currentVolumePercentage = state;
        if (telemetryListener != null) {
            telemetryListener.onMraidAudioVolumeChange(currentVolumePercentage, previous);
        }
    }

    /**
     * 曝光变化事件
     * @param state 曝光百分比
     */
    @JavascriptInterface
    public void onExposureChange(float state) {
        // Same pattern as the volume handler; a first call with 0.3 reports (0.3, 0.0).
        final double previous = currentExposurePercentage;
        currentExposurePercentage = state;
        if (telemetryListener != null) {
            telemetryListener.onMraidExposureChange(currentExposurePercentage, previous);
        }
    }

    // ==================== 额外的便利方法 ====================

    /**
     * 接收Toast消息（当前不做显示）
     * 
     * @param message 消息内容
     */
    @JavascriptInterface
    public void showToast(String message) {
        activity.runOnUiThread(() -> {
        });
    }

    @JavascriptInterface
    public void superHtmlGameReady() {
        // The toast text is passed but showToast displays nothing, so only the lifecycle callback
        // has an effect.
        showToast("游戏准备就绪");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameReady();
        }
    }

    @JavascriptInterface
    public void superHtmlGameEnd() {
        showToast("游戏结束");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameEnd();
        }
    }

    @JavascriptInterface
    public void superHtmlDownload() {
        // The download signal is forwarded as onGameInstalled, the same callback onInstall uses.
        showToast("游戏下载");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameInstalled();
        }
    }

    @JavascriptInterface
    public void onGameRetry() {
        // Retry and close signals reach no listener; they only go through showToast.
        showToast("🔄 监听到游戏重试调用");
    }

    @JavascriptInterface
    public void onGameClose() {
        showToast("🚪 监听到游戏关闭调用");
    }

    @JavascriptInterface
    public void onRenderFail() {
        // Render failure is the one error signal forwarded to the lifecycle listener.
        showToast("❌ 监听到渲染失败调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onRenderFailed();
        }
    }

    @JavascriptInterface
    public void onGameReady() {
        // Same effect as superHtmlGameReady; either JavaScript name triggers onGameReady.
        showToast("🎯 监听到游戏准备就绪调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameReady();
        }
    }

    @JavascriptInterface
    public void onInstall() {
        showToast("📱 监听到安装游戏调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameInstalled();
        }
    }

    @JavascriptInterface
    public void onGameEnd() {
        // Same effect as superHtmlGameEnd; both names trigger onGameEnd.
        showToast("🎮 监听到游戏结束调用");
        if (gameLifeCircleInterface != null) {
            gameLifeCircleInterface.onGameEnd();
        }
    }


}
