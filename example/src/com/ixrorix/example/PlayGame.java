package com.ixrorix.example;

import android.content.Context;
import android.content.Intent;

import com.ixrorix.sdk.ZYSplashActivity;
import com.ixrorix.sdk.core.SDKProperties;
import com.ixrorix.stubs.SdkBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the example game under Robolectric as Android would: the backend stand-in on a free
 * port of 127.0.0.1, the launcher activity, then the game's main activity, until the game's
 * flow ends with the pay result.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        SdkBackend backend = startBackend();
        final GameActivity game = launch();
        runUntil(() -> game.received.stream().anyMatch(line -> line.startsWith("819 ")), 30000);
        System.out.println("== the game received ==");
        game.received.forEach(System.out::println);
        backend.stop();
    }

    /** The backend stand-in for this game, with zy.api.url pointing at it. */
    public static SdkBackend startBackend() throws IOException {
        SDKProperties properties = SDKProperties.get();
        SdkBackend backend = new SdkBackend(properties.getGameId(), properties.getGameKey());
        System.setProperty("zy.api.url", backend.start());
        return backend;
    }

    /** Opens the launcher activity, waits out the splash and starts the activity it asks for. */
    public static GameActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ZYSplashActivity splash = Robolectric.buildActivity(ZYSplashActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(GameActivity.class, next).setup().get();
    }

    /** Runs the main looper until done, or fails after timeoutMs. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
