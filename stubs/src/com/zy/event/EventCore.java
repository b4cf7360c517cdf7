/*
 * STAND-IN for the analytics component that the com.zy.event plugin carries. It sends nothing:
 * each call is written to the log (tag EventCore) with the public data merged into its
 * properties.
 */
package com.zy.event;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class EventCore {
    private static final String TAG = "EventCore";
    private static final HashMap<String, EventCore> instances = new HashMap<>();

    private final String name;
    private final HashMap<String, Object> publicData = new HashMap<>();
    private String appId;

    private EventCore(String name) {
        this.name = name;
    }

    public static synchronized EventCore get(String name) {
        EventCore core = instances.get(name);
        if (core == null) {
            core = new EventCore(name);
            instances.put(name, core);
        }
        return core;
    }

    private void log(String call, String target, Map<String, ?> properties) {
        TreeMap<String, Object> merged = new TreeMap<>(publicData);
        if (properties != null) {
            merged.putAll(properties);
        }
        Log.i(TAG, name + "/" + appId + " " + call + " " + target + " " + merged);
    }

    public void init(Context context, String appId, String serverUrl) {
        this.appId = appId;
        Log.i(TAG, name + " init appId=" + appId + " server=" + serverUrl + " package=" + context.getPackageName());
    }

    public void pushEvent(String eventName, String pageName, HashMap<String, Object> param) {
        log("pushEvent", eventName + "@" + pageName, param);
    }

    public void userSet(String pageName, HashMap<String, Object> properties) {
        log("userSet", pageName, properties);
    }

    public void userAdd(String pageName, HashMap<String, Integer> properties) {
        log("userAdd", pageName, properties);
    }

    public void userOnce(String pageName, HashMap<String, Object> properties) {
        log("userOnce", pageName, properties);
    }

    public void userUnset(String pageName, String[] properties) {
        log("userUnset", pageName + Arrays.toString(properties), null);
    }

    public void userDel(String pageName) {
        log("userDel", pageName, null);
    }

    public void addOrUpdatePublicData(String key, Object value) {
        publicData.put(key, value);
    }

    public void addOrUpdatePublicData(HashMap<String, Object> pairs) {
        publicData.putAll(pairs);
    }

    public void removePublicData(String key) {
        publicData.remove(key);
    }
}
