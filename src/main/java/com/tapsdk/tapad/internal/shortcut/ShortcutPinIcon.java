/*
 * Describes the icon a pinned shortcut will show, either as a resource id with an optional owning
 * package or as a Bitmap. It is turned into a platform Icon when the request is submitted. The
 * private constructor means only the nested classes can extend it, so icon conversion only has
 * those kinds to handle.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.Objects;

/**
 * 快捷方式图标描述。
 *
 * 支持资源图标（packageName + resId）和 Bitmap 图标两种形式。
 */
public abstract class ShortcutPinIcon {

    /**
     * 使用宿主 App 图标资源。
     */
    public static ShortcutPinIcon resource(int resourceId) {
        return new ResourceIcon(resourceId);
    }

    /**
     * 使用指定包名内的图标资源。
     */
    public static ShortcutPinIcon resource(String packageName, int resourceId) {
        return new ResourceIcon(packageName, resourceId);
    }

    /**
     * 使用 Bitmap 作为图标。
     */
    public static ShortcutPinIcon bitmap(Bitmap bitmap) {
        return new BitmapIcon(bitmap);
    }

    /**
     * Called from ShortcutPinRequest.validate; the base version accepts any icon.
     */
    public void validate() {
        // 默认不做额外校验，子类按需覆盖。
    }

    private ShortcutPinIcon() {
    }

    /**
     * 资源图标。
     *
     * packageName 为空表示图标在当前宿主 App 内；
     * packageName 非空表示图标在另一个 App 内，会通过 createPackageContext 读取资源。
     */
    public static final class ResourceIcon extends ShortcutPinIcon {
        private final String packageName;
        private final int resourceId;

        public ResourceIcon(int resourceId) {
            this(null, resourceId);
        }

        /**
         * A resource id of 0 is rejected at once, because 0 is never a valid Android resource id.
         */
        public ResourceIcon(String packageName, int resourceId) {
            if (resourceId == 0) {
                throw new IllegalArgumentException("Shortcut icon resource id must not be 0.");
            }
            // 空字符串统一转为 null，后续图标解析只处理一种“当前 App 图标”语义。
            this.packageName = TextUtils.isEmpty(packageName) ? null : packageName;
            this.resourceId = resourceId;
        }

        /**
         * 获取图标资源所属包名。
         */
        public String getPackageName() {
            return packageName;
        }

        /**
         * 获取图标资源 id。
         */
        public int getResourceId() {
            return resourceId;
        }

        @Override
        public void validate() {
            // Same rule as the constructor, checked again when the owning request validates.
            if (resourceId == 0) {
                throw new IllegalArgumentException("Shortcut icon resource id must not be 0.");
            }
        }
    }

    /**
     * Bitmap 图标。
     */
    public static final class BitmapIcon extends ShortcutPinIcon {
        private final Bitmap bitmap;

        public BitmapIcon(Bitmap bitmap) {
            // A null bitmap fails here at construction time, not later when the platform Icon is
            // built from it.
            this.bitmap = Objects.requireNonNull(bitmap, "Shortcut icon bitmap must not be null.");
        }

        /**
         * 获取图标 Bitmap。
         */
        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
