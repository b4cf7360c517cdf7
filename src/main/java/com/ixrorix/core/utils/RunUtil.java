/*
 * Finds the name of the running process, and whether that is the app's main process, whose name
 * equals the package name.
 */
package com.ixrorix.core.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * 进程信息工具
 */
public class RunUtil {

    /**
     * 当前进程名，取不到时为包名，不会返回null
     */
    public static String getCurrentProcessName(Context context) {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    // There is no break, so if several entries carry this pid, the last one wins.
                    if (info.pid == Process.myPid()) {
                        name = info.processName;
                    }
                }
            }
        }
        return name == null || name.isEmpty() ? context.getPackageName() : name;
    }

    public static boolean isMainProcess(Context context) {
        // Because an unknown name falls back to the package name, this reports true whenever the
        // process name cannot be found.
        return context.getPackageName().equals(getCurrentProcessName(context));
    }
}
