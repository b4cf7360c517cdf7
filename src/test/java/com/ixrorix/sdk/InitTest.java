/*
 * Drives SDK init through the example game and checks what it answers and leaves behind. A full
 * run reports 273 success and sends the component check as its first backend request. It caches
 * two plugin apks, each with a 32-byte .fp file beside it, and loads them, and a repeated init
 * answers at once. With the backend stopped, init still succeeds and loads plugins. With gameId
 * and gameKey empty, init only shows a toast and sends no callback.
 */
package com.ixrorix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrorix.core.PluginManager;
import com.ixrorix.example.GameActivity;
import com.ixrorix.sdk.api.ZYCallback;
import com.ixrorix.sdk.core.Configuration;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.core.SDKProperties;
import com.ixrorix.sdk.libx.Reflect;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 3: SDKCore.init. */
public class InitTest extends SdkTestBase {

    @Test
    public void initChecksUpdatesLoadsPluginsAndAnswers273() throws Exception {
        GameActivity game = loggedInGame();
        // Index 0 is the first callback the game got, so the 273 answer must arrive before every
        // other callback of the flow.
        assertEquals("273 true \"channel ready: pid 1001\"", game.received.get(0));
        assertTrue(SDKCore.get().isInitialized());
        assertEquals("api/component/check", backend.requests.get(0));

        File cache = Configuration.getCachePluginDir(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"company_component@normal.apk", "com.zy.event.apk"}) {
            assertTrue(new File(cache, name).isFile());
            // Each cached apk must have a fingerprint file of exactly 32 bytes next to it.
            assertEquals(32, new File(cache, name + ".fp").length());
        }
        assertNotNull(PluginManager.getInstance(null).getLoadedPlugin("com.zy.event"));
        assertNotNull(Reflect.getFieldValue(SDKCore.get().getEvent(), "eventCore"));

        // a repeated init answers at once
        final List<String> again = new ArrayList<>();
        // Init has already finished, so this call must answer synchronously: again is checked
        // right after, without running the looper.
        SDKCore.get().init(game, new ZYCallback() {
            @Override
            public <T> void onResult(int type, boolean success, T data) {
                again.add(type + " " + success);
            }
        });
        assertEquals("[273 true]", again.toString());
    }

    @Test
    public void initStillLoadsPluginsWhenUpdateCheckFails() throws Exception {
        // Stopping the backend before launch makes every request fail, yet init still answers
        // true, plugins still load, and the 546 answer comes back false.
        backend.stop();
        GameActivity game = startGame();
        assertTrue(find(game, "273 ").startsWith("273 true"));
        await(game, "546 false");
        assertNotNull(PluginManager.getInstance(null).getLoadedPlugin("com.zenvono.sdk"));
    }

    @Test
    public void initWithoutGameIdOrKeyOnlyToasts() throws Exception {
        Reflect.setFieldValue(SDKProperties.get(), "gameId", "");
        Reflect.setFieldValue(SDKProperties.get(), "gameKey", "");
        GameActivity game = com.ixrorix.example.PlayGame.launch();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.contains("gameId没有配置") && toast.contains("gameKey没有配置"));
        // The pause and the looper call give any pending work a chance to post a callback before
        // the empty list is checked.
        Thread.sleep(200);
        com.ixrorix.example.PlayGame.runUntil(() -> true, 0);
        assertTrue(game.received.isEmpty());
        assertFalse(SDKCore.get().isInitialized());
    }
}
