/*
 * Shares one Gson instance for JSON conversion; parse errors turn into null, so callers cannot
 * tell malformed input from a JSON null.
 */
package com.ixrorix.sdk.libx;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson 封装：无法解析的 JSON 返回 null
 */
public class GsonX {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Delegates to the Type overload so both share the same error handling.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        return fromJson(json, (Type) cls);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
