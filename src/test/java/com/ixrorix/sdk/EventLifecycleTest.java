/*
 * Verifies that event calls made through the SDK reach the EventCore log with public data merged
 * in, and that every activity lifecycle call reaches the platform. Log output under fixed tags is
 * the evidence in both tests.
 */
package com.ixrorix.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ixrorix.example.GameActivity;
import com.ixrorix.sdk.api.ZYLifecycle;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.impl.ZYEventImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

/** Jobs 13 and 14: events reach EventCore from the com.zy.event plugin; lifecycle reaches the fusion. */
public class EventLifecycleTest extends SdkTestBase {

    @Test
    public void eventsReachEventCoreWithPublicData() throws Exception {
        loggedInGame();
        // loggedInGame has already run GameActivity's onLogin, so event init and the login event
        // are logged before anything here runs.
        assertTrue(logged("EventCore", "ZYEventImpl init appId=10001"));
        assertTrue(logged("EventCore", "pushEvent login@ExampleGame {level=1}"));

        ZYEventImpl event = SDKCore.get().getEvent();
        HashMap<String, Object> pairs = new HashMap<>();
        pairs.put("server", "s1");
        event.addOrUpdatePublicData(pairs);
        // Both public-data overloads are used, and either adds to the same shared set.
        event.addOrUpdatePublicData("channel", "zy");
        HashMap<String, Object> props = new HashMap<>();
        props.put("vip", 2);
        event.userSet("home", props);
        HashMap<String, Integer> add = new HashMap<>();
        add.put("coins", 5);
        event.userAdd("home", add);
        event.userOnce("home", props);
        event.removePublicData("server");
        event.userUnset("home", "vip", "coins");
        event.userDel("home");
        // Each user-property call logs its own map merged with the current public data.
        assertTrue(logged("EventCore", "userSet home {channel=zy, server=s1, vip=2}"));
        assertTrue(logged("EventCore", "userAdd home {channel=zy, coins=5, server=s1}"));
        assertTrue(logged("EventCore", "userOnce home {channel=zy, server=s1, vip=2}"));
        // After server is removed only channel remains, and the unset keys keep the order they
        // were given in.
        assertTrue(logged("EventCore", "userUnset home[vip, coins] {channel=zy}"));
        assertTrue(logged("EventCore", "userDel home {channel=zy}"));
    }

    @Test
    public void lifecycleReachesFusion() throws Exception {
        GameActivity game = loggedInGame();
        // A second activity is driven by a controller: setup yields onStart and onResume, and the
        // chained calls then add save, pause, stop, restart and destroy.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        controller.saveInstanceState(new Bundle()).pause().stop().restart().destroy();
        // The callbacks the controller does not drive here are called on the lifecycle directly,
        // with the first game.
        ZYLifecycle lifecycle = SDKCore.get().getLifecycle();
        lifecycle.onActivityResult(game, 7, 1, null);
        lifecycle.onRequestPermissionsResult(game, 8, new String[]{"camera"}, new int[]{0});
        lifecycle.onNewIntent(game, new Intent("open"));
        lifecycle.onConfigurationChanged(game, new Configuration());
        lifecycle.onRestoreInstanceState(game, new Bundle());
        // Each expected entry is the method name followed by selected arguments, such as
        // onActivityResult[7, 1] for request 7 and result 1.
        for (String call : new String[]{"onStart[]", "onResume[]", "onSaveInstanceState[]", "onPause[]", "onStop[]",
                "onRestart[]", "onDestroy[]", "onActivityResult[7, 1]", "onRequestPermissionsResult[8, [camera]]",
                "onNewIntent[Intent { act=open }]", "onConfigurationChanged[0]", "onRestoreInstanceState[]"}) {
            // The entry doubles as the failure message, naming the missing call.
            assertTrue(call, logged("PlatformSDK", call));
        }
    }
}
