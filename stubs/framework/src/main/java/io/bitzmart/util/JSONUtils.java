// Stand-in for the framework's io.bitzmart.util.JSONUtils: JSONObject reads with defaults.
package io.bitzmart.util;

import com.alibaba.fastjson.JSONObject;

public final class JSONUtils {
    private JSONUtils() {
    }

    /** The value as text, or null when absent. */
    public static String getString(JSONObject json, String key) {
        return json.getString(key);
    }

    public static String getString(JSONObject json, String key, String def) {
        String value = json.getString(key);
        return value != null ? value : def;
    }

    public static int getInteger(JSONObject json, String key, int def) {
        Integer value = json.getInteger(key);
        return value != null ? value : def;
    }
}
