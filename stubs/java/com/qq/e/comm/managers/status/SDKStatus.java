// Stand-in for the second outside ad SDK's version report.
package com.qq.e.comm.managers.status;

public final class SDKStatus {
    private SDKStatus() {
    }

    public static String getSDKVersion() {
        return "4.640.1510";
    }
}
