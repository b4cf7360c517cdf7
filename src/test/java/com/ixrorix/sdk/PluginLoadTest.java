/*
 * Exercises the plugin loading path. PluginLoader merges two overlapping extra requests into one
 * run, reuses a cached apk while its bytes are unchanged, and recopies the bundled asset when they
 * change. A corrupted cached apk is deleted together with its .fp file, and nothing is loaded.
 * Below that, ApkIntegrityUtil needs AndroidManifest.xml and a top-level dex entry.
 * DexUtil.insertDex appends a dex element and puts the library folder first in a PathClassLoader.
 * Most checks read log lines through ShadowLog, so load clears the log before each run.
 */
package com.ixrorix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixrorix.core.PluginManager;
import com.ixrorix.core.internal.utils.ApkIntegrityUtil;
import com.ixrorix.core.internal.utils.DexUtil;
import com.ixrorix.core.utils.Reflector;
import com.ixrorix.example.PlayGame;
import com.ixrorix.sdk.core.Configuration;
import com.ixrorix.sdk.core.PluginLoader;

import dalvik.system.PathClassLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 4: PluginLoader, PluginManager and DexUtil. */
public class PluginLoadTest extends SdkTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each entry carries only component_name; every other LocalPlugin field keeps its default.
     */
    private static Configuration.LocalPlugins plugins(String... names) {
        Configuration.LocalPlugins plugins = new Configuration.LocalPlugins();
        plugins.components = new HashSet<>();
        for (String name : names) {
            Configuration.LocalPlugin plugin = new Configuration.LocalPlugin();
            plugin.component_name = name;
            plugins.components.add(plugin);
        }
        return plugins;
    }

    private File cached(String fileName) {
        return new File(Configuration.getCachePluginDir(context), fileName);
    }

    private byte[] asset(String fileName) throws Exception {
        // Reads the bundled copy from assets/plugins; the cached apk must equal these bytes after
        // a recopy.
        try (InputStream in = context.getAssets().open("plugins/" + fileName)) {
            return in.readAllBytes();
        }
    }

    private void load(Configuration.LocalPlugins plugins) {
        // Clearing first keeps logged() from matching lines of an earlier load; the checks right
        // after rely on syncExtra having finished loading.
        ShadowLog.clear();
        PluginLoader.getInstance().syncExtra(context, plugins, () -> { });
    }

    @Test
    public void mergedRequestsRunOnceAndLoadedPluginClassesResolve() throws Exception {
        final AtomicInteger answers = new AtomicInteger();
        // Both requests are queued before the looper runs, so the second waits on the first: 合并等待
        // is logged, the end-of-load line appears once, and both callbacks still fire.
        PluginLoader.getInstance().extra(context, plugins("com.zy.event"), answers::incrementAndGet);
        PluginLoader.getInstance().extra(context, plugins("com.zy.event"), answers::incrementAndGet);
        PlayGame.runUntil(() -> answers.get() == 2, 20000);
        assertTrue(logged("PluginLoader", "合并等待"));
        assertEquals(1, ShadowLog.getLogsForTag("PluginLoader").stream().filter(l -> l.msg.equals("插件加载流程结束")).count());

        ClassLoader loader = PluginManager.getInstance(null).getLoadedPlugin("com.zy.event").getClassLoader();
        assertEquals("com.zy.event.EventCore", loader.loadClass("com.zy.event.EventCore").getName());
        // Native libraries of each plugin go into <package>/lib under the private zydexs
        // directory.
        assertTrue(new File(context.getDir("zydexs", Context.MODE_PRIVATE), "com.zy.event/lib").isDirectory());
        assertNull(PluginManager.getInstance(null).getLoadedPlugin("com.unknown"));
    }

    @Test
    public void unchangedCacheIsReusedAndChangedCacheReplaced() throws Exception {
        load(plugins("com.zy.event"));
        File apk = cached("com.zy.event.apk");
        // The first load copies the asset into the cache and logs updated=true; the same request
        // again logs updated=false.
        assertTrue(logged("PluginLoader", "updated=true"));

        load(plugins("com.zy.event"));
        assertTrue(logged("PluginLoader", "updated=false"));

        apk.setWritable(true);
        try (FileOutputStream out = new FileOutputStream(apk, true)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The three appended bytes no longer match the stored fingerprint, so this load copies the
        // asset again and the file equals it byte for byte.
        load(plugins("com.zy.event"));
        assertTrue(logged("PluginLoader", "updated=true"));
        assertArrayEquals(asset("com.zy.event.apk"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void corruptCachedPluginIsDroppedWithItsFingerprint() throws Exception {
        load(plugins("com.zy.event"));
        File apk = cached("com.zy.event.apk");
        apk.setWritable(true);
        // Zeros of the same length leave the size unchanged, yet the check fails: the failure is
        // logged under AF_SDK:PluginLoader, nothing loads, and both the apk and .fp are deleted.
        Files.write(apk.toPath(), new byte[(int) apk.length()]);

        load(plugins("com.zy.event"));
        assertTrue(logged("AF_SDK:PluginLoader", "插件文件校验失败"));
        assertFalse(logged("PluginLoader", "插件加载成功"));
        assertFalse(apk.exists());
        assertFalse(cached("com.zy.event.apk.fp").exists());
    }

    /**
     * Each entry's content is its own name as bytes; only the entry names matter to the integrity
     * checks.
     */
    private static File zip(File dir, String name, String... entries) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes());
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void integrityNeedsManifestAndTopLevelDex() throws Exception {
        File dir = context.getCacheDir();
        // Without a manifest, classes.dex fails. A dex under assets/ doesn't count, while a
        // manifest plus a top-level classes2.dex passes. A missing file returns false instead of
        // throwing.
        assertFalse(ApkIntegrityUtil.validate(zip(dir, "a.apk", "classes.dex")));
        assertFalse(ApkIntegrityUtil.validate(zip(dir, "b.apk", "AndroidManifest.xml", "assets/classes2.dex")));
        assertTrue(ApkIntegrityUtil.validate(zip(dir, "c.apk", "AndroidManifest.xml", "classes2.dex")));
        assertFalse(ApkIntegrityUtil.validate(new File(dir, "missing.apk")));
    }

    @Test
    public void insertDexAppendsElementAndPrependsLibraryDir() throws Exception {
        File apk = new File(context.getCacheDir(), "plugin.apk");
        Files.write(apk.toPath(), asset("com.zy.event.apk"));
        File libDir = new File(context.getCacheDir(), "lib");
        libDir.mkdirs();
        // A real PathClassLoader over the apk gives a pathList whose fields can be read before and
        // after insertion.
        PathClassLoader host = new PathClassLoader(apk.getAbsolutePath(), getClass().getClassLoader());
        Object pathList = Reflector.with(host).field("pathList").get();
        Object before = Reflector.with(pathList).field("dexElements").get();

        DexUtil.insertDex(apk, context.getCacheDir().getAbsolutePath(), host, libDir);

        Object after = Reflector.with(pathList).field("dexElements").get();
        // The new element goes after the existing ones: the count grows by one, and index 0 is
        // still the same object.
        assertEquals(Array.getLength(before) + 1, Array.getLength(after));
        assertSame(Array.get(before, 0), Array.get(after, 0));
        List<?> libs = (List<?>) Reflector.with(pathList).field("nativeLibraryDirectories").get();
        // libDir comes first among the native library directories, and nativeLibraryPathElements
        // gets a NativeLibraryElement at index 0.
        assertEquals(libDir, libs.get(0));
        Object[] elements = (Object[]) Reflector.with(pathList).field("nativeLibraryPathElements").get();
        assertEquals("dalvik.system.DexPathList$NativeLibraryElement", elements[0].getClass().getName());
    }
}
