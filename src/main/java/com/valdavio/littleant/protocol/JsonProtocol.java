/*
 * Builds and reads a message as an ordered fastjson object, with its command stored under the
 * "command" key and the other values as further keys.
 */
package com.valdavio.littleant.protocol;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * A socket message: its "command" and values, written and read as one flat JSON object.
 */
public class JsonProtocol extends JSONObject {

    public static final String KEY_COMMAND = "command";

    public JsonProtocol() {
        // In fastjson, passing true makes the object keep its keys in insertion order, so a
        // command put first is also serialized first.
        super(true);
    }

    public JsonProtocol(String command) {
        this();
        put(KEY_COMMAND, command);
    }

    public String getCommand() {
        return getString(KEY_COMMAND);
    }

    public boolean has(String key) {
        // containsKey is true even for a key mapped to null, so has() can be true while the value
        // is null.
        return containsKey(key);
    }

    /**
     * Null when the key is absent.
     */
    public <T> List<T> getArray(String key, Class<T> cls) {
        JSONArray array = getJSONArray(key);
        // An array's elements are converted to cls by fastjson; a key holding a non-array value is
        // left to getJSONArray to handle.
        return array == null ? null : array.toJavaList(cls);
    }
}
