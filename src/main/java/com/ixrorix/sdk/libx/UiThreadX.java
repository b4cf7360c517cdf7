/*
 * Posts runnables to a handler bound to the main looper; they are queued even when the caller is
 * already on the main thread.
 */
package com.ixrorix.sdk.libx;

import android.os.Handler;
import android.os.Looper;

public class UiThreadX {
    private final static Handler handler = new Handler(Looper.getMainLooper());

    public static void run(Runnable runnable){
        handler.post(runnable);
    }

    public static void runDelay(Runnable runnable, long delayMillis){
        handler.postDelayed(runnable,delayMillis);
    }
}
