package com.ixrorix.sdk;

import com.ixrorix.core.PluginManager;
import com.ixrorix.example.GameActivity;
import com.ixrorix.example.PlayGame;
import com.ixrorix.sdk.core.FusionHelper;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.core.ZYApiCore;
import com.ixrorix.sdk.libx.Reflect;
import com.ixrorix.stubs.SdkBackend;
import com.zenvono.sdk.PlatformSDK;

import org.junit.After;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example game on Robolectric with the backend stand-in; singletons are reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected SdkBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = PlayGame.startBackend();
    }

    @After
    public void reset() {
        backend.stop();
        SDKCore core = SDKCore.get();
        for (String field : new String[]{"isInitialized", "isInitializing"}) {
            Reflect.setFieldValue(core, field, false);
        }
        for (String field : new String[]{"userInfo", "callback", "application", "callingPackage"}) {
            Reflect.setFieldValue(core, field, null);
        }
        Reflect.setFieldValue(core.getUser(), "exitTime", 0L);
        Reflect.setFieldValue(core.getApi(), "mobileBindCode", null);
        Reflect.setFieldValue(core.getApi(), "mobileUnbindCode", null);
        Reflect.setStaticFieldValue(PluginManager.class, "sInstance", null);
        Reflect.setStaticFieldValue(ZYApiCore.class, "appX", null);
        Reflect.setStaticFieldValue(PlatformSDK.class, "paid", false);
        Reflect.setFieldValue(PlatformSDK.get(), "channelOpenId", null);
        Reflect.setFieldValue(PlatformSDK.get(), "mobile", null);
        Reflect.setFieldValue(PlatformSDK.get(), "realName", false);
        FusionHelper.get().setUp();
    }

    /** Launches the game as Android does and waits for its init result. */
    protected GameActivity startGame() throws Exception {
        GameActivity game = PlayGame.launch();
        await(game, "273 ");
        return game;
    }

    /** Runs the main looper until the game has received a callback starting with prefix. */
    protected static String await(final GameActivity game, final String prefix) throws Exception {
        PlayGame.runUntil(() -> find(game, prefix) != null, 20000);
        return find(game, prefix);
    }

    protected static String find(GameActivity game, String prefix) {
        for (String line : game.received) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    /** Runs the game's whole flow: init, login, events, role report and one order. */
    protected GameActivity loggedInGame() throws Exception {
        GameActivity game = startGame();
        await(game, "819 ");
        return game;
    }

    /** The callbacks the game receives from here on. */
    protected static List<String> next(GameActivity game) {
        game.received.clear();
        return game.received;
    }

    /** Takes the channel SDK away, as when no fusion plugin is present. */
    protected static void withoutFusion() {
        Reflect.setFieldValue(FusionHelper.get(), "iFusion", null);
    }

    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
