/*
 * Builds MediaBridgeActivity with a chosen Intent and checks what it starts and what it stores.
 * With an open_url extra, it opens that link as ACTION_VIEW and saves click_id and hume_channel_id
 * under bd_ keys in the example's _media preferences. Without one, it starts ZYSplashActivity with
 * CLEAR_TOP and NEW_TASK and saves nothing. Both paths add is_convert_bridge to the started Intent
 * and finish the bridge.
 */
package com.ixrorix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixrorix.sdk.core.MediaBridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the media bridge keeps ByteDance click data and opens the deep link or the game. */
@RunWith(RobolectricTestRunner.class)
public class MediaBridgeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Intent bridge(Intent intent) {
        // Only onCreate runs; the bridge must finish itself there, and the Intent it started is
        // returned, or null if it started none.
        MediaBridgeActivity activity = Robolectric.buildActivity(MediaBridgeActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private SharedPreferences media() {
        // The example package name plus _media; the bridge writes its bd_ keys into this file.
        return app.getSharedPreferences("com.ixrorix.example_media", Context.MODE_PRIVATE);
    }

    @Test
    public void deepLinkOpensWithClickDataKept() {
        Intent started = bridge(new Intent().putExtra("open_url", "game://open?x=1")
                .putExtra("click_id", "c-9").putExtra("hume_channel_id", "h-1"));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("game://open?x=1", started.getDataString());
        assertEquals("game://open?x=1", started.getStringExtra("open_url"));
        assertTrue(started.getBooleanExtra("is_convert_bridge", false));
        assertEquals("c-9", media().getString("bd_click_id", null));
        assertEquals("h-1", media().getString("bd_hume_channel_id", null));
        // A click_id_nature extra that is never supplied is still stored, as an empty string
        // rather than left absent.
        assertEquals("", media().getString("bd_click_id_nature", null));
    }

    @Test
    public void withoutDeepLinkLaunchesGame() {
        Intent started = bridge(new Intent());
        assertEquals(ZYSplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("is_convert_bridge", false));
        // Masking keeps only these two bits, so other flags on the Intent don't affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertNull(media().getString("bd_click_id", null));
        assertFalse(started.hasExtra("open_url"));
    }
}
