/*
 * Checks the plugin update step of init. When the backend publishes a higher version of
 * com.zy.event, its zip is downloaded after the component check and before login, and the apk is
 * unpacked into the update directory. An equal version is never fetched. Versions saved through
 * savePlugins are read back by getPlugins in place of the bundled ones.
 */
package com.ixrorix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixrorix.sdk.core.Configuration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Job 16: the plugin update check during init downloads and unpacks a newer component. */
public class UpgradeTest extends SdkTestBase {
    /**
     * Where an unpacked update lands; the tests compare its bytes or assert it is absent.
     */
    private final File updated = new File(Configuration.getUpdatePluginDir(RuntimeEnvironment.getApplication()),
            "com.zy.event.apk");

    private static byte[] eventApk() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("plugins/com.zy.event.apk")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void newerVersionIsDownloadedAndUnpackedBeforeLoad() throws Exception {
        byte[] apk = eventApk();
        // Versions 1 and 2 are both published, so the check must pick 2; the unpacked file
        // matching apk proves version 2's body was used.
        backend.publish("com.zy.event", 1, new byte[]{1});
        backend.publish("com.zy.event", 2, apk);
        loggedInGame();
        int download = backend.requests.indexOf("update/com.zy.event/2.zip");
        assertTrue(download > backend.requests.indexOf("api/component/check"));
        assertTrue(download < backend.requests.indexOf("api/account/company/login"));
        assertArrayEquals(apk, Files.readAllBytes(updated.toPath()));
    }

    @Test
    public void savedVersionsReplaceBundledOnes() {
        Context app = RuntimeEnvironment.getApplication();
        Configuration.LocalPlugins saved = Configuration.getPlugins(app);
        for (Configuration.LocalPlugin plugin : saved.components) {
            // Sets every saved version to 5; reading back must return 5 for each component.
            plugin.version_num = 5;
        }
        Configuration.savePlugins(app, saved);
        for (Configuration.LocalPlugin plugin : Configuration.getPlugins(app).components) {
            assertEquals(plugin.component_name, 5, plugin.version_num);
        }
    }

    @Test
    public void sameVersionIsNotDownloaded() throws Exception {
        // Publishing version 1, the same version the SDK already has, must send no update/ request
        // and unpack nothing.
        backend.publish("com.zy.event", 1, eventApk());
        loggedInGame();
        assertTrue(backend.requests.contains("api/component/check"));
        assertFalse(backend.requests.toString().contains("update/"));
        assertFalse(updated.exists());
    }
}
