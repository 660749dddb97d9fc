/*
 * Hosts the game's Android activity and links the script side to platform services. It forwards
 * lifecycle events to SDKWrapper, shows a launch image until the game hides it, and offers static
 * methods for TapTap login, compliance checks, cloud saves, ranking, rewarded ads, links and
 * network checks. Most static methods work through the static app reference that onCreate sets, so
 * they depend on the activity already existing. The expected order is startSdk, which initialises
 * the SDK, then loginTapSdk. The login success path starts compliance and builds the cloud-save
 * callback that later save, list, update and download calls reuse. Results return to script by
 * evaluating window.sdk_ctr functions on the game thread, and cloud-save results all pass through
 * sendToJS.
 */
package com.cocos.game;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.service.SDKWrapper;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.moment.TapTapMoment;
import com.taptap.sdk.review.TapTapReview;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

import res.LaunchImage;

/**
 * Most lifecycle callbacks below call super first and then SDKWrapper. onStart, onLowMemory,
 * onBackPressed, onConfigurationChanged and the two instance-state methods call SDKWrapper before
 * super, so keep each order when editing.
 */
public class AppActivity extends CocosActivity {
    public static final String TAG = "GameApp";
    private static final String STapClientID = "YOUR_CLIENT_ID"; //STapClientID 改成自己在【开发者中心】获取的 Client ID
    private static final String clientToken = "YOUR_CLIENT_TOKEN"; //clientToken 改成自己在【开发者中心】获取的 Client Token
    /**
     * Read only in initSdk, where it goes to tapSdkOptions.setScreenOrientation, so any change
     * must happen before startSdk runs.
     */
    int screenOrientation = 0;

    /**
     * One options object shared across steps: created here with the client id and token, then
     * adjusted by initSdk and sjBaseFenxiInit, and finally handed to TapTapSdk.init.
     */
    TapTapSdkOptions tapSdkOptions = new TapTapSdkOptions(STapClientID, clientToken, 0);
    boolean enableLog = true;
    TapTapComplianceOptions tapComplianceOptions = new TapTapComplianceOptions(true,false);


    /**
     * Set in onCreate; most static methods dereference it without a check, so they require
     * onCreate to have run first. Only initAdSdk and playRewardAd test it for null.
     */
    public static AppActivity app; // 静态变量
    private static final boolean BdanchunLogin = true; // 静态变量

    /**
     * Filled from versionName by initVersionCode; stays "" if the package lookup throws.
     */
    private static String verSion = ""; // 静态变量

    /**
     * Full-screen overlay that is non-null from onCreate until setLaunchBgVisible(false) removes
     * it from its parent and clears this field.
     */
    private static ImageView launchBg;

    /**
     * The single request callback passed to every cloud-save call. It is null until
     * initTapCloudSave runs, which happens only on the login path in
     * onAntiAddictionByDanchunLogin, so cloud-save calls depend on a prior login.
     */
    TapCloudSaveRequestCallback tapCloudSaveCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 竖屏：setRequestedOrientation(1)
        setRequestedOrientation(1);

        SDKWrapper.shared().init(this);

