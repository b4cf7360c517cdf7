/*
 * Loads plugin APK files and keeps one LoadedPlugin per package name in a process-wide singleton.
 * loadPlugin reads the archive's package name and prepares a per-package directory under the
 * private zydexs folder. It then unpacks native libraries for one supported ABI, builds a
 * DexClassLoader whose parent is the host loader, registers it, and finally tries to merge the
 * plugin into the host loader. getLoadedPlugin looks plugins up by that same package name.
 */
package com.ixrorix.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.ixrorix.core.internal.utils.DexUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 插件管理器：加载插件apk并按包名登记，单例
 */
public class PluginManager {
    private static final String TAG = "PluginManager";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance; the
     * Context passed on the first call is the one kept for good.
     */
    private static volatile PluginManager sInstance;

    private final Context context;
    /**
     * Keyed by package name; loading the same package again replaces the earlier entry.
     */
    private final Map<String, LoadedPlugin> plugins = new ConcurrentHashMap<>();

    private PluginManager(Context context) {
        this.context = context;
    }

    public static PluginManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PluginManager.class) {
                if (sInstance == null) {
                    sInstance = new PluginManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 准备插件dex目录
     */
    public void init() {
        // getDir creates the folder if it is missing; the returned File is not kept.
        context.getDir("zydexs", Context.MODE_PRIVATE);
    }

    /**
     * 加载插件：独立的 DexClassLoader，按包名登记，并合并进宿主 ClassLoader
     */
    public LoadedPlugin loadPlugin(File apk) throws IOException {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        // An archive the package manager cannot parse fails the load before any directory is made.
        if (info == null || info.packageName == null) {
            throw new IOException("无法解析插件包: " + apk.getAbsolutePath());
        }
        File dexDir = new File(context.getDir("zydexs", Context.MODE_PRIVATE), info.packageName);
        File libDir = new File(dexDir, "lib");
        // Directories are created only when missing, so a reload reuses them.
        if (!libDir.isDirectory() && !libDir.mkdirs()) {
            throw new IOException("无法创建插件目录: " + libDir.getAbsolutePath());
        }
        copyNativeLibraries(apk, libDir);
        ClassLoader host = context.getClassLoader();
        // The host loader is the parent, so classes the host already has resolve from the host
        // first.
        LoadedPlugin plugin = new LoadedPlugin(new DexClassLoader(apk.getAbsolutePath(),
                dexDir.getAbsolutePath(), libDir.getAbsolutePath(), host));
        // The plugin is registered before the merge, so it stays available even when merging fails
        // below.
        plugins.put(info.packageName, plugin);
        try {
            DexUtil.insertDex(apk, dexDir.getAbsolutePath(), host, libDir);
        } catch (Exception e) {
            // 宿主 ClassLoader 不可合并时，插件仍可经自己的 ClassLoader 使用
            Log.w(TAG, "插件未合并进宿主ClassLoader: " + info.packageName + ", " + e);
        }
        return plugin;
    }

    public LoadedPlugin getLoadedPlugin(String packageName) {
        return plugins.get(packageName);
    }

    /**
     * 解出 lib/<abi>/ 下首个受支持 abi 的 so 文件
     */
    private static void copyNativeLibraries(File apk, File libDir) throws IOException {
        // ABIs are tried in the device's preference order; the first ABI with at least one file
        // wins and the others are skipped. When nothing is found, no file is copied and no error
        // is raised.
        try (ZipFile zip = new ZipFile(apk)) {
            for (String abi : Build.SUPPORTED_ABIS) {
                String prefix = "lib/" + abi + "/";
                boolean found = false;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Only files directly inside lib/<abi>/ count: lib/arm64-v8a/libgame.so is
                    // copied as libgame.so, while lib/arm64-v8a/sub/x.so is skipped.
                    if (entry.isDirectory() || !name.startsWith(prefix) || name.indexOf('/', prefix.length()) >= 0) {
                        continue;
                    }
                    found = true;
                    try (InputStream in = zip.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(new File(libDir, name.substring(prefix.length())))) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }
                }
                if (found) {
                    return;
                }
            }
        }
    }
}
