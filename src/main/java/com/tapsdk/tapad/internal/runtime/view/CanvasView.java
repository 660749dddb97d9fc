/*
 * Records drawing commands as closures and replays them all, in order, on every draw inside one
 * offscreen layer, so CLEAR-mode commands erase only this view's own pixels. Arc angles are
 * FloatValues resolved against the variables map at draw time. setVariable and every animator
 * frame write that map and invalidate the view, so an animated sweep is redrawn each frame.
 * Positions and sizes are multiplied by the display density when drawn. Animators are kept per
 * variable name and cancelled when the view is detached from its window.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A view that replays a list of drawing commands (coordinates in dp) whose angles may follow named
 * variables; animating a variable redraws the commands that use it, e.g. a countdown ring.
 * "Clear" commands punch transparent holes into what was drawn before them.
 */
public class CanvasView extends View {

    /** A number that is either fixed or a variable's value times a multiplier. */
    public static final class FloatValue {
        /**
         * A literal value ignores the multiplier, and a variable value ignores the literal.
         */
        final float literal;
        final String variable;
        final float multiplier;

        private FloatValue(float literal, String variable, float multiplier) {
            this.literal = literal;
            this.variable = variable;
            this.multiplier = multiplier;
        }

        public static FloatValue literal(float value) {
            return new FloatValue(value, null, 1f);
        }

        public static FloatValue variable(String name) {
            return variable(name, 1f);
        }

        public static FloatValue variable(String name, float multiplier) {
            // The name is trimmed, so " t " and "t" refer to the same variable.
            return new FloatValue(0f, name.trim(), multiplier);
        }

        /** A number, or "[var:]name[*multiplier]". */
        static FloatValue parse(String raw) {
            String value = raw.trim();
            try {
                // Anything Float.parseFloat accepts is a literal, e.g. "90" or "-45.5"; only text
                // that fails to parse is read as a variable.
                return literal(Float.parseFloat(value));
            } catch (NumberFormatException ignored) {
                // A variable reference.
            }
            if (value.startsWith("var:")) {
                value = value.substring(4);
            }
            // For example, "var:progress*-360" gives variable progress with multiplier -360. A
            // star at index 0 is not a multiplier, so "*2" becomes a variable named "*2". An
            // unparsable multiplier throws NumberFormatException.
            int star = value.indexOf('*');
            return star > 0 ? variable(value.substring(0, star), Float.parseFloat(value.substring(star + 1).trim()))
                    : variable(value);
        }

        float resolve(Map<String, Float> variables) {
            if (variable == null) {
                return literal;
            }
            Float value = variables.get(variable);
            // An unset variable counts as 0; e.g. progress = 0.25 with multiplier 360 resolves to
            // 90.
            return (value == null ? 0f : value) * multiplier;
        }
    }

    private interface Command {
        void draw(Canvas canvas, Paint paint);
    }

    private final List<Command> commands = new ArrayList<>();
    private final Map<String, Float> variables = new HashMap<>();
    private final Map<String, ValueAnimator> animators = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private final float density;

    public CanvasView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setVariable(String name, float value) {
        variables.put(name, value);
        // Commands read the map only when the scheduled redraw runs.
        invalidate();
    }

    /** Easing: linear (default), easeIn, easeOut or easeInOut. */
    public void animateVariable(String name, float to, int durationMs, String easing) {
        // A new animation for the same name cancels the old one, so two animators never write the
        // same variable.
        ValueAnimator running = animators.remove(name);
        if (running != null) {
            running.cancel();
        }
        // The animation starts from the variable's current value (0 if never set), so a replaced
        // animation continues from wherever it stopped.
        Float from = variables.get(name);
        ValueAnimator animator = ValueAnimator.ofFloat(from == null ? 0f : from, to);
        // Negative durations clamp to 0.
        animator.setDuration(Math.max(0, durationMs));
        animator.setInterpolator(interpolator(easing));
        // Each frame goes through setVariable, which stores the value and requests a redraw.
        animator.addUpdateListener(a -> setVariable(name, (float) a.getAnimatedValue()));
        animators.put(name, animator);
        animator.start();
    }

    public void addFillArc(float cx, float cy, float radius, float start, float sweep, int color) {
        addArc(cx, cy, radius, FloatValue.literal(start), FloatValue.literal(sweep), color, 0f, false);
    }