        // 启动图
        launchBg = new ImageView(this);
        launchBg.setImageResource(LaunchImage.resId);
        launchBg.setScaleType(ImageView.ScaleType.FIT_XY);
        launchBg.setRotation(0);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);       // 自适应

        // addContentView layers the image on top of the existing content instead of replacing it,
        // so the game view stays underneath while the image covers the screen.
        addContentView(launchBg, params);

        // Must be assigned before getChannelName below, which reads the static app reference.
        app = this;
        initVersionCode();

        setLaunchBgVisible(true);

        System.out.println("app channel name is " + getChannelName());

        // 非主进程时为 WebView 数据目录设置后缀
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            String packageName = getPackageName();
            if (!packageName.equals(processName)) {
                // From Android P on, two processes may not share one WebView data directory, so a
                // secondary process gets its own suffix. This has to happen before any WebView is
                // created in that process.
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the task-root instance releases the shared SDK wrapper and the rank callbacks; any
        // other instance that finishes leaves them running.
        if (!this.isTaskRoot()) { // 只有任务根 Activity 才释放 SDK
            return;
        }
        SDKWrapper.shared().onDestroy();
        RankActivity.getRankActivity().desCallBack();
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.shared().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.shared().onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onStart() {
        SDKWrapper.shared().onStart();
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    public static void TapEventPutVideo() {
    }


    // 获取版本号
    public void initVersionCode() {
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            verSion = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the cache directories themselves as well as their contents. The boolean from
     * deleteDir is ignored, but an exception thrown during the external cache skips the internal
     * one.
     */
    public static void clearAdCache() {
        try {
            if (app.getExternalCacheDir() != null) {
                deleteDir(app.getExternalCacheDir());
            }
            if (app.getCacheDir() != null) {
                deleteDir(app.getCacheDir());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works depth-first because File.delete fails on a non-empty directory. For cache/a/b.txt it
     * deletes b.txt, then a, then cache. The first failing child stops the walk and returns false,
     * leaving later siblings in place. A path that is neither a directory nor a file returns
     * false.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    //获取渠道包名. 用于展示包名及隐藏其他功能
    public static String getChannelName() {
        String channelName = "";
        try {
            PackageManager packageManager = app.getPackageManager();
            ApplicationInfo applicationInfo =
                    packageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            channelName = applicationInfo.metaData.getString("CHANNEL_NAME");
        } catch (PackageManager.NameNotFoundException e) {
        }
        return channelName;
    }


    public static String getVersionCode() {
        return verSion;
    }

    // 开机以来经过的毫秒数
    public static float getGameSysTime() {
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so changes to the
        // wall clock do not affect it; the long is widened to float on return.
        return SystemClock.elapsedRealtime();
    }

    // SDK 类型，固定为 1
    public static String getIsSdkLogin_unused_guard() {
        // Returns whatever getSdkType returns, which is the constant "1".
        return getSdkType();
    }

    public static String getSdkType() {
        return "1";
    }

    // 打印当前账号的 openId，始终返回 1
    public static String getIsSdkLogin() {
        TapTapAccount sdkTapLoginAccount = TapTapLogin.getCurrentTapAccount();
        if (sdkTapLoginAccount != null) {
            System.out.println("++++++++++getIsSdkLogin++++++++++++++"+ sdkTapLoginAccount.getOpenId() +"---"+sdkTapLoginAccount.getOpenId());
        }
        return "1";
    }

    public static void openURL(String key) {
        app.openAppURL(key);
    }

    public void openAppURL(String url) {
        // ACTION_VIEW lets the system choose a handler for the URI's scheme. If no handler exists,
        // startActivity throws and the empty catch swallows it, so the call has no visible effect.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        try {
            //启动
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * The val argument is never read. The method returns true once the install check passes, even
     * if joinQQGroup then fails to start its activity.
     */
    public static boolean openQqQun(boolean val) {
        if (!isQQInstalled(app)) return false;
        app.joinQQGroup("YOUR_QQ_GROUP_ID");
        return true;
    }

    // 判断qq是否安装
    public static boolean isQQInstalled(Context context) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // leads to the false return below; any returned info counts as installed.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.tencent.mobileqq", 0);
            if (applicationInfo != null) {  // 安装了qq
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    // 通过 QQ 打开加群页面（使用固定的群 key，不使用参数）
    public boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        String urls = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D";
        intent.setData(Uri.parse(urls + "YOUR_QQ_GROUP_KEY"));
        // Returns false when startActivity throws, for example when no activity handles the URI
        // scheme, and true once the intent has been dispatched.
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 在 SDK 初始化前写入 tapSdkOptions
    public void sjBaseFenxiInit() {
        // Changes the shared tapSdkOptions in place, so it only has an effect if it runs before
        // TapTapSdk.init receives that object; initSdk calls it in that order.
        TapTapSdkOptions options = tapSdkOptions;
// 禁止 oaid SDK 反射
        options.setDisableReflectionOAID(true);
// 不禁用设备登录的自动上报
        options.setDisableAutoLogDeviceLogin(false);
    }

    // 显示或移除启动图
    public static void setLaunchBgVisible(boolean visible) {
        System.out.println("++++++++++setLaunchBgVisible++++++++++++++" + visible);
        if (visible) {
            // The show path touches the view directly, so it must run on the UI thread, as it does
            // when called from onCreate.
            launchBg.setVisibility(View.VISIBLE);
        } else {
            // The hide path may be called from any thread. It hops to the UI thread to hide the
            // image at once, then a short-lived thread posts a second UI task that detaches the
            // view and nulls the field. After that, the overlay cannot be shown again for this
            // process.
            app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppActivity.launchBg.setVisibility(View.INVISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            AppActivity.app.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ViewGroup) AppActivity.launchBg.getParent()).removeView(AppActivity.launchBg);
                                    AppActivity.launchBg = null;
                                }
                            });
                        }
                    }.start();
                }
            });
        }
    }

    // 存档部分****** START*=》*****OnCreater  **OnDownload****************************************
    // 点击创建云档了
    public static void tapCloudSave(String saveName, String summary, String saveData) {

        Log.d(TAG, "+++++++++++++++ 开始创建云存档，路径 ");

        // 先把存档数据写入 files 目录下的本地文件
        String filePath = app.getFilesDir().getAbsolutePath() + "/my_save.dat";
        File file = new File(filePath);
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(saveData.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
                Log.e(TAG, "写入文件失败: " + e.getMessage());
                // A local write failure is reported to script with code 300 under that type
                // string, and the upload is skipped.
                AppActivity.sendToJS("存档失败", 300, "", "");
                return;
        }

        // The upload result arrives through the shared callback, either in onArchiveCreated or in
        // onRequestError.
        TapTapCloudSave.createArchive(new ArchiveMetadata.Builder()
                        .setName(saveName)
                        .setSummary(summary)
                        .setExtra("v1")
                        .setPlaytime(0)
                        .build(),
                        filePath,
                        null, app.tapCloudSaveCallback);
    }

    // 获取云存档的数组
    public static void getTapCloudSaveArray() {
        // The list arrives in onArchiveListResult, which reports only the first entry to script.
        TapTapCloudSave.getArchiveList(app.tapCloudSaveCallback);
    }

    // 存档的初始化监听事件
    public void initTapCloudSave() {
        System.out.println("++++++++++存档的初始化+++++++++++++");
        // This status callback only logs; script receives nothing from it.
        TapTapCloudSave.registerCloudSaveCallback(new TapCloudSaveCallback() {
            @Override
            public void onResult(int code) {
                System.out.println("++++++++++处理云存档的状态码++++++++++++++"+code);
            }
        });
        app.tapCloudSaveCallback = new TapCloudSaveRequestCallback() {

            @Override
            public void onArchiveListResult(@NonNull List<ArchiveData> archiveList) {
                // When there are no archives, OnGetList is sent with code -1 and empty strings.
                // Script can tell this apart from request failures, which arrive through
                // onRequestError with the SDK's own code.
                if (archiveList == null || archiveList.isEmpty()) {
                    sendToJS("OnGetList", -1, "", "");
                    Log.d(TAG,"没有存档");
                    return;
                }else{
                    // 取列表第一个存档
                    ArchiveData latestData = archiveList.get(0);
                    String uuid1    = latestData.getUuid();
                    String fileId1  = latestData.getFileId();
                    long n_time     = latestData.getModifiedTime();
                    latestData.getExtra();
                    // Comma-joined triple for script to split. uuid "u1", fileId "f9" and modified
                    // time 1234 give "u1,f9,1234", and the first two fields are the pair that
                    // downloadArchive takes.
                    String xxArray = uuid1 + "," + fileId1 + "," +n_time;

                    Log.d(TAG, "+++++++++++++++ 处理存档列表 to JS:" + xxArray);
                    sendToJS("OnGetList", 200, "", xxArray);
                }
            }

            @Override
            public void onArchiveDataResult(@Nullable byte[] archiveData) {

                // 如果下载到的存档为空，则不处理
                if (archiveData == null || archiveData.length == 0) {
                    Log.e(TAG,"++++++++++++++++++++下载到的存档为空");
                }else {
                    // 保存到本地文件
                    String filePath = app.getFilesDir().getAbsolutePath() + "/my_save.dat";
                    File file = new File(filePath);
                    // The local copy replaces my_save.dat. If saving fails, the error is logged
                    // but the data is still passed on to script below.
                    try (FileOutputStream fos = new FileOutputStream(file, false)) {
                        fos.write(archiveData);
                        fos.flush();
                        Log.d(TAG, "+++++++++++++++++++++存档已下载并保存到: " + file.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "+++++++++++++++++++++存档保存失败: " + e.getMessage());
                    }

                    // 把 archiveData 转成 String 交给 JS 使用
                    String dataText = new String(archiveData, StandardCharsets.UTF_8);

                    sendToJS("OnDownload", 200, "Success", dataText);

                    Log.d(TAG, "+++++++++++++++++++++存档数据=" + dataText);
                }
            }

            @Override
            public void onArchiveCreated(@Nullable ArchiveData data) {
                Log.d(TAG, "+++++++++++++++ 存档创建成功 +++++++++++++++");
                // fileId goes in the third argument and uuid in the fourth, the reverse of the
                // uuid,fileId order used in the list result.
                sendToJS("OnCreater", 200, data.getFileId(), data.getUuid());
                Log.e(TAG, "云存档创建成功: uuid=" + data.getUuid());
            }

            @Override
            public void onArchiveUpdated(@Nullable ArchiveData data) {
                // A successful update is only logged, so updateArchive produces no success event
                // on the script side.
                Log.e(TAG,"更新存档成功:");
            }

            @Override
            public void onArchiveCoverResult(@Nullable byte[] archiveCover) {   }

            @Override
            public void onArchiveDeleted(@Nullable ArchiveData data) {    }

            @Override
            public void onRequestError(int code, @Nullable String msg) {
                Log.d(TAG, "+++++++++++++++ 处理请求错误 +++++++++++++++"+code+msg);
                // Sends the SDK's error code and message. The null fourth argument reaches script
                // as the text 'null', as described at sendToJS.
                sendToJS("处理请求错误", code, msg, null);
            }
        };
    }

    // 向业务端 回调方法
    private static void sendToJS(String MKTYPE, int code, @Nullable String savdId, String xxArray) {
        Log.d(TAG, "+++++++++++++++ 发送事件回 +++++++++++++++");
        CocosHelper.runOnGameThread(() -> {
            Log.d(TAG, "+++++++++++++++ sendListToJS"+  xxArray);
            CocosJavascriptJavaBridge.evalString(String.format("window.sdk_ctr.onTapCloudSaveListCallback('%s', %d, '%s', '%s');", escapeJs(MKTYPE), code, escapeJs(savdId), escapeJs(xxArray)));
        });
    }

    // 转义后再放进 JS 单引号字符串
    static String escapeJs(String value) {
        // Backslashes are doubled first. If that step ran after the quote step, the added \' would
        // become \\' and end the string literal early. Example: a'b\c becomes a\'b\\c; null is
        // returned unchanged.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // 更新存档
    public static void updateArchive(String uuid ,String savaTitle , String summary , String saveData) {
        Log.d(TAG, "+++++++++++++++Java 更新存档 +++++++++++++++"+saveData);

        // extra is "v1" followed by the current epoch milliseconds, so 1000 ms would give
        // "v11000". It therefore differs from the plain "v1" that tapCloudSave sets.
        ArchiveMetadata arcMeta = new ArchiveMetadata.Builder()
                .setName(savaTitle)  // 名字自定义
                .setSummary(summary)  // 描述自定义
                .setExtra("v1" + System.currentTimeMillis())                    // 版本号可自定义
                .setPlaytime(0)                      // 游玩时间
                .build();

        // 先把存档数据写入 files 目录下的本地文件
        String filePath = app.getFilesDir().getAbsolutePath() + "/my_save.dat";
        File file = new File(filePath);
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(saveData.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "写入文件失败: " + e.getMessage());
            // Unlike tapCloudSave, a local write failure here returns without sending anything to
            // script.
            return;
        }

        // The result arrives in onArchiveUpdated or in onRequestError of the shared callback.
        TapTapCloudSave.updateArchive(uuid, arcMeta, filePath , "",app.tapCloudSaveCallback);
    }

    // 下载存档
    public static void downloadArchive(String uuid, String fileId) {
        Log.d(TAG, "+++++++++++++++java 下载存档 " + uuid + "    "+fileId);
        // uuid and fileId are the pair that script received from OnGetList or OnCreater; the bytes
        // come back in onArchiveDataResult.
        TapTapCloudSave.getArchiveData(uuid, fileId, app.tapCloudSaveCallback);
    }

    /**
     * 游戏开始加载前调用，初始化所有 SDK
     */
    public static void startSdk() {
        System.out.println("startSdk ---------------------------------------------11111111222222222222222222---------------------------------");
        app.initSdk();
    }

    // 真正调起了 TapTap
    private void initSdk() {

        Log.d(TAG, "initSdkinitSdk: ");

        // Order matters: the fields are set, then sjBaseFenxiInit adjusts them, and only then does
        // TapTapSdk.init consume the object.
        tapSdkOptions.setScreenOrientation(screenOrientation);
        tapSdkOptions.setEnableLog(enableLog);
        this.sjBaseFenxiInit();
        TapTapSdk.init(app, tapSdkOptions, tapComplianceOptions);
        // Compliance results reuse loginTapSdkCallFunc and pass the code as a string. Login cancel
        // and failure use the same function with 9999, so script tells them apart only by value.
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, String> extra) {
                System.out.println("onComplianceResult ");
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("onComplianceResult " + code + "____500");
                        CocosJavascriptJavaBridge.evalString(
                                String.format(Locale.getDefault(), "window.sdk_ctr.loginTapSdkCallFunc('%s');", String.valueOf(code))
                        );
                    }
                });
            }
        });
        // Script receives startSdkCallFunc('1') as soon as initialisation has been requested, not
        // after any SDK result.
        initRun();
        RankActivity.getRankActivity().initRank(this); // 初始化排行榜

    }

    private void initTapSdkMent() {
        System.out.println("++++++++++initTapSdkMent++++++++++++++");
    }

    // 打开 TapTap 社区
    public static void goTapCommunity() {
        System.out.println("++++++++++goTapCommunity++++++++++++++");
        TapTapMoment.open();//Moment，分栏讨论版
    }

    // 打开 TapTap 评价页
    public static void goTapOpenReview() {
        TapTapReview.openReview();
    }

    // 登录
    public static void loginTapSdk() throws JSONException {
        System.out.println("loginTapSdk");
        app.tapSdkLogin();
    }

    private void tapSdkLogin() throws JSONException {
        // basic_info is the only scope requested in the authorisation dialog.
        String[] PERMISSIONS1 = new String[]{"basic_info"};

        TapTapAccount sdkTapLoginAccount = TapTapLogin.getCurrentTapAccount();
        // An existing account skips the dialog and goes straight to compliance and cloud-save
        // setup.
        if (sdkTapLoginAccount != null) {
            // 已登录
            app.onAntiAddictionByDanchunLogin();
        } else {
            // 未登录 - 弹授权框
            TapTapLogin.loginWithScopes(app, PERMISSIONS1, new TapTapCallback() {
                // 登陆成功
                public void onLoginSuccess(TapTapAccount tapAccount) {
                    System.out.println("++++++++++++++++++++ sdk_clr - loginTapSdk------- 登录成功++++++++++++++");

                    app.onAntiAddictionByDanchunLogin();
                }

                @Override
                public void onCancel() {
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            CocosJavascriptJavaBridge.evalString(
                                    String.format(Locale.getDefault(), "window.sdk_ctr.loginTapSdkCallFunc('%s');", String.valueOf(9999))
                            );
                        }
                    });
                }

                // 登陆失败
                @Override
                public void onFail(@NonNull TapTapException exception) {
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("++++++++++登录失败++++++++++++++");
                            CocosJavascriptJavaBridge.evalString(
                                    String.format(Locale.getDefault(), "window.sdk_ctr.loginTapSdkCallFunc('%s');", String.valueOf(9999))
                            );
                        }
                    });
                }

                @Override
                public void onSuccess(Object tapAccount) {
                    // The SDK's generic success callback casts its result and delegates to
                    // onLoginSuccess, the plain method defined above.
                    onLoginSuccess((TapTapAccount) tapAccount);
                }
            });
        }
    }

    // 防沉迷**登录**方法
    private void onAntiAddictionByDanchunLogin() {
        TapTapAccount sdkTapLoginAccount = TapTapLogin.getCurrentTapAccount();
        if (sdkTapLoginAccount != null) {
            String unionId = sdkTapLoginAccount.getUnionId(); //💡 登录成功后，你可以获取到用户的 unionId，以便使用防沉迷功能
            String openId = sdkTapLoginAccount.getOpenId();
            System.out.println("++++++++++onAntiAddictionByDanchunLogin++++++++++++++ " + openId +"  ---" + sdkTapLoginAccount.getUnionId());
            // Compliance results for this startup arrive in the callback that initSdk registered,
            // which is why startSdk has to run before login.
            TapTapCompliance.startup(app, unionId); // 用 unionId 启动防沉迷
            // Rebuilds the shared cloud-save callback on every login; only after this call can the
            // cloud-save methods reach script.
            app.initTapCloudSave();
            // Six fields joined with '*' in this order: client id, union id, avatar, access token,
            // name, open id. For example "cid*u*a*t*n*o".
            String userInfo = STapClientID + "*" + sdkTapLoginAccount.getUnionId() + "*" + sdkTapLoginAccount.getAvatar() + "*" + sdkTapLoginAccount.getAccessToken() + "*" + sdkTapLoginAccount.getName() + "*" +sdkTapLoginAccount.getOpenId();
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString( String.format(Locale.getDefault(), "window.sdk_ctr.setNUserInfo('%s');", escapeJs(userInfo)));
                }
            });
        }
        // Reached whether or not an account was found; without an account, none of the setup above
        // happens.
        app.initTapSdkMent();
    }

    public static void initRun() {
        System.out.println("++++++++++initRun++++++++++++++");

        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // Signals to script that SDK initialisation has been requested, always with the
                // value '1'.
                CocosJavascriptJavaBridge.evalString(String.format(Locale.getDefault(), "window.sdk_ctr.startSdkCallFunc('%s');", "1"));
            }
        });

    }

