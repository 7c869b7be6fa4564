package com.quatavan.android.utils;

import java.util.HashMap;

/**
 * String-keyed map for request parameters and config values, with a chainable put and a typed
 * get that falls back to a default.
 */
public class YWHashMap extends HashMap<String, Object> {

    public YWHashMap() {
    }

    public YWHashMap(String key, Object value) {
        put(key, value);
    }

    /**
     * Returns this for chaining, so callers never get the previous value that HashMap.put returns.
     */
    @Override
    public YWHashMap put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * The value under key, or def when it is absent or null. A value of another type than def (as
     * JSON config gives, e.g. a number where text is read) is converted to def's type.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T def) {
        Object value = get(key);
        // A null def returns the value unconverted. A value already of def's class also comes back
        // as it is.
        if (value == null || def == null || def.getClass().isInstance(value)) {
            return value == null ? def : (T) value;
        } else if (def instanceof String) {
            return (T) String.valueOf(value);
        } else if (def instanceof Boolean) {
            return (T) Boolean.valueOf(YWUtils.fmtBool(value));
        } else if (def instanceof Integer) {
            // Goes through double and casts, so fractions are truncated toward zero: a Double 12.7
            // gives 12.
            return (T) Integer.valueOf((int) YWUtils.fmtDouble(value));
        } else if (def instanceof Long) {
            // Going through double loses precision for longs above 2^53.
            return (T) Long.valueOf((long) YWUtils.fmtDouble(value));
        } else if (def instanceof Float) {
            return (T) Float.valueOf(YWUtils.fmtFloat(value));
        } else if (def instanceof Double) {
            return (T) Double.valueOf(YWUtils.fmtDouble(value));
        }
        // Other default types get the value unconverted. A mismatch fails as a ClassCastException
        // where the caller assigns it.
        return (T) value;
    }
}
