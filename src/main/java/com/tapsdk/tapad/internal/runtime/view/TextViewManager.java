/*
 * Creates and styles Android TextViews from string style properties and typed prop objects,
 * mapping names such as fontSize, textAlign or maxLines onto TextView calls after the base class
 * gets the first chance at each property. A left-side icon is loaded asynchronously:
 * loadDrawableLeft records a per-view DrawableLoad token, and the image callback keeps a result
 * only if that token is still current. The finished drawable is stored in a view tag.
 * applyTextWithDrawable then puts two zero-width-space characters in front of the text, carrying
 * an icon span and a spacing span, and stripDrawablePlaceholders removes that prefix before the
 * text is wrapped again. Detaching a view from its window cancels its pending icon load.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.tapsdk.tapad.BundleUri;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

public class TextViewManager extends BaseViewManager<TextView, TextViewProps> {

    public static final String NAME = "text";
    public static final int VIEW_TYPE = 1;

    /** 异步图片 load 句柄，按 view 弱引用，view 被 GC 后句柄自动摘除避免残留 entry。 */
    private final WeakHashMap<TextView, DrawableLoad> mDrawableLoads = new WeakHashMap<>();
    /**
     * Views that already have the detach listener; the weak keys let the listener be added once
     * per view without keeping the view alive.
     */
    private final WeakHashMap<TextView, Boolean> mDrawableLifecycle = new WeakHashMap<>();
    /**
     * Screen density, read once in the constructor and used by every dp2px conversion in this
     * class.
     */
    private final float mDensity;

    /**
     * Identity token for one icon load. The callback and later checks compare the map entry with
     * this object by reference, so a newer load or a cancel invalidates older callbacks.
     */
    public static final class DrawableLoad {
        /**
         * Written after loadBitmap returns and read by cancelDrawableLoad, possibly on another
         * thread, hence volatile; it is still null while the request is being started.
         */
        volatile MechanicalImageLoader.Request request;

        private DrawableLoad() {
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }

    @Override
    public Class<TextViewProps> getPropsClass() {
        return TextViewProps.class;
    }

    @Override
    public TextView createView(Context context, String nodeName) {
        TextView tv = new TextView(context);
        // This is the same gravity that applyTextAlign gives for its default, so an unstyled view
        // matches one styled with start alignment.
        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tv.setIncludeFontPadding(false);
        // setFallbackLineSpacing exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            tv.setFallbackLineSpacing(true);
        }
        return tv;
    }

    public TextViewManager(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setStyle(TextView view, String property, String value) {
        // 基类处理通用属性
        if (applyBaseStyle(view, property, value, mDensity)) {
            // A true result means the base class consumed the property, so the text-specific
            // switch below is skipped.
            return;
        }

        // 文本组件特有属性
        switch (property) {
            case "fontSize":
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(value));
                break;
            case "textColor":
                view.setTextColor(parseColor(value));
                break;
            case "textAlign":
                applyTextAlign(view, value);
                break;
            case "textDecorationLine":
                applyTextDecorationLine(view, value);
                break;
            case "fontWeight":
                applyFontWeight(view, value);
                break;
            case "lineSpacing":
            case "lineSpacingExtra":
                // Both names add extra line spacing given in dp with a multiplier of 1, so the
                // font's natural line height is kept and only the converted pixels are added.
                view.setLineSpacing(dp2px(Float.parseFloat(value), mDensity), 1f);
                break;
            case "letterSpacing":
                // TextView letter spacing is in ems, so the converted pixels are divided by the
                // current text size. With density 2 and a 28 px text size, a value of 1 becomes
                // about 2 px, and 2 / 28 ≈ 0.07 em. The ratio is fixed now, so a later fontSize
                // change scales the pixel gap with it, and the Math.max floor avoids dividing by
                // zero.
                float spacingSp = Float.parseFloat(value);
                float textSizePx = Math.max(1f, view.getTextSize());
                view.setLetterSpacing(dp2px(spacingSp, mDensity) / textSizePx);
                break;
            case "textShadow":
                // 参数格式: "dx, dy, radius, color"
                String[] shadowParts = value.split(",");
                // Values with fewer than four comma-separated parts are ignored. For "1, 2, 3, c"
                // the shadow gets a radius of 3 dp, an offset of (1 dp, 2 dp) and the color parsed
                // from c, all converted to pixels.
                if (shadowParts.length >= 4) {
                    float dx = Float.parseFloat(shadowParts[0].trim());
                    float dy = Float.parseFloat(shadowParts[1].trim());
                    float radius = Float.parseFloat(shadowParts[2].trim());
                    int shadowColor = parseColor(shadowParts[3].trim());
                    view.setShadowLayer(dp2px(radius, mDensity), dp2px(dx, mDensity), dp2px(dy, mDensity), shadowColor);
                }
                break;
            case "ellipsize":
                applyEllipsize(view, value);
                break;
            case "maxLines":
                int maxLines = Integer.parseInt(value);
                // Zero or a negative count removes the line limit and any ellipsis. A positive
                // count also forces end ellipsis, replacing an earlier ellipsize setting, so the
                // order of properties matters.
                if (maxLines <= 0) {
                    view.setSingleLine(false);
                    view.setMaxLines(Integer.MAX_VALUE);
                    view.setEllipsize(null);
                } else {
                    view.setMaxLines(maxLines);
                    view.setEllipsize(TextUtils.TruncateAt.END);
                }
                break;
            case "drawableLeft":
                loadDrawableLeft(view, value);
                break;
            // Size and padding are only stored in tags. The size is read when drawableLeft next
            // starts a load, so it must arrive before drawableLeft to take effect; the padding is
            // read each time the text is wrapped.
            case "drawableLeftSize":
                // 存储图片尺寸，后续 loadDrawableLeft 时使用
                view.setTag(R.id.tapad_dirichlet_drawable_left_size_tag, Float.parseFloat(value));
                break;
            case "drawableLeftPadding":
                view.setTag(R.id.tapad_dirichlet_drawable_left_padding_tag, Float.parseFloat(value));
                break;
            case "includeFontPadding":
                view.setIncludeFontPadding(Boolean.parseBoolean(value));
                break;
        }
    }

    @Override
    public void updateProps(TextView view, TextViewProps props) {
        // A null props object leaves the view untouched.
        if (props == null) {
            return;
        }
        applyBaseProps(view, props, mDensity);

        // Text goes through applyTextWithDrawable so that an icon already loaded stays in front of
        // the new text.
        if (props.text != null) {
            applyTextWithDrawable(view, props.text.toString());
        }
        if (props.textColor != null) {
            view.setTextColor(parseColor(props.textColor));
        }
        if (props.fontSize != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, props.fontSize);
        }
        if (props.fontWeight != null) {
            applyFontWeight(view, props.fontWeight);
        }
        if (props.textAlign != null) {
            applyTextAlign(view, props.textAlign);
        }
        // Same rule as the maxLines style. It runs before ellipsize, so an explicit
        // props.ellipsize overrides the forced end ellipsis.
        if (props.maxLines != null) {
            if (props.maxLines <= 0) {
                view.setSingleLine(false);
                view.setMaxLines(Integer.MAX_VALUE);
                view.setEllipsize(null);
            } else {
                view.setMaxLines(props.maxLines);
                view.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
        if (props.ellipsize != null) {
            applyEllipsize(view, props.ellipsize);
        }
        if (props.lineSpacing != null) {
            view.setLineSpacing(dp2px(props.lineSpacing, mDensity), 1f);
        }
        if (props.includeFontPadding != null) {
            view.setIncludeFontPadding(props.includeFontPadding);
        }
    }

    private void applyEllipsize(TextView view, String value) {
        TextUtils.TruncateAt type;
        // Null, empty or "none" turns ellipsis off; any unrecognised value falls back to end.
        if (value == null || value.isEmpty() || "none".equals(value)) {
            type = null;
        } else {
            switch (value) {
                case "start":
                    type = TextUtils.TruncateAt.START;
                    break;
                case "middle":
                    type = TextUtils.TruncateAt.MIDDLE;
                    break;
                case "marquee":
                    type = TextUtils.TruncateAt.MARQUEE;
                    break;
                case "end":
                default:
                    type = TextUtils.TruncateAt.END;
                    break;
            }
        }
        view.setEllipsize(type);
    }

    private void applyFontStyle(TextView view, String value) {
        boolean bold = view.getTypeface() != null && view.getTypeface().isBold();
        boolean italic = "italic".equals(value);
        view.setTypeface(Typeface.DEFAULT, typefaceStyle(bold, italic));
    }

    private void applyFontWeight(TextView view, String value) {
        // Italic is read from the current typeface and carried over, so a weight change keeps an
        // earlier italic setting; null and unknown weights become normal.
        boolean italic = view.getTypeface() != null && view.getTypeface().isItalic();
        switch (value == null ? "normal" : value) {
            case "bold":
                view.setTypeface(Typeface.DEFAULT, typefaceStyle(true, italic));
                break;
            case "medium":
                // Medium is a separate font family, not a Typeface style, so it is created by
                // family name with only the italic flag.
                view.setTypeface(Typeface.create("sans-serif-medium", italic ? Typeface.ITALIC : Typeface.NORMAL));
                break;
            case "normal":
            default:
                view.setTypeface(Typeface.DEFAULT, typefaceStyle(false, italic));
                break;
        }
    }

    private void applyTextAlign(TextView view, String value) {
        int horizontal;
        // Unknown values fall back to start, and vertical centering is always kept.
        switch (value) {
            case "center":
                horizontal = Gravity.CENTER_HORIZONTAL;
                break;
            case "right":
            case "end":
                horizontal = Gravity.END;
                break;
            case "left":
            case "start":
            default:
                horizontal = Gravity.START;
                break;
        }
        view.setGravity(horizontal | Gravity.CENTER_VERTICAL);
    }

    private void applyTextDecorationLine(TextView view, String value) {
        // Both decoration flags are cleared first, so each call replaces the previous decoration
        // instead of adding to it; other paint flags are kept.
        int flags = view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG & ~Paint.STRIKE_THRU_TEXT_FLAG;
        // Input is trimmed and lowercased, so "Underline" and " underline " behave alike; null,
        // empty or "none" leaves both flags off.
        String decoration = value == null ? "" : value.trim().toLowerCase(Locale.US);
        if (!decoration.isEmpty() && !"none".equals(decoration)) {
            if ("underline line-through".equals(decoration) || "underline-line-through".equals(decoration)) {
                flags |= Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG;
            } else if (decoration.contains("underline")) {
                flags |= Paint.UNDERLINE_TEXT_FLAG;
            }
            // This is checked separately from the underline branch, so "underline strikethrough"
            // also sets both flags.
            if (decoration.contains("line-through") || decoration.contains("strikethrough")) {
                flags |= Paint.STRIKE_THRU_TEXT_FLAG;
            }
        }
        view.setPaintFlags(flags);
    }

    /**
     * Combines the two booleans into one Typeface style constant; for example, bold plus italic
     * gives BOLD_ITALIC.
     */
    private int typefaceStyle(boolean bold, boolean italic) {
        if (bold && italic) {
            return Typeface.BOLD_ITALIC;
        }
        if (bold) {
            return Typeface.BOLD;
        }
        if (italic) {
            return Typeface.ITALIC;
        }
        return Typeface.NORMAL;
    }

    // ===== drawableLeft 异步图片加载 =====

    private void loadDrawableLeft(TextView view, String uri) {
        // 取消上一次尚未完成的加载，避免旧 bitmap 覆盖最新的。
        cancelDrawableLoad(view);

        // A null or empty uri removes the icon along with its size and padding tags.
        if (uri == null || uri.isEmpty()) {
            clearDrawableLeft(view);
            return;
        }

        Float size = (Float) view.getTag(R.id.tapad_dirichlet_drawable_left_size_tag);
        // Without a drawableLeftSize tag the icon is 20 dp square; the same pixel size is used as
        // the decode target and as the drawable bounds.
        float sizeDp = size != null ? size : 20f;
        int sizePx = dp2px(sizeDp, mDensity);

        final DrawableLoad load = new DrawableLoad();
        // The token is registered before the request starts, so a callback that fires during
        // loadBitmap already finds it current.
        synchronized (mDrawableLoads) {
            mDrawableLoads.put(view, load);
        }
        ensureDrawableLifecycle(view);

        MechanicalImageLoader.Options options = MechanicalImageLoader.Options.builder()
                .targetSize(sizePx, sizePx)
                .build();

        final WeakReference<TextView> weakView = new WeakReference<>(view);
        // The callback holds the view weakly, so a pending load does not keep it alive. Under the
        // lock it checks that this load's token is still the view's entry; if so it removes the
        // entry, so a completed load can no longer be cancelled.
        final MechanicalImageLoader.BitmapCallback cb = (request, bitmap, error) -> {
            TextView target = weakView.get();
            if (target == null) {
                return;
            }
            synchronized (mDrawableLoads) {
                if (mDrawableLoads.get(target) != load) {
                    // 已被取消或被后续调用替换，丢弃旧结果。
                    return;
                }
                mDrawableLoads.remove(target);
            }
            // A failed load only clears the stored icon; the text is not wrapped again here.
            if (bitmap == null) {
                target.setTag(R.id.tapad_dirichlet_drawable_left_tag, null);
                return;
            }
            Drawable d = new BitmapDrawable(target.getResources(), bitmap);
            // Bounds are set explicitly because CenteredImageSpan measures and positions itself
            // from them.
            d.setBounds(0, 0, sizePx, sizePx);
            target.setTag(R.id.tapad_dirichlet_drawable_left_tag, d);
            reapplyTextWithDrawable(target);
        };

        MechanicalImageLoader.Request request;
        if (uri.startsWith("asset://")) {
            String path = uri.substring("asset://".length());
            byte[] bytes = DirichletRuntime.getInstance().readBundleAsset("core", path);
            // Missing asset data ends the load without a request: the token is dropped and any
            // earlier icon is cleared.
            if (bytes == null) {
                synchronized (mDrawableLoads) {
                    mDrawableLoads.remove(view);
                }
                view.setTag(R.id.tapad_dirichlet_drawable_left_tag, null);
                return;
            }
            String cacheKey = BundleUri.join("bundle:core:", path);
            request = MechanicalImageLoader.loadBitmap(view.getContext(), cacheKey, bytes, options, cb);
        } else {
            request = MechanicalImageLoader.loadBitmap(view.getContext(), uri, options, cb);
        }
        load.request = request;
        // 若加载期间已被取消、替换或已完成，取消本次请求。
        synchronized (mDrawableLoads) {
            // This catches a cancel that ran while loadBitmap had not yet returned, when
            // load.request was still null and cancelDrawableLoad had nothing to cancel. It also
            // fires when the callback already finished and removed the token.
            if (mDrawableLoads.get(view) != load) {
                request.cancel();
            }
        }
    }

    /**
     * Removing the token is what stops a stale result: even if cancel() does not halt the loader,
     * the callback finds a different entry and discards its bitmap. A null request means
     * loadBitmap has not returned yet, and the check after that call handles the case.
     */
    private void cancelDrawableLoad(TextView view) {
        DrawableLoad load;
        synchronized (mDrawableLoads) {
            load = mDrawableLoads.remove(view);
        }
        if (load != null && load.request != null) {
            load.request.cancel();
        }
    }

    /**
     * Resets the icon fully, including the size and padding tags, so a later drawableLeft falls
     * back to the 20 dp and 4 dp defaults unless those properties are set again.
     */
    private void clearDrawableLeft(TextView view) {
        cancelDrawableLoad(view);
        view.setTag(R.id.tapad_dirichlet_drawable_left_tag, null);
        view.setTag(R.id.tapad_dirichlet_drawable_left_size_tag, null);
        view.setTag(R.id.tapad_dirichlet_drawable_left_padding_tag, null);
        // 当前文本若有前导占位（\u200b + \u200b）需要剥离
        CharSequence text = view.getText();
        if (text != null && text.length() > 0) {
            view.setText(stripDrawablePlaceholders(text));
        }
    }

    private void ensureDrawableLifecycle(TextView view) {
        synchronized (mDrawableLifecycle) {
            // Only the first load for a view adds the listener, because the view stays in this
            // weak map until it is collected.
            if (mDrawableLifecycle.containsKey(view)) {
                return;
            }
            mDrawableLifecycle.put(view, Boolean.TRUE);
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Detaching cancels the pending icon load; attaching the view again does not
                // restart it.
                cancelDrawableLoad((TextView) v);
            }
        });
    }

    /** drawableLeft 异步加载完成后，把当前 text（如果存在）重新包成带占位符的复合串。 */
    private void reapplyTextWithDrawable(TextView view) {
        // Empty text is left alone, so an icon that loads before any text appears is shown only
        // once text arrives through updateProps or applyTextWithDrawable.
        CharSequence current = view.getText();
        if (current == null || current.length() == 0) {
            return;
        }
        // Stripping first keeps placeholders from piling up each time the text is wrapped again.
        applyTextWithDrawable(view, stripDrawablePlaceholders(current));
    }

    private String stripDrawablePlaceholders(CharSequence text) {
        String s = text.toString();
        // Removes the two-character prefix written by applyTextWithDrawable, or a single leading
        // zero-width space; text with neither is returned unchanged.
        if (s.length() >= 2 && s.charAt(0) == '\u200b' && s.charAt(1) == '\u200b') {
            return s.substring(2);
        }
        if (s.length() > 0 && s.charAt(0) == '\u200b') {
            return s.substring(1);
        }
        return s;
    }

    /**
     * 用 ImageSpan（drawable）+ SpaceSpan（间距）+ 实际文本拼装一条 Spannable。
     * <p>
     * 拼装结构：{@code "\u200b" span(drawable) + "\u200b" span(space) + text}，
     * 用 ZWSP（U+200B）作为承载 span 的不可见占位字符。
     */
    public void applyTextWithDrawable(TextView view, String newText) {
        // Without a loaded icon the text is set plainly, so callers can use this method whether or
        // not drawableLeft is set.
        Drawable icon = (Drawable) view.getTag(R.id.tapad_dirichlet_drawable_left_tag);
        if (icon == null) {
            view.setText(newText);
            return;
        }
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        // 位置 0：ImageSpan（图标）
        sb.append("\u200b"); // U+200B ZERO WIDTH SPACE
        sb.setSpan(new CenteredImageSpan(icon), 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 位置 1：SpaceSpan（间距占位）
        Float paddingTag = (Float) view.getTag(R.id.tapad_dirichlet_drawable_left_padding_tag);
        // The gap defaults to 4 dp when no drawableLeftPadding tag is set.
        int spacePx = paddingTag != null ? dp2px(paddingTag, mDensity) : dp2px(4f, mDensity);
        sb.append("\u200b");
        sb.setSpan(new SpaceSpan(spacePx), 1, 2, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 位置 2：实际文本
        sb.append(newText);
        view.setText(sb);
    }

    // ===== ImageSpan 居中变种 + 占位间距 Span =====

    /** ImageSpan 默认底部对齐，这里改为垂直居中。 */
    public static class CenteredImageSpan extends android.text.style.ImageSpan {
        public CenteredImageSpan(Drawable drawable) {
            // The argument 0 is ImageSpan's bottom alignment, but draw is overridden below, so
            // placement comes from that method instead.
            super(drawable, 0);
        }

        @Override
        public void draw(android.graphics.Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, android.graphics.Paint paint) {
            Drawable b = getDrawable();
            int drawableHeight = b.getBounds().bottom;
            // This centres the icon in the line box. For example, with top 0, bottom 60 and a 40
            // px tall drawable, transY = 60 - 40 - (60 - 0 - 40) / 2 = 10, so the icon spans 10 to
            // 50.
            int transY = bottom - drawableHeight - (bottom - top - b.getBounds().height()) / 2;
            canvas.save();
            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }

        @Override
        public int getSize(android.graphics.Paint paint, CharSequence text, int start, int end,
                           android.graphics.Paint.FontMetricsInt fm) {
            // Width is the drawable's right bound, which loadDrawableLeft sets to the icon's pixel
            // size. Font metrics are left unchanged, so the icon does not enlarge the line height.
            return getDrawable().getBounds().right;
        }
    }

    /** 占位间距 Span：拼在 ZWSP 占位字符右侧，宽度由 {@link #mWidth} 固定。 */
    public static class SpaceSpan extends android.text.style.ReplacementSpan {
        private final int mWidth;

        public SpaceSpan(int width) {
            this.mWidth = width;
        }

        @Override
        public int getSize(android.graphics.Paint paint, CharSequence text, int start, int end,
                           android.graphics.Paint.FontMetricsInt fm) {
            // Advances the layout by the fixed pixel width without modifying font metrics.
            return mWidth;
        }

        @Override
        public void draw(android.graphics.Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, android.graphics.Paint paint) {
            // 不绘制任何内容，仅占位
        }
    }
}
