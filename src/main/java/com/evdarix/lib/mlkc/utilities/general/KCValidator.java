package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.Nullable;

/**
 * Loose conversions of values parsed from JSON, where numbers may come as doubles or strings.
 */
public final class KCValidator {

    private KCValidator() {
    }

    public static boolean isNonEmptyString(@Nullable Object value) {
        return value instanceof String && !((String) value).isEmpty();
    }

    /** A string as it is, a number or boolean as text, anything else null. */
    @Nullable
    public static String asString(@Nullable Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return null;
    }

    /** A number, or a string holding one, as an int; 0 otherwise. */
    public static int asInt(@Nullable Object value) {
        return (int) asLong(value);
    }

    /** A number, or a string holding one, as a long; 0 otherwise. */
    public static long asLong(@Nullable Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return (long) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