//排行榜
    public static void getRankScore(float val) {
        // The ranking methods delegate to the RankActivity singleton; only openAllRank also passes
        // the activity.
        RankActivity.getRankActivity().getRankScore(val);
    }

    public static void setRankScore(float score,float times) {
        RankActivity.getRankActivity().setRankScore(score,times);
    }

    public static void openStudyRank(float score) {
        RankActivity.getRankActivity().openStudyRank(score);
    }

    public static void getUserRandkScore(float score) {
        RankActivity.getRankActivity().getUserRandkScore(score);
    }

    public static void openAllRank( float score) {
        RankActivity.getRankActivity().openAllRank(app,score);
    }
//排行榜

//    ****************** 广告部分 *********************
    public static void initAdSdk() {
        if (app == null) {
            Log.e(TAG, "initAdSdk: AppActivity 尚未创建");
            return;
        }
        // 仅 gm 渠道投放广告
        if (!"1".equals(getIsGM())) {
            Log.d(TAG, "initAdSdk: 当前渠道为免广告渠道，跳过 Dirichlet 初始化");
            return;
        }
        AdSdk.init(app);
    }

    public static void playRewardAd() {
        if (app == null) {
            Log.e(TAG, "playRewardAd: AppActivity 尚未创建");
            return;
        }
        // 非 gm 渠道直接回调奖励
        if (!"1".equals(getIsGM())) {
            // Non-gm channels grant the reward at once through onRewardCallFunc('1'), so script
            // handles both channel types through the same callback.
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString(String.format(Locale.getDefault(), "window.sdk_ctr.onRewardCallFunc('%s');", "1"));
                }
            });
            return;
        }
        // In the gm channel, the reward callback is left to AdSdk.
        AdSdk.showRewardAd(app);
    }

    // 判断网络是否可用
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // 如果拿不到网络管理器，直接返回false
            return false;
        } else {
            // getActiveNetworkInfo returns null when there is no active network, which gives false
            // here.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }

    public static String getNetworkStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        String networkName = "";
        //调用getActiveNetworkInfo()方法来获取网络状态
        if (networkInfo != null && networkInfo.isConnected()) {
            //再根据getType()的值判断是手机网络还是WiFi网络
            int type = networkInfo.getType();
            // Connected networks of any other type, such as TYPE_ETHERNET, leave the result as "",
            // the same value returned when offline.
            if (type == ConnectivityManager.TYPE_MOBILE) {
                networkName = "mobile";
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                networkName = "wifi";
            }
        }
        System.out.println("networkName:"+networkName);
        return networkName;
    }

    // 判断是否 gm 渠道
    public static String getIsGM() {
        // Objects.equals accepts a null channel name, which maps to "0".
        boolean boo = Objects.equals(getChannelName(), "gm");
        if(boo) {
            return "1";
        }else{
            return "0";
        }
    }
}
