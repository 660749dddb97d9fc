/*
 * Maintains one surface's view tree by numeric handle. nodes maps handles to views and their
 * types, keys maps JSON keys back to handles, and managers creates and styles container, text,
 * video and canvas views; image, web creative and web page views are built here. The core calls
 * createViewForHandle, then addChild, setLayout and the setters. Overlays, popups and video views
 * are moved between parents, always detaching first. Role-tagged views feed the provider slot
 * registries, which slotsChanged informs when attachment or visibility changes. destroyView,
 * destroy and release tear views down, and after destroy every handle lookup returns nothing.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.BundleUri;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ViewRenderer;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;
import com.tapsdk.tapad.internal.runtime.view.BaseViewManager;
import com.tapsdk.tapad.internal.runtime.view.BaseViewProps;
import com.tapsdk.tapad.internal.runtime.view.CanvasViewManager;
import com.tapsdk.tapad.internal.runtime.view.ContainerViewManager;
import com.tapsdk.tapad.internal.runtime.view.TextViewManager;
import com.tapsdk.tapad.internal.runtime.view.VideoContainerViewManager;
import com.tapsdk.tapad.internal.runtime.web.DirichletCreativeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Builds the view tree the core describes for one surface inside the host's root FrameLayout.
 * Nodes are positioned absolutely in their parent (dp). Node types: 0 container, 1 text, 2 image,
 * 3 video, 4 web creative, 5 web page, 6 canvas. The node JSON holds the type's props plus
 * "key" (a name getViewByID and findViewByDebugKey resolve), "name", and for provider surfaces
 * "role": "media", "action" (with "action_role" click or direct_download and an optional
 * "action_callback" code) or "attribution". The root itself is handle 0, key "root".
 */
public final class DefaultViewRenderer implements ViewRenderer {
    public static final int TYPE_CONTAINER = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_WEB_CREATIVE = 4;
    public static final int TYPE_WEB_PAGE = 5;
    public static final int TYPE_CANVAS = 6;
    public static final int ROOT_ID = 0;
    /** Overlay capabilities: a tap outside the content dismisses it; the overlay blocks touches below. */
    public static final int OVERLAY_DISMISS_ON_OUTSIDE = 1;
    public static final int OVERLAY_MODAL = 2;
    /**
     * Reason reported when an outside tap closes an overlay; overlayDestroy dismisses with reason
     * 0.
     */
    static final int DISMISS_REASON_OUTSIDE = 1;

    /**
     * Per-handle record. type picks the manager in setStyle, and key lets release drop the key
     * mapping only while it still points at this handle.
     */
    private static final class Node {
        final int type;
        final View view;
        String key;

        Node(int type, View view) {
            this.type = type;
            this.view = view;
        }
    }

    private static final class Overlay {
        final FrameLayout layer;
        final int capabilities;
        /**
         * Handle of the content view; it stays -1 until an overlayUpdate supplies "view".
         */
        int contentId = -1;

        Overlay(FrameLayout layer, int capabilities) {
            this.layer = layer;
            this.capabilities = capabilities;
        }
    }

    /**
     * A video view placed into a container, plus the callback run when destroyView or destroy
     * tears it down.
     */
    private static final class VideoMount {
        final View videoView;
        final Runnable onViewDestroyed;

        VideoMount(View videoView, Runnable onViewDestroyed) {
            this.videoView = videoView;
            this.onViewDestroyed = onViewDestroyed;
        }
    }

    private final Context context;
    private final FrameLayout root;
    private final DirichletRuntime runtime;
    private final int instanceId;
    private final int surfaceId;
    private final float density;
    /**
     * Starts at 1 because handle 0 is the root, so allocated handles never collide with it.
     */
    private final AtomicInteger nextHandle = new AtomicInteger(ROOT_ID + 1);
    private final SparseArray<Node> nodes = new SparseArray<>();
    private final Map<String, Integer> keys = new HashMap<>();
    /**
     * Indexed by node type; types without an entry (image, web creative, web page) are created and
     * styled inline.
     */
    private final SparseArray<BaseViewManager<?, ?>> managers = new SparseArray<>();
    private final SparseArray<Overlay> overlays = new SparseArray<>();
    private final SparseArray<VideoMount> videos = new SparseArray<>();
    /**
     * Media and action registries both receive visibility changes through slotsChanged.
     */
    private final ProviderActionSlots mediaSlots = new ProviderActionSlots();
    private final ProviderActionSlots actionSlots = new ProviderActionSlots();
    private final ProviderAttributionSlots attributionSlots = new ProviderAttributionSlots();
    /**
     * Once set, getView returns null for every handle, so the handle-based methods become no-ops.
     */
    private boolean destroyed;

