/*
 * Forwards each activity lifecycle, permission and result callback to the ZYLifecycle of the
 * current fusion, and does nothing when there is none. The delegate is looked up afresh on every
 * callback. A fusion registered after startup therefore receives later callbacks but not earlier
 * ones, and callers may invoke these methods whether or not a fusion exists.
 */
package com.ixrorix.sdk.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ixrorix.sdk.api.IFusion;
import com.ixrorix.sdk.api.ZYLifecycle;
import com.ixrorix.sdk.core.FusionHelper;

public class ZYLifecycleImpl implements ZYLifecycle {

    /**
     * Returns null at the first missing link: the FusionHelper instance, its fusion, or that
     * fusion's lifecycle. The single null check in each callback therefore covers all three cases.
     */
    private ZYLifecycle getZyLifecycle() {
        FusionHelper helper = FusionHelper.get();
        if (helper == null) {
            return null;
        }
        IFusion fusion = helper.getFusion();
        if (fusion == null) {
            return null;
        }
        return fusion.getLifecycle();
    }

    @Override
    public void onResume(Activity activity) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onResume(activity);
        }
    }

    @Override
    public void onStart(Activity activity) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onStart(activity);
        }
    }

    @Override
    public void onRestart(Activity activity) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onRestart(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onPause(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onStop(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onDestroy(activity);
        }
    }

    /**
     * The Bundle is handed over as is, so whatever the delegate writes ends up in the activity's
     * own saved state.
     */
    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onSaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onRestoreInstanceState(activity, savedInstanceState);
        }
    }

    /**
     * The request code and arrays pass through unchanged. No permission result is inspected or
     * filtered here.
     */
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onConfigurationChanged(activity, newConfig);
        }
    }

    /**
     * As with permissions, the request code, result code and Intent reach the delegate untouched,
     * including a null Intent.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        ZYLifecycle zyLifecycle = getZyLifecycle();
        if (zyLifecycle != null) {
            zyLifecycle.onNewIntent(activity, intent);
        }
    }
}
