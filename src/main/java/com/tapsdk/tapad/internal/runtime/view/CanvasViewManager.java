/*
 * Turns string style properties into variable updates and drawing commands on a CanvasView.
 * setStyle checks the property name in order: a "var_" prefix sets a named float variable, an
 * "animate_" prefix animates one, and fixed names such as fillArc or clearRect split a
 * comma-separated value into numbers and colors and hand them to the matching add method. A value
 * that fails to parse, or has too few fields, is caught and dropped, so the view is left
 * unchanged. updateProps does nothing, so only setStyle drives the canvas.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Color;

/**
 * Canvas view manager.
 */
public class CanvasViewManager extends BaseViewManager<CanvasView, CanvasViewProps> {

    private static final String TAG = "CanvasViewManager";

    @Override
    public int getViewType() {
        return 6; // Canvas = 6
    }

    @Override
    public CanvasView createView(Context context, String unused) {
        return new CanvasView(context);
    }

    @Override
    public void setStyle(CanvasView view, String property, String value) {
        // A null value is ignored even for clearCommands, which never reads its value, so that
        // property still needs some non-null value.
        if (property == null || value == null) return;

        // Handle variable updates: var_<name>
        if (property.startsWith("var_")) {
            // Strips the four-character prefix, so "var_progress" with value "0.5" sets the
            // variable "progress" to 0.5; a non-numeric value is dropped.
            String varName = property.substring(4);
            try {
                view.setVariable(varName, Float.parseFloat(value));
            } catch (NumberFormatException ignored) {
            }
            return;
        }

        // Handle animation: animate_<name> = from,to,duration,easing
        if (property.startsWith("animate_")) {
            String varName = property.substring(8);
            try {
                // With four or more fields, for example "0,360,500,easeOut", the variable is first
                // set to 0 so the animation starts there, then it is animated to 360 over 500 ms.
                // Duration and easing are parsed before setVariable, so a bad duration leaves the
                // variable untouched.
                String[] parts = value.split(",");
                if (parts.length >= 4) {
                    float fromVal = Float.parseFloat(parts[0]);
                    float toVal = Float.parseFloat(parts[1]);
                    int duration = Integer.parseInt(parts[2]);
                    String easing = parts[3];
                    view.setVariable(varName, fromVal);
                    view.animateVariable(varName, toVal, duration, easing);
                } else if (parts.length >= 1) {
                    // Just target value with default duration
                    float toVal = Float.parseFloat(parts[0]);
                    // With fewer fields the animation starts from the variable's current value:
                    // "90" runs 300 ms linear, and "90,1000" runs 1000 ms linear. A value of ","
                    // splits to an empty array, so nothing happens.
                    int duration = parts.length >= 2 ? Integer.parseInt(parts[1]) : 300;
                    String easing = parts.length >= 3 ? parts[2] : "linear";
                    view.animateVariable(varName, toVal, duration, easing);
                }
            } catch (Exception ignored) {
            }
            return;
        }

        switch (property) {
            case "fillArc":
                // Format: cx,cy,radius,startAngle,sweepAngle,color
                try {
                    // Every argument is parsed before addFillArc runs, so a missing field (an
                    // index error) or a bad number is caught before anything is added. Fields
                    // beyond the sixth are ignored.
                    String[] parts = value.split(",");
                    view.addFillArc(
                            Float.parseFloat(parts[0]),
                            Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2]),
                            Float.parseFloat(parts[3]),
                            Float.parseFloat(parts[4]),
                            parseCanvasColor(parts[5])
                    );
                } catch (Exception e) {
                }
                break;
            case "fillArcVar":
                // Format: cx,cy,radius,startAngle(var),sweepAngle(var),color
                try {
                    String[] parts = value.split(",");
                    // The two angle fields are passed to the view as raw strings, untrimmed, for
                    // the view to resolve as variable names.
                    view.addFillArcVar(
                            Float.parseFloat(parts[0]),
                            Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2]),
                            parts[3],
                            parts[4],
                            parseCanvasColor(parts[5])
                    );
                } catch (Exception e) {
                }
                break;
            case "strokeArc":
                // Format: cx,cy,radius,startAngle,sweepAngle,color,strokeWidth
                try {
                    String[] parts = value.split(",");
                    // The angles go through parseFloatValue, so they may be literals or variable
                    // references, as in "50,50,40,-90,var:progress * 3.6,#FF0000,4", where the
                    // sweep follows progress scaled by 3.6.
                    view.addStrokeArc(
                            Float.parseFloat(parts[0]),
                            Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2]),
                            parseFloatValue(parts[3]),
                            parseFloatValue(parts[4]),
                            parseCanvasColor(parts[5]),
                            Float.parseFloat(parts[6])
                    );
                } catch (Exception e) {
                }
                break;
            case "clearStrokeArc":
                try {
                    String[] parts = value.split(",");
                    // Takes the same fields as strokeArc but has no color, so the sixth field is
                    // the stroke width: cx,cy,radius,startAngle,sweepAngle,strokeWidth.
                    view.addClearStrokeArc(
                            Float.parseFloat(parts[0]),
                            Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2]),
                            parseFloatValue(parts[3]),
                            parseFloatValue(parts[4]),
                            Float.parseFloat(parts[5])
                    );
                } catch (Exception e) {
                }
                break;
            case "fillRect":
                // Format: left,top,right,bottom,color
                try {
                    String[] parts = value.split(",");
                    view.addFillRect(
                            Float.parseFloat(parts[0]),
                            Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2]),
                            Float.parseFloat(parts[3]),
                            parseCanvasColor(parts[4])
                    );
                } catch (Exception e) {
                }
                break;
            case "clearRect":
                // Format: left,top,right,bottom
                try {
                    String[] parts = value.split(",");
                    view.addClearRect(
                            Float.parseFloat(parts[0]),
                            Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2]),
                            Float.parseFloat(parts[3])
                    );
                } catch (Exception e) {
                }
                break;
            case "clearCircle":
                // Format: cx,cy,radius
                try {
                    String[] parts = value.split(",");
                    view.addClearCircle(
                            Float.parseFloat(parts[0]),
                            Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2])
                    );
                } catch (Exception e) {
                }
                break;
            case "fillTriangle":
                // Format: x1,y1,x2,y2,x3,y3,color
                try {
                    String[] parts = value.split(",");
                    view.addFillTriangle(
                            Float.parseFloat(parts[0]),
                            Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2]),
                            Float.parseFloat(parts[3]),
                            Float.parseFloat(parts[4]),
                            Float.parseFloat(parts[5]),
                            parseCanvasColor(parts[6])
                    );
                } catch (Exception e) {
                }
                break;
            case "clearCommands":
                view.clearCommands();
                break;
        }
    }

    /**
     * Left empty, so typed CanvasViewProps never reach the view.
     */
    @Override
    public void updateProps(CanvasView view, CanvasViewProps props) {
    }

    private int parseCanvasColor(String color) {
        // Null, empty or unparseable colors all fall back to opaque white. Surrounding spaces are
        // trimmed first, so " #FF0000" still parses.
        if (color == null || color.isEmpty()) {
            return 0xFFFFFFFF;
        }
        try {
            return Color.parseColor(color.trim());
        } catch (Exception e) {
        }
        return 0xFFFFFFFF;
    }

    // Parses a literal float or "var:name" / "var:name * multiplier"
    private CanvasView.FloatValue parseFloatValue(String raw) {
        // For "var:progress * 3.6", the text after "var:" is split at the first '*' into the
        // trimmed name "progress" and the multiplier 3.6. Without a '*', the whole remainder, for
        // example "progress", is the name. The check starIndex > 0 means "var:*2" takes "*2" as
        // the name. A bad multiplier or literal throws NumberFormatException to the caller's
        // catch, which drops the whole command.
        String value = raw.trim();
        if (value.startsWith("var:")) {
            String expr = value.substring(4);
            int starIndex = expr.indexOf('*');
            if (starIndex > 0) {
                String name = expr.substring(0, starIndex).trim();
                float multiplier = Float.parseFloat(expr.substring(starIndex + 1).trim());
                return CanvasView.FloatValue.variable(name, multiplier);
            }
            return CanvasView.FloatValue.variable(expr);
        }
        return CanvasView.FloatValue.literal(Float.parseFloat(value));
    }

    @Override
    public String getName() {
        return "Canvas";
    }

    @Override
    public Class<CanvasViewProps> getPropsClass() {
        return CanvasViewProps.class;
    }
}