    /** An inline surface's renderer; its web creatives carry no instance or surface. */
    public DefaultViewRenderer(Context context, FrameLayout root) {
        // With instance -1, an overlay's outside tap is never reported to the runtime, because
        // that report requires instanceId >= 0.
        this(context, root, DirichletRuntime.getInstance(), -1, -1);
    }

    public DefaultViewRenderer(Activity activity, FrameLayout root, DirichletRuntime runtime, int instanceId, int surfaceId) {
        this((Context) activity, root, runtime, instanceId, surfaceId);
    }

    private DefaultViewRenderer(Context context, FrameLayout root, DirichletRuntime runtime, int instanceId, int surfaceId) {
        this.context = context;
        this.root = root;
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        // Cached once; px and the dp values returned by queryViewAll and measureText all use it.
        density = context.getResources().getDisplayMetrics().density;
        // The host root is registered as handle 0, so addChild can target it like any other
        // container.
        nodes.put(ROOT_ID, new Node(TYPE_CONTAINER, root));
        keys.put("root", ROOT_ID);
        managers.put(TYPE_CONTAINER, new ContainerViewManager(context));
        managers.put(TYPE_TEXT, new TextViewManager(context));
        managers.put(TYPE_VIDEO, new VideoContainerViewManager(context));
        managers.put(TYPE_CANVAS, new CanvasViewManager());
    }

    @Override
    public View getView(int viewId) {
        Node node = destroyed ? null : nodes.get(viewId);
        return node == null ? null : node.view;
    }

    @Override
    public int getViewByID(String key) {
        // An unknown key, a null key and a destroyed renderer all give -1, which getView then maps
        // to null.
        Integer id = destroyed || key == null ? null : keys.get(key);
        return id == null ? -1 : id;
    }

    @Override
    public int allocateHandle() {
        // Atomic, so handles can be allocated from any thread; each call returns a fresh number.
        return nextHandle.getAndIncrement();
    }

    public View findViewByDebugKey(String key) {
        return getView(getViewByID(key));
    }

    public ProviderActionSlots getProviderMediaSlots() {
        return mediaSlots;
    }

    public ProviderActionSlots getProviderActionSlots() {
        return actionSlots;
    }

    public ProviderAttributionSlots getProviderAttributionSlots() {
        return attributionSlots;
    }

    public boolean hasActiveWindowFocus() {
        return !destroyed && root.hasWindowFocus();
    }

