package com.tapsdk.tapad.internal.utils;

import android.content.Context;

/**
 * Opens a WeChat mini program through the WeChat open SDK, an outside SDK reached only by
 * reflection: where the app does not bundle it, nothing opens and false is returned.
 */
public final class WXUtil {
    private WXUtil() {
    }

    public static boolean launchMiniProgram(Context context, String appId, String miniProgramId,
                                            String path, int miniProgramType) {
        try {
            Object api = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
                    .getMethod("createWXAPI", Context.class, String.class)
                    .invoke(null, context, appId);
            Class<?> reqClass = Class.forName("com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram$Req");
            Object req = reqClass.getDeclaredConstructor().newInstance();
            reqClass.getField("userName").set(req, miniProgramId);
            reqClass.getField("path").set(req, path);
            reqClass.getField("miniprogramType").setInt(req, miniProgramType);
            Class<?> baseReq = Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq");
            return (Boolean) api.getClass().getMethod("sendReq", baseReq).invoke(api, req);
        } catch (Throwable e) {
            return false;
        }
    }
}
