/*
 * Bridges event-tracking calls to an EventCore object that is loaded by reflection from the
 * "com.zy.event" plugin. setUp obtains the instance once and keeps it in eventCore. Every other
 * method invokes the method of the same name on that instance with an explicit parameter-type
 * array, so each array has to match the signature the plugin declares. setUp must therefore run
 * before init and before any tracking call.
 */
package com.ixrorix.sdk.impl;

import android.content.Context;

import com.ixrorix.core.PluginManager;
import com.ixrorix.sdk.api.ZYEvent;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.libx.Reflect;

import java.util.HashMap;

public class ZYEventImpl implements ZYEvent {

    /**
     * Instance returned by EventCore.get. It stays null if setUp was never called or failed.
     */
    private Object eventCore;

    public void setUp() {
        // The class is loaded through the loaded plugin's class loader, and then its static
        // get(String) is called with this class's simple name, "ZYEventImpl".
        try {
            Class<?> eventCoreCls = PluginManager.getInstance(SDKCore.get().getApplication())
                    .getLoadedPlugin("com.zy.event")
                    .getClassLoader()
                    .loadClass("com.zy.event.EventCore");
            eventCore = Reflect.invokeStaticMethod(eventCoreCls, "get", new Class<?>[]{String.class},
                    new Object[]{ZYEventImpl.class.getSimpleName()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(Context context, String appId, String serverUrl) {
        Reflect.invokeMethod(eventCore,
                "init",
                new Class<?>[]{Context.class, String.class, String.class},
                new Object[]{context, appId, serverUrl});
    }


    @Override
    public void pushEvent(String eventName, String pageName, HashMap<String, Object> param) {
        // The type array names HashMap, so the call targets a pushEvent(String, String, HashMap)
        // method.
        Reflect.invokeMethod(eventCore, "pushEvent", new Class<?>[]{String.class, String.class, HashMap.class},
                new Object[]{eventName, pageName, param});
    }

    @Override
    public void userSet(String pageName, HashMap<String, Object> properties) {
        Reflect.invokeMethod(eventCore,
                "userSet",
                new Class<?>[]{String.class, HashMap.class},
                new Object[]{pageName, properties});
    }

    @Override
    public void userAdd(String pageName, HashMap<String, Integer> properties) {
        // Generics are erased at runtime, so HashMap.class also matches this Integer-valued map.
        Reflect.invokeMethod(eventCore,
                "userAdd",
                new Class<?>[]{String.class, HashMap.class},
                new Object[]{pageName, properties});
    }

    @Override
    public void userOnce(String pageName, HashMap<String, Object> properties) {
        Reflect.invokeMethod(eventCore,
                "userOnce",
                new Class<?>[]{String.class, HashMap.class},
                new Object[]{pageName, properties});
    }

    @Override
    public void userUnset(String pageName, String... properties) {
        // The varargs array goes in as one element of the argument array, matching a single
        // String[] parameter. A call with no properties passes a zero-length array.
        Reflect.invokeMethod(eventCore,
                "userUnset",
                new Class<?>[]{String.class, String[].class},
                new Object[]{pageName, properties});
    }

    @Override
    public void userDel(String pageName) {
        Reflect.invokeMethod(eventCore,
                "userDel",
                new Class<?>[]{String.class},
                new Object[]{pageName});
    }

    @Override
    public void addOrUpdatePublicData(String key, Object value) {
        // The two overloads of addOrUpdatePublicData are told apart only by their type arrays:
        // (String, Object) here and (HashMap) in the next method.
        Reflect.invokeMethod(eventCore,
                "addOrUpdatePublicData",
                new Class<?>[]{String.class, Object.class},
                new Object[]{key, value});
    }

    @Override
    public void addOrUpdatePublicData(HashMap<String, Object> pairs) {
        Reflect.invokeMethod(eventCore,
                "addOrUpdatePublicData",
                new Class<?>[]{HashMap.class},
                new Object[]{pairs});
    }

    @Override
    public void removePublicData(String key) {
        Reflect.invokeMethod(eventCore,
                "removePublicData",
                new Class<?>[]{String.class},
                new Object[]{key});
    }
}
