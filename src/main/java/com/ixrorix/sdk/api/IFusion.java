/*
 * Contract a channel plugin implements: application hooks, init with the game's callback, access
 * to the user, pay, API and lifecycle parts, and platform identifiers.
 */
package com.ixrorix.sdk.api;

import android.app.Activity;
import android.app.Application;

/**
 * 渠道融合SDK接口，由渠道插件实现
 */
public interface IFusion {
    void init(Activity activity, ZYCallback callback);

    void attachBaseContext(Application application);

    void onCreate(Application application);

    ZYUser getUser();

    ZYPay getPay();

    ZYApi getApi();

    ZYLifecycle getLifecycle();

    String getDeviceId();

    int getPlatformId();

    int getPid();
}
