/*
 * Turns a ShortcutPinRequest into a platform ShortcutInfo and talks to the system ShortcutManager
 * to query pins and to request them. requestPinShortcut builds the ShortcutInfo through
 * toShortcutInfo. That method gets its icon from toIcon, which calls getIconContext for a resource
 * that lives in another package. A NameNotFoundException from that chain is thrown out to the
 * caller and not caught here. The two query methods instead swallow every Throwable and answer
 * false, so a failing query reads as "not pinned" or "not supported". All of these calls need API
 * 26, which the caller checks before coming here.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.core.content.pm.p_2;
import androidx.core.content.pm.q_2;

import java.util.Set;

/**
 * Android 8.0+ 真正调用系统 ShortcutManager 的地方。
 *
 * 外部代码不要直接使用。SDK 会先做 API 26 判断，再进入这里。
 */
@TargetApi(android.os.Build.VERSION_CODES.O)
@SuppressLint("UseRequiresApi")
final class ShortcutPinApi26 {

    private ShortcutPinApi26() {
    }

    /**
     * Maps the SDK icon kinds onto platform Icon objects. A resource icon is created against the
     * context of the package that owns the resource id, because a resource id only has meaning
     * inside its own package's resources.
     */
    private static Icon toIcon(Context context, ShortcutPinIcon icon) throws PackageManager.NameNotFoundException {
        if (icon instanceof ShortcutPinIcon.BitmapIcon) {
            return Icon.createWithBitmap(((ShortcutPinIcon.BitmapIcon) icon).getBitmap());
        }
        if (icon instanceof ShortcutPinIcon.ResourceIcon) {
            ShortcutPinIcon.ResourceIcon resourceIcon = (ShortcutPinIcon.ResourceIcon) icon;
            return Icon.createWithResource(
                    getIconContext(context, resourceIcon.getPackageName()),
                    resourceIcon.getResourceId()
            );
        }
        throw new IllegalArgumentException("Unsupported shortcut icon type.");
    }

    private static ShortcutInfo toShortcutInfo(Context context, ShortcutPinRequest request) throws PackageManager.NameNotFoundException {
        q_2.a();
        // getLaunchIntent already returns a copy, and new Intent makes one more. Short label,
        // intent and icon are always set, because validate has already guaranteed all three are
        // present.
        ShortcutInfo.Builder builder = p_2.a(context, request.getId())
                .setShortLabel(request.getShortLabel())
                .setIntent(new Intent(request.getLaunchIntent()))
                .setIcon(toIcon(context, request.getIcon()));

        // Optional fields are set only when present. Empty labels, a null activity, null or empty
        // categories and null extras leave the builder's defaults untouched.
        if (!TextUtils.isEmpty(request.getLongLabel())) {
            builder.setLongLabel(request.getLongLabel());
        }
        if (!TextUtils.isEmpty(request.getDisabledMessage())) {
            builder.setDisabledMessage(request.getDisabledMessage());
        }
        if (request.getActivity() != null) {
            builder.setActivity(request.getActivity());
        }
        Set<String> categories = request.getCategories();
        if (categories != null && !categories.isEmpty()) {
            builder.setCategories(categories);
        }
        PersistableBundle extras = request.getExtras();
        if (extras != null) {
            builder.setExtras(extras);
        }
        return builder.build();
    }

    public static boolean isPinned(Context context, String id) {
        try {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager == null) {
                return false;
            }
            // Only ids are compared, so a shortcut pinned under the same id with a different label
            // or icon still counts as pinned. A null id throws inside the try and comes back as
            // false.
            for (ShortcutInfo info : manager.getPinnedShortcuts()) {
                if (id.equals(info.getId())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // 查询失败不应该影响快捷方式功能，返回 false 作为保守结果。
        }
        return false;
    }

    /**
     * 调用系统 API 判断默认桌面是否声明支持 pin。
     */
    public static boolean isRequestPinShortcutSupported(Context context) {
        try {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            return manager != null && manager.isRequestPinShortcutSupported();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns false with no request sent when no ShortcutManager is available. Otherwise it
     * returns the system's answer, which only says the request was handed over, not that the user
     * confirmed it.
     */
    public static boolean requestPinShortcut(Context context, ShortcutPinRequest request, IntentSender callback) throws PackageManager.NameNotFoundException {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null) {
            return false;
        }
        ShortcutInfo shortcutInfo = toShortcutInfo(context, request);
        return manager.requestPinShortcut(shortcutInfo, callback);
    }

    private static Context getIconContext(Context context, String packageName) throws PackageManager.NameNotFoundException {
        // An empty package name, or this app's own package, uses the given context directly. Any
        // other package goes through createPackageContext, which throws NameNotFoundException when
        // that package is not installed.
        if (TextUtils.isEmpty(packageName) || packageName.equals(context.getPackageName())) {
            return context;
        }
        return context.createPackageContext(packageName, 0);
    }
}
