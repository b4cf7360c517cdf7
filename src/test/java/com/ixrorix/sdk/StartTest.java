/*
 * Covers application start and the splash. The test Application is a ZYApplication that reads
 * gameId 10001 from config and hands attachBaseContext and onCreate to PlatformSDK, which logs
 * them. A from_pkg extra on the splash sets SDKCore's calling package. With empty assets, attach
 * shows a toast naming zy_config.properties. A non-main process still loads both plugins without
 * initializing. The splash sets landscape, shows an ImageView and starts GameActivity after a
 * delay, or toasts and finishes when the main activity class or the orientation is invalid.
 */
package com.ixrorix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.widget.ImageView;

import com.ixrorix.core.PluginManager;
import com.ixrorix.example.GameActivity;
import com.ixrorix.example.PlayGame;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.core.SDKProperties;
import com.ixrorix.sdk.libx.Reflect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Jobs 1 and 2: the application start and the splash. */
public class StartTest extends SdkTestBase {

    private static Intent launchIntent() {
        // The same Intent a launcher sends to the example package; the splash tests build their
        // activity from it.
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** A fresh ZYApplication attached to base, as the system attaches one. */
    private static ZYApplication attach(Context base) {
        ZYApplication app = new ZYApplication();
        // attachBaseContext is protected, so reflection calls it the way the framework would; no
        // onCreate follows.
        Reflect.invokeMethod(app, "attachBaseContext", new Class[]{Context.class}, new Object[]{base});
        return app;
    }

    @Test
    public void appStartReadsConfigHandsOnToFusionAndRecordsCallingPackage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZYApplication);
        assertEquals("10001", SDKProperties.get().getGameId());
        assertTrue(logged("PlatformSDK", "attachBaseContext[com.ixrorix.example]"));
        assertTrue(logged("PlatformSDK", "onCreate[com.ixrorix.example, 1001]"));

        // Only create runs, and the calling package must already be recorded by then.
        Robolectric.buildActivity(com.ixrorix.sdk.ZYSplashActivity.class,
                launchIntent().putExtra("from_pkg", "com.store.app")).create();
        assertEquals("com.store.app", SDKCore.get().getCallingPackage());
    }

    @Test
    public void brokenConfigShowsToast() {
        Context base = new ContextWrapper(RuntimeEnvironment.getApplication().getBaseContext()) {
            @Override
            public AssetManager getAssets() {
                // An AssetManager with nothing in it, so zy_config.properties can't be opened and
                // the config error path runs.
                return new AssetManager();
            }
        };
        attach(base);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("zy_config.properties"));
    }

    @Test
    public void nonMainProcessUpdatesAndLoadsPluginsWithoutInit() throws Exception {
        // A process name with a :remote suffix is not the main process, so init must not run.
        ShadowApplication.setProcessName("com.ixrorix.example:remote");
        attach(RuntimeEnvironment.getApplication().getBaseContext());
        // Waits up to 20 s for the event plugin; the fusion plugin must be loaded too, while
        // SDKCore stays uninitialized.
        PlayGame.runUntil(() -> PluginManager.getInstance(null).getLoadedPlugin("com.zy.event") != null, 20000);
        assertNotNull(PluginManager.getInstance(null).getLoadedPlugin("com.zenvono.sdk"));
        assertFalse(SDKCore.get().isInitialized());
    }

    @Test
    public void splashShowsImageThenStartsMainActivityInOrientation() {
        com.ixrorix.sdk.ZYSplashActivity splash =
                Robolectric.buildActivity(com.ixrorix.sdk.ZYSplashActivity.class, launchIntent()).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());
        assertTrue(shadowOf(splash).getContentView() instanceof ImageView);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Nothing has started yet; advancing the main looper 1500 ms is enough for the delayed
        // start of GameActivity and for the splash to finish.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithBadConfigToastsAndFinishes() {
        // Both invalid values must appear in one toast, and the splash finishes without starting
        // anything.
        Reflect.setFieldValue(SDKProperties.get(), "mainActivityClass", "com.example.Missing");
        Reflect.setFieldValue(SDKProperties.get(), "gameScreenOrientation", "upsideDown");
        com.ixrorix.sdk.ZYSplashActivity splash =
                Robolectric.buildActivity(com.ixrorix.sdk.ZYSplashActivity.class, launchIntent()).setup().get();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.contains("com.example.Missing"));
        assertTrue(toast.contains("upsideDown"));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
