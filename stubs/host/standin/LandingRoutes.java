/*
 * Stand-in for the own ad network's landing and download server (part of StandInServer): the plain
 * landing page of the stand-in ads (its app's name and a link that downloads the app) and the
 * app's APK (stubs/host/standin/ad_app.apk: an empty app, package com.example.adapp, made with
 * aapt), sent slowly enough for a download's progress to show. Ad creatives in the mediation
 * config point at them with paths relative to SDK_API_BASE_URL.
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Paths;

final class LandingRoutes {
    static final String APK = "/ad/app.apk";

    static void register(StandInServer server) {
        server.route("GET", "/ad/landing.html", false, request -> "<html><body><h1>Ad App</h1>"
                + "<a href=\"" + APK + "\">下载</a></body></html>");
        server.route("GET", APK, false, request -> {
            request.contentType("application/vnd.android.package-archive");
            request.pace(300);
            return Files.readAllBytes(Paths.get("stubs/host/standin/ad_app.apk"));
        });
    }
}
