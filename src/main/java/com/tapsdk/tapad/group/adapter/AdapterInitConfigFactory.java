package com.tapsdk.tapad.group.adapter;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;

import org.json.JSONObject;

/**
 * Builds each network's AdapterInitConfig from the control layer's adapter command and keeps its
 * publisher data current. The data is the core's projection of the publisher's base data and
 * global settings ("data" of the projection); without a projection the base data stands.
 */
public final class AdapterInitConfigFactory {
    static volatile DirichletAdCustomController privacyController;

    private AdapterInitConfigFactory() {
    }

    /** The publisher's choices also configure what the platform layer may collect. */
    public static void bindPrivacyController(DirichletAdCustomController controller) {
        privacyController = controller;
        AndroidEnvironmentHost.bindAdnController(controller);
    }

    /** command: {app_id, app_name, theme, allow_show_notify, direct_download_network_type, support_multi_process, personalized_ad}. */
    public static AdapterInitConfig create(JSONObject command, DirichletAdConfig config) {
        String baseData = config.data == null ? "" : config.data;
        MediationRuntimeCoreBridge.Result projection = MediationRuntimeCoreBridge.projectPublisherSettings(baseData);
        String data = projection.isSuccess() ? projection.output.optString("data", baseData) : baseData;
        return new AdapterInitConfig(
                command.optString("app_id", ""),
                command.optString("app_name", ""),
                command.optInt("theme", 0),
                command.optBoolean("allow_show_notify", true),
                config.mIsDebug,
                command.optInt("direct_download_network_type", 0),
                command.optBoolean("support_multi_process", false),
                command.optBoolean("personalized_ad", true),
                data);
    }

    /** settings: the core's projection of the current global settings; its "data" replaces the config's. */
    public static void refreshPublisherSettings(AdapterInitConfig config, JSONObject settings) {
        if (config != null && settings != null && settings.has("data")) {
            config.data = settings.optString("data", config.data);
        }
    }
}
