/*
 * Event reporting contract covering named events and user-property changes, each tagged with a
 * page name. It also holds public data, which EventLifecycleTest sees merged into later reports
 * until that data is removed.
 */
package com.ixrorix.sdk.api;

import java.util.HashMap;

/**
 * 事件上报
 */
public interface ZYEvent {
    void pushEvent(String eventName, String pageName, HashMap<String, Object> param);

    void userSet(String pageName, HashMap<String, Object> properties);

    void userAdd(String pageName, HashMap<String, Integer> properties);

    void userOnce(String pageName, HashMap<String, Object> properties);

    void userUnset(String pageName, String... properties);

    void userDel(String pageName);

    void addOrUpdatePublicData(String key, Object value);

    void addOrUpdatePublicData(HashMap<String, Object> pairs);

    void removePublicData(String key);
}