    /**
     * start and sweep are parsed as FloatValues, so either may be a number or a variable
     * reference; center and radius stay fixed.
     */
    public void addFillArcVar(float cx, float cy, float radius, String start, String sweep, int color) {
        addArc(cx, cy, radius, FloatValue.parse(start), FloatValue.parse(sweep), color, 0f, false);
    }

    public void addStrokeArc(float cx, float cy, float radius, FloatValue start, FloatValue sweep, int color, float strokeWidth) {
        addArc(cx, cy, radius, start, sweep, color, strokeWidth, false);
    }

    public void addClearStrokeArc(float cx, float cy, float radius, FloatValue start, FloatValue sweep, float strokeWidth) {
        // Color 0 is passed because prepare ignores the color for clearing commands.
        addArc(cx, cy, radius, start, sweep, 0, strokeWidth, true);
    }

    public void addFillRect(float left, float top, float right, float bottom, int color) {
        addRect(left, top, right, bottom, color, false);
    }

    public void addClearRect(float left, float top, float right, float bottom) {
        addRect(left, top, right, bottom, 0, true);
    }

    public void addClearCircle(float cx, float cy, float radius) {
        add((canvas, p) -> {
            prepare(p, 0, 0f, true);
            canvas.drawCircle(px(cx), px(cy), px(radius), p);
        });
    }

    public void addFillTriangle(float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        add((canvas, p) -> {
            // The path is rebuilt on every draw, converting its dp corners with the current
            // density.
            Path path = new Path();
            path.moveTo(px(x1), px(y1));
            path.lineTo(px(x2), px(y2));
            path.lineTo(px(x3), px(y3));
            path.close();
            prepare(p, color, 0f, false);
            canvas.drawPath(path, p);
        });
    }

    public void clearCommands() {
        // Variables and animators are kept; only the drawing list is emptied.
        commands.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // Every command reconfigures the one shared Paint through prepare before drawing, so no
        // command depends on paint state left by the one before.
        for (Command command : commands) {
            command.draw(canvas, paint);
        }
        // Restoring composites the layer, with its cleared holes, onto the view's canvas.
        canvas.restoreToCount(layer);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelled animators stop writing their variables, and the variables keep their last
        // values.
        for (ValueAnimator animator : animators.values()) {
            animator.cancel();
        }
        animators.clear();
    }

    private void addArc(float cx, float cy, float radius, FloatValue start, FloatValue sweep, int color,
                        float strokeWidth, boolean clearing) {
        add((canvas, p) -> {
            // The oval is built from center and radius in dp, e.g. center (50,50) and radius 40 at
            // density 2 span 20 to 180 px.
            RectF oval = new RectF(px(cx - radius), px(cy - radius), px(cx + radius), px(cy + radius));
            prepare(p, color, strokeWidth, clearing);
            // useCenter is true only for fills, so a zero stroke width draws a pie wedge and a
            // positive one draws an open arc; angles are degrees clockwise from the 3 o'clock
            // position.
            canvas.drawArc(oval, start.resolve(variables), sweep.resolve(variables), strokeWidth <= 0f, p);
        });
    }

    private void addRect(float left, float top, float right, float bottom, int color, boolean clearing) {
        add((canvas, p) -> {
            prepare(p, color, 0f, clearing);
            canvas.drawRect(px(left), px(top), px(right), px(bottom), p);
        });
    }

    private void add(Command command) {
        commands.add(command);
        invalidate();
    }

    private void prepare(Paint p, int color, float strokeWidth, boolean clearing) {
        // The xfermode is reset to null for normal commands so that a clear command drawn earlier
        // does not leave its mode on the shared paint.
        p.setXfermode(clearing ? clear : null);
        p.setColor(clearing ? 0xff000000 : color);
        p.setStyle(strokeWidth > 0f ? Paint.Style.STROKE : Paint.Style.FILL);
        // Stroke width is converted from dp as well; fills pass 0.
        p.setStrokeWidth(px(strokeWidth));
    }

    private float px(float dp) {
        return dp * density;
    }

    private static TimeInterpolator interpolator(String easing) {
        if ("easeIn".equals(easing)) {
            return new AccelerateInterpolator();
        }
        if ("easeOut".equals(easing)) {
            return new DecelerateInterpolator();
        }
        // Any other string, null included, gives linear timing, and the names are case-sensitive.
        return "easeInOut".equals(easing) ? new AccelerateDecelerateInterpolator() : new LinearInterpolator();
    }
}
