package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Typed reads in the maps and lists parsed from JSON. A key path is a key, or keys joined by dots
 * to go down nested maps ("scope.title"). A null map, a missing key or a value of another type
 * gives null (0 for the number getters).
 */
public final class KCKeyPath {

    private KCKeyPath() {
    }

    @Nullable
    public static Object get(@Nullable Map map, @Nullable String keyPath) {
        if (map == null || keyPath == null) {
            return null;
        }
        Object value = map;
        for (String key : keyPath.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map) value).get(key);
        }
        return value;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(@Nullable Map map, @Nullable String keyPath) {
        final Object value = get(map, keyPath);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static List<Object> getList(@Nullable Map map, @Nullable String keyPath) {
        final Object value = get(map, keyPath);
        return value instanceof List ? (List<Object>) value : null;
    }

    /** The maps of the list at the key path; elements that are not maps are skipped. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getMapList(@Nullable Map map, @Nullable String keyPath) {
        final List<Object> list = getList(map, keyPath);
        if (list == null) {
            return null;
        }
        final List<Map<String, Object>> maps = new ArrayList<>();
        for (Object element : list) {
            if (element instanceof Map) {
                maps.add((Map<String, Object>) element);
            }
        }
        return maps;
    }

    @Nullable
    public static String getString(@Nullable Map map, @Nullable String keyPath) {
        return KCValidator.asString(get(map, keyPath));
    }

    /** Like getString, but an empty string gives null. */
    @Nullable
    public static String getNonEmptyString(@Nullable Map map, @Nullable String keyPath) {
        final String value = getString(map, keyPath);
        return KCValidator.isNonEmptyString(value) ? value : null;
    }

    public static int getInt(@Nullable Map map, @Nullable String keyPath) {
        return KCValidator.asInt(get(map, keyPath));
    }

    public static long getLong(@Nullable Map map, @Nullable String keyPath) {
        return KCValidator.asLong(get(map, keyPath));
    }
}
