/*
 * The base for per-node-type managers that turn the core's view tree into Android views. A
 * subclass names its node type, creates the view, and applies styles either one property at a time
 * or as a parsed props object. parseProps fills a props instance reflectively from the node JSON.
 * applyBaseProps and applyBaseStyle then handle the properties common to all views, converting dp
 * to pixels with the density passed in. Background styles all work on one GradientDrawable
 * subclass installed on the view, so color, radius, border width and border color can arrive in
 * separate calls without overwriting one another.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Maps one node type of the core's view tree to an Android view: creates it, applies single styles
 * and bulk props. The static helpers handle the styles every view shares, in dp.
 */
public abstract class BaseViewManager<V extends View, P extends BaseViewProps> {

    public abstract String getName();

    public abstract int getViewType();

    /**
     * This is the type parseProps instantiates through newInstance, so it needs an accessible
     * no-argument constructor.
     */
    public abstract Class<P> getPropsClass();

    public abstract V createView(Context context, String nodeName);

    public abstract void setStyle(V view, String property, String value);

    public abstract void updateProps(V view, P props);

    /** Props of the given type from the node JSON; keys match a field's name or its snake_case form. */
    public static <T extends BaseViewProps> T parseProps(Class<T> type, JSONObject json) {
        try {
            // Any reflection failure, including a missing or inaccessible constructor, is rethrown
            // below as IllegalStateException.
            T props = type.newInstance();
            if (json == null) {
                return props;
            }
            // getFields lists only public fields, inherited ones included, so the BaseViewProps
            // fields are filled along with the subclass's own.
            for (Field field : type.getFields()) {
                // The exact field name wins; otherwise the snake_case key is read, e.g. field
                // borderRadius reads "borderRadius" if present, else "border_radius".
                String key = json.has(field.getName()) ? field.getName() : snakeCase(field.getName());
                Object value = json.opt(key);
                // Absent keys and explicit JSON null both leave the field at its initial value.
                if (value == null || value == JSONObject.NULL) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                // String fields take any JSON value through String.valueOf, so 12 becomes "12".
                // Other fields are set only when the JSON type matches, e.g. the string "8" for a
                // Float field is skipped, and an Integer field given 3.9 gets 3 through intValue.
                // Fields of primitive type match no branch and stay unset.
                if (fieldType == String.class) {
                    field.set(props, String.valueOf(value));
                } else if (fieldType == Float.class && value instanceof Number) {
                    field.set(props, ((Number) value).floatValue());
                } else if (fieldType == Integer.class && value instanceof Number) {
                    field.set(props, ((Number) value).intValue());
                } else if (fieldType == Boolean.class && value instanceof Boolean) {
                    field.set(props, value);
                }
            }
            return props;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String snakeCase(String name) {
        // An underscore goes only between a lowercase letter and an uppercase one, then everything
        // is lowercased, e.g. backgroundColor becomes background_color.
        return name.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US);
    }

    /**
     * Applies a style every view takes: backgroundColor, borderRadius, borderWidth, borderColor
     * (dp and colors), opacity, visibility (visible/hidden/gone), padding, elevation, rotation.
     * False for any other property. A bad value throws, like the type-specific styles.
     */
    public static boolean applyBaseStyle(View view, String property, String value, float density) {
        switch (property) {
            case "backgroundColor":
                background(view).setColor(parseColor(value));
                return true;
            case "borderRadius":
                // Radius is in dp, e.g. 8 at density 2.75 gives 22 px; clipping to the outline
                // makes the view's drawing follow the rounded corners.
                background(view).setCornerRadius(dp2px(Float.parseFloat(value), density));
                view.setClipToOutline(true);
                return true;
            case "borderWidth": {
                Background background = background(view);
                background.strokeWidth = dp2px(Float.parseFloat(value), density);
                // Width and color are stored on the drawable because setStroke takes both at once,
                // so setting one reapplies the other's last value; they start at width 0 and
                // transparent.
                background.setStroke(background.strokeWidth, background.strokeColor);
                return true;
            }
            case "borderColor": {
                Background background = background(view);
                background.strokeColor = parseColor(value);
                background.setStroke(background.strokeWidth, background.strokeColor);
                return true;
            }
            case "opacity":
                // Opacity is a plain alpha from 0 to 1, not a dp value.
                view.setAlpha(Float.parseFloat(value));
                return true;
            case "visibility":
                // Any value other than "gone" or "hidden", including an unknown word, makes the
                // view visible.
                view.setVisibility("gone".equals(value) ? View.GONE
                        : "hidden".equals(value) ? View.INVISIBLE : View.VISIBLE);
                return true;
            case "padding": {
                int padding = dp2px(Float.parseFloat(value), density);
                view.setPadding(padding, padding, padding, padding);
                return true;
            }
            // Elevation and rotation have no BaseViewProps field, so they arrive only through
            // single style calls.
            case "elevation":
                view.setElevation(dp2px(Float.parseFloat(value), density));
                return true;
            case "rotation":
                // Rotation is in degrees, not dp.
                view.setRotation(Float.parseFloat(value));
                return true;
            default:
                return false;
        }
    }

    public static void applyBaseProps(View view, BaseViewProps props, float density) {
        if (props == null) {
            return;
        }
        // Each set prop goes through the same string path as a single style, so a Float 8.0
        // becomes "8.0" and is parsed back.
        applyIfSet(view, "backgroundColor", props.backgroundColor, density);
        applyIfSet(view, "borderRadius", props.borderRadius, density);
        applyIfSet(view, "borderWidth", props.borderWidth, density);
        applyIfSet(view, "borderColor", props.borderColor, density);
        applyIfSet(view, "opacity", props.opacity, density);
        applyIfSet(view, "visibility", props.visibility, density);
        applyIfSet(view, "padding", props.padding, density);
    }

    private static void applyIfSet(View view, String property, Object value, float density) {
        if (value != null) {
            // The boolean result is ignored; every property name applyBaseProps passes is handled
            // by applyBaseStyle.
            applyBaseStyle(view, property, String.valueOf(value), density);
        }
    }

    /** Rounded to the nearest pixel. */
    public static int dp2px(float dp, float density) {
        // For example, 1.5 dp at density 3 gives 4.5, which rounds to 5.
        return Math.round(dp * density);
    }

    /**
     * "#RGB", "#RRGGBB", "#AARRGGBB", "rgba(r,g,b,a)" (a from 0 to 1), "transparent" or a color
     * name; anything else is transparent.
     */
    public static int parseColor(String value) {
        if (value == null) {
            return Color.TRANSPARENT;
        }
        String color = value.trim();
        try {
            // r, g and b must be integers, and alpha is scaled to 0–255, e.g. rgba(255,0,0,0.5)
            // gives alpha round(127.5) = 128; fewer than four parts throws and ends in the catch.
            if (color.startsWith("rgba(") && color.endsWith(")")) {
                String[] parts = color.substring(5, color.length() - 1).split(",");
                return Color.argb(Math.round(Float.parseFloat(parts[3].trim()) * 255),
                        Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            // Expands #RGB by doubling each digit, e.g. #f80 becomes #ff8800, a form that
            // Color.parseColor accepts.
            if (color.length() == 4 && color.startsWith("#")) {
                color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2)
                        + color.charAt(3) + color.charAt(3);
            }
            // Names Color.parseColor does not know, "transparent" among them, throw here and come
            // back as Color.TRANSPARENT through the catch.
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.TRANSPARENT;
        }
    }

    /** A shape background that remembers its border, so width and color can arrive apart. */
    private static final class Background extends GradientDrawable {
        /**
         * With width 0 and a transparent color, a new background shows no border until one is
         * styled.
         */
        int strokeWidth;
        int strokeColor = Color.TRANSPARENT;
    }

    /** The view's shape background, created once (keeping a plain color) and shared by all styles. */
    private static Background background(View view) {
        // Reusing the existing Background lets successive styles accumulate on one drawable.
        Drawable current = view.getBackground();
        if (current instanceof Background) {
            return (Background) current;
        }
        Background drawable = new Background();
        // A plain ColorDrawable's color carries over; any other previous drawable is replaced, and
        // its content is not kept.
        drawable.setColor(current instanceof ColorDrawable ? ((ColorDrawable) current).getColor() : Color.TRANSPARENT);
        view.setBackground(drawable);
        return drawable;
    }
}
