package com.tapsdk.tapad.internal.oaid;

/**
 * Tells a usable OAID from the placeholders devices report when the ID is off or unavailable:
 * empty, "null", "unknown", or made only of zeros and dashes (e.g. 00000000-0000-...).
 */
public final class OaidValidator {
    private static final int MAX_LENGTH = 128;

    private OaidValidator() {
    }

    public static boolean isValid(String oaid) {
        if (oaid == null) {
            return false;
        }
        String value = oaid.trim();
        if (value.isEmpty() || value.length() > MAX_LENGTH
                || "null".equalsIgnoreCase(value) || "unknown".equalsIgnoreCase(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '0' && c != '-') {
                return true;
            }
        }
        return false;
    }

    /** The trimmed OAID when valid, else "". */
    public static String sanitize(String oaid) {
        return isValid(oaid) ? oaid.trim() : "";
    }
}
