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

    @Override
    public YWHashMap put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * The value under key, or def when it is absent or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T def) {
        Object value = get(key);
        return value == null ? def : (T) value;
    }
}
