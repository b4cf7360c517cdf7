/*
 * Singleton that finds an IFusion by reflection and, on init, hands it a wrapped callback. A null
 * fusion means no fusion is available.
 */
package com.ixrorix.sdk.core;

import android.app.Activity;

import com.ixrorix.sdk.api.IFusion;
import com.ixrorix.sdk.api.ZYCallback;
import com.ixrorix.sdk.libx.Reflect;

public class FusionHelper {
    private IFusion iFusion;
    private ZYCallback callback;

    private static final FusionHelper sHelper = new FusionHelper();

    private FusionHelper() {
        setUp();
    }

    public static FusionHelper get() {
        return sHelper;
    }

    public void setUp() {
        iFusion = (IFusion) Reflect.objectFromClassName("com.zenvono.sdk.PlatformSDK", "get");
    }

    public boolean init(Activity activity,ZYCallback callback) {
        // Repeats the lookup on every init, so a fusion that was not found at construction can
        // still be picked up later.
        setUp();
        if (iFusion != null) {
            // The wrapped callback is stored only on success, so getCallback returns null until
            // init has found a fusion.
            this.callback = new ZYCallbackWrapper(callback);
            iFusion.init(activity,this.callback);
            return true;
        }
        return false;
    }

    public boolean isFusion() {
        return iFusion != null;
    }

    public ZYCallback getCallback() {
        return callback;
    }

    public IFusion getFusion() {
        return iFusion;
    }
}
