/*
 * Holds an immutable description of one shortcut to pin; it is built through Builder and read by
 * ShortcutPinApi26 when that class creates the platform ShortcutInfo. The launch intent,
 * categories and extras are copied on the way in and again on the way out, so later changes on
 * either side do not reach the stored request. Validation runs when the request is built and again
 * in ShortcutPinManager before submission, so a bad request fails before any system call.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.content.ComponentName;
import android.content.Intent;
import android.os.PersistableBundle;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 请求固定到桌面的快捷方式（Android 系统 API：ShortcutManager#requestPinShortcut）。
 *
 * 最小必要字段只有 id、shortLabel、launchIntent、icon。
 * 其它字段允许缺省；桌面看到的效果仍由系统实现决定。
 */
public final class ShortcutPinRequest {

    private final String id;
    private final CharSequence shortLabel;
    private final CharSequence longLabel;
    private final CharSequence disabledMessage;
    private final Intent launchIntent;
    private final ComponentName activity;
    private final ShortcutPinIcon icon;
    private final Set<String> categories;
    private final PersistableBundle extras;

    private ShortcutPinRequest(Builder builder) {
        this.id = builder.id;
        this.shortLabel = builder.shortLabel;
        this.longLabel = builder.longLabel;
        this.disabledMessage = builder.disabledMessage;
        // The copy keeps later edits to the caller's Intent out of this request.
        this.launchIntent = builder.launchIntent == null ? null : new Intent(builder.launchIntent);
        this.activity = builder.activity;
        this.icon = builder.icon;
        // An empty category set is stored as null, which toShortcutInfo treats the same as no
        // categories.
        this.categories = copyCategories(builder.categories);
        this.extras = builder.extras == null ? null : new PersistableBundle(builder.extras);
        // Validation runs after every field is copied, so it checks the stored values and not the
        // builder's.
        validate();
    }

    private static Set<String> copyCategories(Set<String> categories) {
        if (categories == null || categories.isEmpty()) {
            return null;
        }
        Set<String> copied = new HashSet<>();
        for (String category : categories) {
            // Any null or empty category is rejected, not skipped; a set such as {"game", ""}
            // throws here.
            if (TextUtils.isEmpty(category)) {
                throw new IllegalArgumentException("Shortcut category must not be blank.");
            }
            copied.add(category);
        }
        return copied;
    }

    /**
     * 获取快捷方式 id。
     * 这个 id 也用于 pinned shortcut 查询。
     */
    public String getId() {
        return id;
    }

    /**
     * 获取短标题。
     * short label 不能为空。
     */
    public CharSequence getShortLabel() {
        return shortLabel;
    }

    /**
     * 获取长标题。
     * 可为空。
     */
    public CharSequence getLongLabel() {
        return longLabel;
    }

    /**
     * 获取不可用时展示的说明。
     *
     * 快捷方式被禁用时系统会展示该原因。
     */
    public CharSequence getDisabledMessage() {
        return disabledMessage;
    }

    /**
     * 获取快捷方式启动 Intent 的副本。
     */
    public Intent getLaunchIntent() {
        // Each call returns a fresh copy, so a caller may edit the returned Intent without
        // changing the request.
        return new Intent(launchIntent);
    }

    /**
     * 与 getLaunchIntent() 返回相同内容。
     */
    public Intent getIntent() {
        return getLaunchIntent();
    }

    /**
     * 获取快捷方式目标 Activity。
     */
    public ComponentName getActivity() {
        return activity;
    }

    /**
     * 获取快捷方式图标。
     */
    public ShortcutPinIcon getIcon() {
        return icon;
    }

    /**
     * 获取快捷方式分类的副本。
     */
    public Set<String> getCategories() {
        // Returns null, never an empty set, when no categories were given, because copyCategories
        // turns an empty set into null.
        return categories == null ? null : new HashSet<>(categories);
    }

    /**
     * 获取附加键值对。
     */
    public PersistableBundle getExtras() {
        return extras == null ? null : new PersistableBundle(extras);
    }

    public void validate() {
        // The builder only rejects nulls, so an empty id or label first fails here. For example,
        // an id of "" passes the Builder constructor and throws at build().
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("Shortcut id must not be blank.");
        }
        if (TextUtils.isEmpty(shortLabel)) {
            throw new IllegalArgumentException("Shortcut short label must not be blank.");
        }
        if (launchIntent == null) {
            throw new IllegalArgumentException("Shortcut launch intent must not be null.");
        }
        // A launch intent without an action is rejected, even when it names a component.
        if (TextUtils.isEmpty(launchIntent.getAction())) {
            throw new IllegalArgumentException("Shortcut launch intent must have a non-empty action.");
        }
        if (icon == null) {
            throw new IllegalArgumentException("Shortcut icon must not be null.");
        }
        // Hands icon-specific rules, such as the non-zero resource id, to the icon itself.
        icon.validate();
    }

    /**
     * 公开 Builder 封装了 ShortcutInfo 的可选字段，避免调用侧直接碰 Android API 差异。
     */
    public static final class Builder {
        private final String id;
        private final CharSequence shortLabel;
        private CharSequence longLabel;
        private CharSequence disabledMessage;
        private final Intent launchIntent;
        private ComponentName activity;
        private final ShortcutPinIcon icon;
        private Set<String> categories;
        private PersistableBundle extras;

        /**
         * These are null checks only; blank values pass here and are caught by validate when
         * build() runs.
         */
        public Builder(String id, CharSequence shortLabel, Intent launchIntent, ShortcutPinIcon icon) {
            this.id = Objects.requireNonNull(id, "Shortcut id must not be null.");
            this.shortLabel = Objects.requireNonNull(shortLabel, "Shortcut short label must not be null.");
            this.launchIntent = Objects.requireNonNull(launchIntent, "Shortcut launch intent must not be null.");
            this.icon = Objects.requireNonNull(icon, "Shortcut icon must not be null.");
        }

        /**
         * 设置长标题。
         * 可为空；可补充长标题作为完整说明。
         */
        public Builder setLongLabel(CharSequence longLabel) {
            this.longLabel = longLabel;
            return this;
        }

        /**
         * 设置快捷方式被禁用时的提示文案。
         */
        public Builder setDisabledMessage(CharSequence disabledMessage) {
            this.disabledMessage = disabledMessage;
            return this;
        }

        /**
         * 设置快捷方式目标 Activity。
         */
        public Builder setActivity(ComponentName activity) {
            this.activity = activity;
            return this;
        }

        /**
         * 设置快捷方式分类。
         */
        public Builder setCategories(Set<String> categories) {
            // 复制分类集合，避免调用方后续修改原集合导致 ShortcutInfo 构造参数被动变化。
            this.categories = categories == null ? null : new HashSet<>(categories);
            return this;
        }

        /**
         * 透传给系统保存的小型配置，不用于大对象。
         */
        public Builder setExtras(PersistableBundle extras) {
            // Copied here and again in the request constructor, so later changes to the caller's
            // bundle have no effect.
            this.extras = extras == null ? null : new PersistableBundle(extras);
            return this;
        }

        /**
         * 构建请求对象，并校验必填字段。
         */
        public ShortcutPinRequest build() {
            return new ShortcutPinRequest(this);
        }
    }
}
