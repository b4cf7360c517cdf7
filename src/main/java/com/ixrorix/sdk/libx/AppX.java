/*
 * Reads the app's own version name through the package manager.
 */
package com.ixrorix.sdk.libx;

import android.content.Context;

/**
 * 应用信息
 */
public class AppX {
    private final Context context;

    private AppX(Context context) {
        this.context = context;
    }

    public static AppX on(Context context) {
        return new AppX(context);
    }

    public String versionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