    @Override
    public void createViewForHandle(int viewId, int viewType, String json) {
        // Creation is first-wins: handle 0 and handles already in use are ignored, and the
        // existing view keeps its props.
        if (destroyed || viewId == ROOT_ID || nodes.get(viewId) != null) {
            return;
        }
        // Malformed JSON becomes an empty object, so the view is still created with default props.
        JSONObject spec = parse(json);
        BaseViewManager<?, ?> manager = managers.get(viewType);
        View view;
        int type = viewType;
        if (manager != null) {
            view = create(manager, spec);
        } else if (viewType == TYPE_IMAGE) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view = image;
        } else if (viewType == TYPE_WEB_CREATIVE) {
            view = new DirichletCreativeView(context, runtime, instanceId, surfaceId);
        } else if (viewType == TYPE_WEB_PAGE) {
            view = createWebPage();
        } else {
            // Unknown types fall back to a container node, and the node records TYPE_CONTAINER so
            // setStyle later uses the container manager.
            type = TYPE_CONTAINER;
            manager = managers.get(TYPE_CONTAINER);
            view = create(manager, spec);
        }
        // Views built inline have no manager, so only the shared base props from the spec are
        // applied.
        if (manager == null) {
            BaseViewManager.applyBaseProps(view, BaseViewManager.parseProps(BaseViewProps.class, spec), density);
        }
        Node node = new Node(type, view);
        String key = spec.optString("key", "");
        // A repeated key moves to the newest handle; release then leaves that mapping alone when
        // the older handle goes.
        if (!key.isEmpty()) {
            node.key = key;
            keys.put(key, viewId);
        }
        nodes.put(viewId, node);
        // Roles are registered at creation, before the view has a parent; slot visibility is
        // refreshed later by addChild and the show and hide paths.
        assignRole(view, spec);
    }

    private void assignRole(View view, JSONObject spec) {
        String role = spec.optString("role", "");
        if ("media".equals(role)) {
            mediaSlots.register(view);
        } else if ("action".equals(role)) {
            // The tags carry the action role (click by default) and, only when the spec has one,
            // the callback code, for code that reads the action slots.
            view.setTag(R.id.tapad_dirichlet_provider_action_role_tag, spec.optString("action_role", "click"));
            if (spec.has("action_callback")) {
                view.setTag(R.id.tapad_dirichlet_provider_action_callback_tag, spec.optInt("action_callback", -1));
            }
            actionSlots.register(view);
        } else if ("attribution".equals(role) && view instanceof ViewGroup) {
            attributionSlots.add((ViewGroup) view);
        }
    }

    @SuppressWarnings("unchecked")
    private <V extends View, P extends BaseViewProps> View create(BaseViewManager<V, P> manager, JSONObject spec) {
        // The spec's "name" overrides the manager's default name for the new view.
        V view = manager.createView(context, spec.optString("name", manager.getName()));
        manager.updateProps(view, BaseViewManager.parseProps(manager.getPropsClass(), spec));
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebPage() {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void addChild(int parentId, int childId) {
        View parent = getView(parentId);
        View child = getView(childId);
        // Only FrameLayout parents are accepted; the root cannot be moved, and a view cannot be
        // added to itself.
        if (!(parent instanceof FrameLayout) || child == null || child == root || parent == child) {
            return;
        }
        // A view has one parent, so it first leaves its current one; re-adding to the same parent
        // moves it to the end of the child order, on top.
        detach(child);
        // Params from an earlier setLayout are kept; a view with none, or with non-FrameLayout
        // params, fills the parent.
        ViewGroup.LayoutParams params = child.getLayoutParams();
        ((FrameLayout) parent).addView(child, params instanceof FrameLayout.LayoutParams ? params
                : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        slotsChanged(child);
    }

    @Override
    public void destroyView(int viewId) {
        Node node = destroyed || viewId == ROOT_ID ? null : nodes.get(viewId);
        if (node == null) {
            return;
        }
        // Gathers every non-root handle whose view lies inside the destroyed view, the view itself
        // included, so each can be released.
        List<Integer> subtree = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.keyAt(i) != ROOT_ID && ProviderActionSlots.isDescendantOrSame(nodes.valueAt(i).view, node.view)) {
                subtree.add(nodes.keyAt(i));
            }
        }
        // Videos mounted under the subtree are removed and notified through onViewDestroyed;
        // iterating backwards keeps indices valid across removeAt.
        for (int i = videos.size() - 1; i >= 0; i--) {
            VideoMount mount = videos.valueAt(i);
            if (ProviderActionSlots.isDescendantOrSame(mount.videoView, node.view)) {
                videos.removeAt(i);
                mount.onViewDestroyed.run();
            }
        }
        // Only the subtree's top view leaves its parent; its children stay inside it while each
        // handle is released.
        detach(node.view);
        for (Integer id : subtree) {
            release(id);
        }
    }

    @Override
    public void hideView(int viewId) {
        setVisibility(viewId, View.GONE);
    }

    @Override
    public void showView(int viewId) {
        setVisibility(viewId, View.VISIBLE);
    }

    private void setVisibility(int viewId, int visibility) {
        View view = getView(viewId);
        // Unchanged visibility is skipped, so the slot registries hear only about real changes.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            slotsChanged(view);
        }
    }

    /** Absolute position in the parent; a negative width or height fills the parent. */
    @Override
    public void setLayout(int viewId, float x, float y, float width, float height) {
        View view = getView(viewId);
        if (view == null || view == root) {
            return;
        }
        // At density 2, setLayout(id, 10, 20, 100, -1) gives a view 200 px wide with full parent
        // height, 20 px from the left and 40 px from the top.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width < 0 ? FrameLayout.LayoutParams.MATCH_PARENT : px(width),
                height < 0 ? FrameLayout.LayoutParams.MATCH_PARENT : px(height),
                Gravity.TOP | Gravity.LEFT);
        params.leftMargin = px(x);
        params.topMargin = px(y);
        view.setLayoutParams(params);
    }

    /** Bad values are dropped, as the view managers drop theirs. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setStyle(int viewId, String key, String value) {
        // Reads nodes directly rather than through getView because the node's type is needed to
        // pick a manager.
        Node node = destroyed ? null : nodes.get(viewId);
        if (node == null || key == null || value == null) {
            return;
        }
        try {
            BaseViewManager manager = managers.get(node.type);
            // With a manager, the style goes to it. Otherwise images take scaleType (contain gives
            // FIT_CENTER, fill gives FIT_XY, anything else CENTER_CROP, the creation default). Web
            // creatives take muted, true for "true" or "1". Every other key goes to the base
            // style.
            if (manager != null) {
                manager.setStyle(node.view, key, value);
            } else if (node.view instanceof ImageView && "scaleType".equals(key)) {
                ((ImageView) node.view).setScaleType("contain".equals(value) ? ImageView.ScaleType.FIT_CENTER
                        : "fill".equals(value) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
            } else if (node.view instanceof DirichletCreativeView && "muted".equals(key)) {
                ((DirichletCreativeView) node.view).setWebMediaMuted("true".equals(value) || "1".equals(value));
            } else {
                BaseViewManager.applyBaseStyle(node.view, key, value, density);
            }
        } catch (RuntimeException ignored) {
        }
        // A style can change visibility too, so the slot registries are refreshed as hideView and
        // showView do, even if the setter threw.
        if ("visibility".equals(key)) {
            slotsChanged(node.view);
        }
    }

    /** Text for a text node, the package config for a web creative, the URL for a web page. */
    @Override
    public void setText(int viewId, String text) {
        Node node = destroyed ? null : nodes.get(viewId);
        if (node == null) {
            return;
        }
        // A null text clears a text node. A web page loads only http or https URLs and ignores
        // other strings.
        if (node.view instanceof TextView) {
            ((TextViewManager) managers.get(TYPE_TEXT)).applyTextWithDrawable((TextView) node.view, text == null ? "" : text);
        } else if (node.view instanceof DirichletCreativeView) {
            ((DirichletCreativeView) node.view).setPackageConfig(text);
        } else if (node.view instanceof WebView && text != null
                && (text.startsWith("https://") || text.startsWith("http://"))) {
            ((WebView) node.view).loadUrl(text);
        }
    }

    /** "asset://path" reads the image from the core bundle; an empty URL clears the image. */
    @Override
    public void setImage(int viewId, String url) {
        View view = getView(viewId);
        if (!(view instanceof ImageView)) {
            return;
        }
        ImageView image = (ImageView) view;
        if (url == null || url.isEmpty()) {
            MechanicalImageLoader.clear(image);
            image.setImageDrawable(null);
        } else if (url.startsWith("asset://")) {
            String path = url.substring("asset://".length());
            byte[] bytes = runtime.readBundleAsset("core", path);
            if (bytes != null) {
                MechanicalImageLoader.load(image, BundleUri.join("bundle:core:", path), bytes, MechanicalImageLoader.Options.defaults());
            }
        } else {
            MechanicalImageLoader.load(image, url, MechanicalImageLoader.Options.defaults());
        }
    }

    @Override
    public void setOnClick(int viewId, Runnable onClick) {
        View view = getView(viewId);
        if (view == null) {
            return;
        }
        // Removing the listener also clears clickable, which setOnTouch may have set.
        if (onClick == null) {
            view.setOnClickListener(null);
            view.setClickable(false);
        } else {
            view.setOnClickListener(v -> onClick.run());
        }
    }

    /** pointerMask selects the actions reported, bit (1 << MotionEvent action); 0 reports all. */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouch(int viewId, TouchCallback callback, int pointerMask) {
        View view = getView(viewId);
        if (view == null) {
            return;
        }
        if (callback == null) {
            view.setOnTouchListener(null);
            return;
        }
        // Clickable so the view receives the whole gesture; the listener does not consume it.
        view.setClickable(true);
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            // Example: pointerMask 1 reports only ACTION_DOWN (action 0), and mask 3 reports DOWN
            // and UP (actions 0 and 1).
            if (pointerMask == 0 || (pointerMask & (1 << action)) != 0) {
                // Tilt is converted from radians to whole degrees; raw screen coordinates are
                // truncated to ints.
                callback.onTouch(action, event.getX(), event.getY(), v.getWidth(), v.getHeight(),
                        (int) Math.toDegrees(event.getAxisValue(MotionEvent.AXIS_TILT)),
                        (int) event.getRawX(), (int) event.getRawY(), event.getEventTime());
            }
            return false;
        });
    }

    @Override
    public void queryViewAll(int viewId, float[] out) {
        View view = getView(viewId);
        // Needs at least seven slots. Results are in dp: left, top, width and height relative to
        // the parent, 1 if shown or else 0, then the position in the window.
        if (view == null || out == null || out.length < 7) {
            return;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        out[0] = view.getLeft() / density;
        out[1] = view.getTop() / density;
        out[2] = view.getWidth() / density;
        out[3] = view.getHeight() / density;
        out[4] = view.isShown() ? 1f : 0f;
        out[5] = location[0] / density;
        out[6] = location[1] / density;
    }

    /** Safe off the main thread: it touches no view. */
    @Override
    public float[] measureText(String text, float fontSize, float maxWidth, boolean bold) {
        if (text == null || text.isEmpty()) {
            return new float[]{0f, 0f};
        }
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        // Font size uses scaledDensity so it follows the user's font scale, while the returned
        // sizes are divided by plain density.
        paint.setTextSize(fontSize * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // A positive maxWidth wraps at that width; otherwise the single-line width is used so the
        // text does not wrap. Math.max keeps the width at least 1 px.
        int width = maxWidth > 0 ? px(maxWidth) : (int) Math.ceil(paint.measureText(text));
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build();
        // The widest laid-out line is reported, not the wrap width, so short text in a wide box
        // measures narrow.
        float widest = 0f;
        for (int line = 0; line < layout.getLineCount(); line++) {
            widest = Math.max(widest, layout.getLineWidth(line));
        }
        return new float[]{widest / density, layout.getHeight() / density};
    }

    /** Overlay JSON: "view" (the content's handle) and "dim" (the color behind it). */
    @Override
    public void overlayCreate(int overlayId, String json, int capabilities) {
        if (destroyed) {
            return;
        }
        // Creating an id that already exists first destroys the old overlay and detaches its
        // layer.
        overlayDestroy(overlayId);
        FrameLayout layer = new FrameLayout(context);
        Overlay overlay = new Overlay(layer, capabilities);
        // Outside taps land on the layer itself; overlayShow makes the content clickable under the
        // dismiss capability, so taps on the content do not reach this listener.
        layer.setOnClickListener(v -> {
            if ((overlay.capabilities & OVERLAY_DISMISS_ON_OUTSIDE) != 0) {
                overlayDismiss(overlayId, DISMISS_REASON_OUTSIDE);
                // The overlay is dismissed locally first; the runtime is told only when the
                // renderer belongs to an instance.
                if (instanceId >= 0) {
                    runtime.triggerOverlayDismiss(instanceId, overlayId, DISMISS_REASON_OUTSIDE);
                }
            }
        });
        // A non-clickable layer lets touches fall through to views below, while either capability
        // makes it clickable and so blocks them.
        layer.setClickable((capabilities & (OVERLAY_MODAL | OVERLAY_DISMISS_ON_OUTSIDE)) != 0);
        overlays.put(overlayId, overlay);
        // The initial JSON goes through overlayUpdate, so content and dim follow the same rules as
        // later updates.
        overlayUpdate(overlayId, json);
    }

    @Override
    public void overlayShow(int overlayId, int x, int y) {
        Overlay overlay = destroyed ? null : overlays.get(overlayId);
        if (overlay == null) {
            return;
        }
        // Content is optional: an overlay with no known content handle still shows its dimmed
        // layer.
        View content = getView(overlay.contentId);
        if (content != null && content != root) {
            detach(content);
            ViewGroup.LayoutParams current = content.getLayoutParams();
            // Keeps the content's own width and height (wrap when it has none) but replaces its
            // margins and gravity with the given position in dp.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    current == null ? FrameLayout.LayoutParams.WRAP_CONTENT : current.width,
                    current == null ? FrameLayout.LayoutParams.WRAP_CONTENT : current.height,
                    Gravity.TOP | Gravity.LEFT);
            params.leftMargin = px(x);
            params.topMargin = px(y);
            overlay.layer.addView(content, params);
            if ((overlay.capabilities & OVERLAY_DISMISS_ON_OUTSIDE) != 0) {
                content.setClickable(true);
            }
            slotsChanged(content);
        }
        // The layer joins the root only once and is then raised, so showing again repositions the
        // content and restores stacking without adding a duplicate layer.
        if (overlay.layer.getParent() == null) {
            root.addView(overlay.layer, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        overlay.layer.bringToFront();
    }

    @Override
    public void overlayUpdate(int overlayId, String json) {
        Overlay overlay = destroyed ? null : overlays.get(overlayId);
        if (overlay == null) {
            return;
        }
        JSONObject config = parse(json);
        if (config.has("view")) {
            // The has() checks let an update change only the content, or only the dim color.
            overlay.contentId = config.optInt("view", -1);
        }
        if (config.has("dim")) {
            overlay.layer.setBackgroundColor(BaseViewManager.parseColor(config.optString("dim")));
        }
    }

    @Override
    public void overlayDismiss(int overlayId, int reason) {
        // Dismissing only removes the layer from its parent; the overlay and its content id
        // remain, so overlayShow can bring it back.
        Overlay overlay = overlays.get(overlayId);
        if (overlay != null) {
            detach(overlay.layer);
        }
    }

    @Override
    public void overlayDestroy(int overlayId) {
        overlayDismiss(overlayId, 0);
        overlays.remove(overlayId);
    }

    @Override
    public void overlayDestroyAll() {
        // Always destroys index 0, because each overlayDestroy removes one entry and shrinks the
        // array.
        while (overlays.size() > 0) {
            overlayDestroy(overlays.keyAt(0));
        }
    }

    /** Moves the view to the top of the root at the given place and size (dp). */
    @Override
    public void popupShow(int viewId, int x, int y, int width, int height) {
        View view = getView(viewId);
        if (view == null || view == root) {
            return;
        }
        detach(view);
        // At density 3, popupShow(id, 10, 10, 100, 50) places a 300 by 150 px view at 30, 30 px in
        // the root.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(width), px(height), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = px(x);
        params.topMargin = px(y);
        root.addView(view, params);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        slotsChanged(view);
    }

    @Override
    public void popupDismiss(int viewId) {
        View view = getView(viewId);
        // Only a popup still directly under the root is removed; a view moved elsewhere since
        // popupShow stays where it is.
        if (view != null && view.getParent() == root) {
            root.removeView(view);
            slotsChanged(view);
        }
    }

    @Override
    public boolean attachVideoView(int viewId, int handle, View videoView, FrameLayout.LayoutParams params,
                                   View.OnTouchListener touchListener, View.OnClickListener clickListener,
                                   boolean delegateClick, Runnable onViewDestroyed) {
        View container = getView(viewId);
        if (!(container instanceof ViewGroup) || videoView == null) {
            return false;
        }
        // A handle holds one mount: a previous view under the same handle is detached without
        // running its destroy callback.
        detachVideoView(handle);
        // The view leaves any earlier parent and is then inserted at index 0, behind the
        // container's other children.
        detach(videoView);
        ((ViewGroup) container).addView(videoView, 0, params);
        videoView.setOnTouchListener(touchListener);
        // The click listener is set only when delegated; otherwise the video view keeps whatever
        // listener it already had.
        if (delegateClick) {
            videoView.setOnClickListener(clickListener);
        }
        videos.put(handle, new VideoMount(videoView, onViewDestroyed));
        return true;
    }

    @Override
    public void detachVideoView(int handle) {
        // Detaching does not run onViewDestroyed; only destroyView and destroy do.
        VideoMount mount = videos.get(handle);
        if (mount != null) {
            videos.remove(handle);
            detach(mount.videoView);
        }
    }

    public void pauseWebCreatives() {
        forEachWebView(true);
    }

    public void resumeWebCreatives() {
        forEachWebView(false);
    }

    private void forEachWebView(boolean pause) {
        // Covers every live node, attached or not. Creative views are tested first, so they
        // receive their own host callbacks even if they are also WebViews.
        for (int i = 0; i < nodes.size(); i++) {
            View view = nodes.valueAt(i).view;
            if (view instanceof DirichletCreativeView) {
                if (pause) {
                    ((DirichletCreativeView) view).onHostPause();
                } else {
                    ((DirichletCreativeView) view).onHostResume();
                }
            } else if (view instanceof WebView) {
                if (pause) {
                    ((WebView) view).onPause();
                } else {
                    ((WebView) view).onResume();
                }
            }
        }
    }

    /** Idempotent: every view this renderer made leaves the root and is released. */
    public void destroy() {
        if (destroyed) {
            return;
        }
        // Overlays go first so their layers leave the root before nodes are released.
        overlayDestroyAll();
        // Videos are detached and notified before their containers are released.
        for (int i = videos.size() - 1; i >= 0; i--) {
            VideoMount mount = videos.valueAt(i);
            videos.removeAt(i);
            detach(mount.videoView);
            mount.onViewDestroyed.run();
        }
        for (int i = nodes.size() - 1; i >= 0; i--) {
            int id = nodes.keyAt(i);
            if (id != ROOT_ID) {
                View view = nodes.valueAt(i).view;
                // Only top-level children are removed from the root; nested views leave with their
                // ancestors.
                if (view.getParent() == root) {
                    root.removeView(view);
                }
                release(id);
            }
        }
        // The root node is never passed to release, so clearing the maps and slot registries here
        // drops its entries too.
        destroyed = true;
        mediaSlots.clear();
        actionSlots.clear();
        attributionSlots.clear();
        nodes.clear();
        keys.clear();
    }

    private void release(int viewId) {
        Node node = nodes.get(viewId);
        if (node == null) {
            return;
        }
        nodes.remove(viewId);
        // The key is dropped only if it still maps to this handle; if key "cta" moved from handle
        // 5 to 9, releasing 5 leaves it pointing at 9.
        if (node.key != null && keys.get(node.key) != null && keys.get(node.key) == viewId) {
            keys.remove(node.key);
        }
        mediaSlots.unregister(node.view);
        actionSlots.unregister(node.view);
        if (node.view instanceof ViewGroup) {
            attributionSlots.remove((ViewGroup) node.view);
        }
        // Each heavy view type frees its resources: image loads are cleared, and creative and web
        // views are destroyed.
        if (node.view instanceof ImageView) {
            MechanicalImageLoader.clear((ImageView) node.view);
        } else if (node.view instanceof DirichletCreativeView) {
            ((DirichletCreativeView) node.view).destroy();
        } else if (node.view instanceof WebView) {
            ((WebView) node.view).destroy();
        }
    }

    /**
     * Only the media and action slots track visibility; attribution slots get no such calls.
     */
    private void slotsChanged(View view) {
        mediaSlots.onVisibilityChanged(view);
        actionSlots.onVisibilityChanged(view);
    }

    /**
     * Does nothing for a view without a parent or whose parent is not a ViewGroup.
     */
    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    private int px(float dp) {
        // Rounds to the nearest pixel; 10.3 dp at density 2.75 is 28.325 px, which becomes 28.
        return Math.round(dp * density);
    }

    private static JSONObject parse(String json) {
        try {
            // Null, empty and malformed JSON all give an empty object, so callers read defaults
            // instead of handling errors.
            return json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
