/*
 * Copies plugin APKs bundled in assets into a cache directory, checks and parses them, hands the
 * survivors to PluginManager, and reports completion on the main thread. extra runs the work on
 * one background thread and merges overlapping requests: callbacks queue in pendingResults under
 * extraLock and are all released together when the running task ends. syncExtra copies each asset
 * while hashing it, and keeps the cached copy when the .fp sidecar MD5 and the byte length both
 * match. It then validates and parses each file, loads every surviving path and saves the
 * refreshed config. On API 25 and lower only the two main plugin names are handled, using their
 * legacy APK names.
 */
package com.ixrorix.sdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixrorix.core.PluginManager;
import com.ixrorix.core.internal.utils.ApkIntegrityUtil;
import com.ixrorix.core.internal.utils.AtomicFileUtil;
import com.ixrorix.sdk.libx.ApkParser;
import com.ixrorix.sdk.libx.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 插件加载与就绪调度器。
 * <p>
 * 单例；并发请求在 extraLock 内合并，插件复制时同步计算 MD5 并写入 .fp 指纹文件。
 */
public class PluginLoader {
    private static final String TRACK_TAG = "PluginLoader";

    /** Android 7.x 及以下仅加载的主体插件。 */
    private static final String MAIN_PLUGIN_NORMAL = "company_component@normal";
    /**
     * Together with MAIN_PLUGIN_NORMAL, these are the only names isMainPlugin accepts; on legacy
     * runtimes every other component is skipped.
     */
    private static final String MAIN_PLUGIN_PV = "company_component@pv";
    private static final String LEGACY_PLUGIN_SUFFIX = "_legacy";

    /** 插件指纹侧车文件扩展名（内容为 MD5） */
    private static final String SIG_EXT = ".fp";

    // 单例实例
    private static final PluginLoader INSTANCE = new PluginLoader();

    // 单线程执行器，确保插件加载在后台线程顺序执行
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    // 主线程Handler，用于在主线程回调结果
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards pendingResults and isExtraInProgress; both are read or changed only while holding it.
     */
    private final Object extraLock = new Object();
    private final ArrayList<ExtraResult> pendingResults = new ArrayList<>();
    /**
     * Set from the moment extra schedules a task until dispatchPendingResultsOnMainThread runs;
     * while it is set, new requests only queue their callback.
     */
    private boolean isExtraInProgress = false;

    private PluginLoader() {
    }

    /**
     * 获取PluginLoader单例实例
     *
     * @return PluginLoader单例
     */
    public static PluginLoader getInstance() {
        return INSTANCE;
    }

    /**
     * 调度插件加载与就绪回调。
     * <p>
     * 插件加载固定在单线程后台执行；若当前正在加载，后续请求只登记回调，不再创建额外任务，
     * 待当前任务结束后一并回调。回调统一切回主线程执行。
     */
    public void extra(final Context context,
                      final Configuration.LocalPlugins localPlugins,
                      final ExtraResult extraResult) {
        // Queuing the callback and testing the flag happen as one atomic step, so a request
        // arriving while dispatch copies the queue either joins that batch or starts a new task.
        synchronized (extraLock) {
            if (extraResult != null) {
                pendingResults.add(extraResult);
            }
            // A merged request's context and localPlugins are not used; the task already running
            // works with the arguments of the request that started it.
            if (isExtraInProgress) {
                Log.i(TRACK_TAG, "插件加载进行中，本次请求合并等待当前任务完成");
                return;
            }
            isExtraInProgress = true;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The inner callback fires after syncExtra has finished loading and saving,
                    // and it releases every queued callback at once.
                    syncExtra(context, localPlugins, new ExtraResult() {
                        @Override
                        public void onResult() {
                            dispatchPendingResultsOnMainThread();
                        }
                    });
                } catch (Throwable t) {
                    // If syncExtra throws before calling back, dispatching here still clears the
                    // flag and releases the queue; without this, later requests would only queue
                    // and never run.
                    Log.e(TRACK_TAG, "插件加载任务异常中断", t);
                    dispatchPendingResultsOnMainThread();
                }
            }
        });
    }

    /**
     * 将等待中的所有回调切回主线程，并在当前任务结束后清空待执行队列。
     */
    private void dispatchPendingResultsOnMainThread() {
        final ArrayList<ExtraResult> callbacks;
        synchronized (extraLock) {
            // Copying and then clearing under the lock hands this batch to the main thread and
            // reopens extra for new tasks, so callbacks added afterwards belong to the next task.
            callbacks = new ArrayList<>(pendingResults);
            pendingResults.clear();
            isExtraInProgress = false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Callbacks run on the main looper in the order they were registered.
                for (ExtraResult callback : callbacks) {
                    if (callback == null) {
                        continue;
                    }
                    // Each callback is caught on its own, so one that throws does not stop the
                    // rest.
                    try {
                        callback.onResult();
                    } catch (Throwable cbT) {
                        Log.e(TRACK_TAG, "插件加载回调执行失败", cbT);
                    }
                }
            }
        });
    }

    /**
     * 执行实际插件加载并在结束后回调；经 {@link #extra} 调用时在单线程池中执行。
     */
    public void syncExtra(Context context, Configuration.LocalPlugins localPlugins, ExtraResult extraResult) {
        // 防止本地插件配置为空
        if (localPlugins == null || localPlugins.components == null) {
            // With no config there is nothing to copy, load or save, but the callback still fires
            // so extra's queue is released.
            Log.w(TRACK_TAG, "插件配置为空，跳过插件加载并立即回调");
            extraResult.onResult();
            return;
        }
        
        // 获取插件缓存目录和assets目录
        File cacheDir = Configuration.getCachePluginDir(context);
        String assetsDir = Configuration.getAssetsDir();

        // 清理上一轮残留的临时拷贝文件
        AtomicFileUtil.cleanupOrphanTempFiles(cacheDir);

        Log.i(TRACK_TAG, "开始加载插件，assets目录: " + assetsDir 
                + "，缓存目录: " + cacheDir.getAbsolutePath());
        Log.i(TRACK_TAG, "插件数量: " + (localPlugins.components == null ? 0 : localPlugins.components.size()));

        // Read once per run; when true, only MAIN_PLUGIN_NORMAL and MAIN_PLUGIN_PV pass the filter
        // below.
        boolean legacyRuntime = isLegacyMainPluginOnlyRuntime();
        if (legacyRuntime) {
            Log.w(TRACK_TAG, "Android 7.x 仅加载主体 legacy 插件，跳过全部功能插件");
        }

        // 准备待加载插件路径列表
        ArrayList<String> installPathList = new ArrayList<>();

        // 第一阶段：遍历所有插件，检查更新并复制最新版本
        for (Configuration.LocalPlugin plugin : localPlugins.components) {
            if (legacyRuntime && !isMainPlugin(plugin.component_name)) {
                Log.w(TRACK_TAG, "跳过功能插件: " + plugin.component_name);
                continue;
            }
            String fileName = getPluginFileName(plugin.component_name);
            try {
                // 获取缓存目录中的目标文件
                File file = new File(cacheDir, fileName);
                Log.d(TRACK_TAG, "准备加载插件: " + fileName + "，缓存路径: " + file.getAbsolutePath());

                PrepareResult prepareResult;
                try {
                    // An IOException from creating the directory, reading the asset or replacing
                    // the file skips only this plugin, and the others continue.
                    prepareResult = prepareCacheFile(context, assetsDir, fileName, file);
                } catch (IOException copyErr) {
                    // 复制失败则跳过本插件
                    Log.e(TRACK_TAG, "准备插件缓存失败: " + fileName, copyErr);
                    continue;
                }

                // 插件已更新，删除旧的优化产物
                if (prepareResult.updated) {
                    try {
                        // New bytes make earlier optimized output stale. The directory is resolved
                        // from the replaced file, so it follows that file's package name. A failed
                        // cleanup is ignored and loading goes on.
                        ApkIntegrityUtil.deleteAllOptimizationArtifacts(file, resolvePluginOptimizeDir(context, file));
                    } catch (Throwable optCleanupErr) {
                        // 忽略清理失败
                    }
                }

                // 校验插件文件
                if (!ApkIntegrityUtil.validate(file)) {
                    // A file that fails validation is deleted together with its sidecar, so the
                    // next run finds no fingerprint and copies the asset again.
                    Logger.track(TRACK_TAG, "插件文件校验失败，已清理并跳过加载: "
                            + fileName);
                    cleanupBrokenPluginArtifacts(context, file);
                    continue;
                }

                // 解析插件包
                ApkParser apkParser = ApkParser.parsePackage(context, file);
                // An unparseable package is skipped, but unlike a failed validation its cached
                // file and sidecar stay in place.
                if (apkParser == null) {
                    Log.w(TRACK_TAG, "无法解析插件: " + fileName);
                    continue;
                }

                // 更新本地插件配置信息
                plugin.version_num = apkParser.getVersionCode();

                // 保存解析后的插件路径用于后续加载
                installPathList.add(apkParser.getArchiveSourcePath());
                Log.d(TRACK_TAG, "插件已就绪: " + fileName + " (versionCode: "
                        + apkParser.getVersionCode() + ", updated=" + prepareResult.updated + ")");
            } catch (Exception e) {
                // Catches anything else thrown for one plugin so the remaining plugins are still
                // prepared.
                Log.e(TRACK_TAG, "处理插件失败: " + fileName, e);
            }
        }

        // 第二阶段：加载所有处理好的插件
        for (String plugPath : installPathList) {
            // Loading starts only after every plugin has been prepared; a failed load is logged
            // and the rest still load.
            try {
                Log.i(TRACK_TAG, "开始加载插件文件: " + plugPath);
                File pluginPackage = new File(plugPath);
                PluginManager.getInstance(context).loadPlugin(pluginPackage);
                Log.i(TRACK_TAG, "插件加载成功: " + plugPath);
            } catch (Exception e) {
                Log.e(TRACK_TAG, "加载插件失败: " + plugPath, e);
            }
        }

        // 保存插件配置信息到本地
        Configuration.savePlugins(context, localPlugins);
        // The config is saved even when some plugins failed; version_num was refreshed only for
        // plugins that parsed.
        Log.i(TRACK_TAG, "插件加载流程结束");
        extraResult.onResult();
    }

    /**
     * 根据组件名称获取对应的插件文件名。
     * <p>
     * Android 7.x 及以下的主体插件使用 legacy 包。
     *
     * @param componentName 组件名称
     * @return 对应的插件文件名
     */
    private String getPluginFileName(String componentName) {
        if (isLegacyMainPluginOnlyRuntime() && isMainPlugin(componentName)) {
            String legacyName = componentName + LEGACY_PLUGIN_SUFFIX + ".apk";
            Log.w(TRACK_TAG, "Android 7.x 使用 legacy 插件: " + legacyName);
            return legacyName;
        }
        String normalName = componentName + ".apk";
        Log.d(TRACK_TAG, "Android 8.0+ 使用新插件: " + normalName);
        return normalName;
    }

    /** API 25（Android 7.1）及以下只加载主体 legacy 插件 */
    private static boolean isLegacyMainPluginOnlyRuntime() {
        // N_MR1 is API 25, so API 25 and below count as legacy and API 26 and up do not.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
    }

    private boolean isMainPlugin(String componentName) {
        return MAIN_PLUGIN_NORMAL.equals(componentName) || MAIN_PLUGIN_PV.equals(componentName);
    }

    /**
     * 将 assets 中的插件 apk 复制到临时文件并同时计算 MD5；与现有缓存及 .fp 指纹一致时丢弃临时文件，
     * 否则以临时文件原子替换 destFile 并写入新的 .fp 指纹文件。
     *
     * @return prepareResult.updated == true 表示 destFile 字节已替换
     */
    private PrepareResult prepareCacheFile(Context context, String assetsDir, String fileName, File destFile)
            throws IOException {
        // Creates the cache directory on first use; a failed mkdirs reaches syncExtra as an
        // IOException.
        File destParent = destFile.getParentFile();
        if (destParent != null && !destParent.exists()) {
            if (!destParent.mkdirs()) {
                throw new IOException("无法创建插件缓存目录: " + destParent.getAbsolutePath());
            }
        }

        // The asset is always copied and hashed in full, even when the cache turns out to be
        // current, because the MD5 to compare is known only after reading it.
        File tmp = AtomicFileUtil.newTempFileFor(destFile);
        String assetMd5;
        try (InputStream in = context.getAssets().open(assetsDir + "/" + fileName)) {
            assetMd5 = AtomicFileUtil.copyAndDigestMd5(in, tmp);
        } catch (IOException copyErr) {
            // A partial temp file is removed before rethrowing; any left behind are also swept by
            // cleanupOrphanTempFiles at the start of the next run.
            AtomicFileUtil.deleteIfExists(tmp);
            throw copyErr;
        }

        String installedMd5 = readSideCarSig(destFile);
        // Reuse needs a readable sidecar, an equal MD5 and an equal byte length; a missing
        // sidecar, as on the first run, always forces a replace.
        if (installedMd5 != null && installedMd5.equals(assetMd5)
                && destFile.exists() && destFile.length() == tmp.length()) {
            // 当前缓存已与 assets 一致（指纹与长度均相同），丢弃临时文件
            AtomicFileUtil.deleteIfExists(tmp);
            return new PrepareResult(false);
        }

        // 原子替换：成功后旧的 destFile 已被新内容覆盖。
        try {
            // Because the file is replaced before the sidecar is written, a crash in between
            // leaves an old or absent fingerprint, which only mismatches and triggers another copy
            // next time.
            AtomicFileUtil.replaceAtomically(tmp, destFile);
        } catch (IOException renameErr) {
            AtomicFileUtil.deleteIfExists(tmp);
            throw renameErr;
        }
        // If this write fails, the next run reads no fingerprint and replaces the file again.
        writeSideCarSig(destFile, assetMd5);
        return new PrepareResult(true);
    }

    /**
     * 派生指纹文件路径，例如 x.apk -> x.apk.fp
     */
    private File sideCarSigFile(File pluginApk) {
        return new File(pluginApk.getAbsolutePath() + SIG_EXT);
    }

    /**
     * 读取侧车 MD5；文件不存在、为空、超过 128 字节或读取失败时返回 null。
     */
    private String readSideCarSig(File pluginApk) {
        File sig = sideCarSigFile(pluginApk);
        // The 128-byte cap bounds the buffer allocated below; a hex MD5 needs only 32 characters.
        if (!sig.exists() || sig.length() <= 0 || sig.length() > 128) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(sig)) {
            int len = (int) sig.length();
            byte[] raw = new byte[len];
            int read = 0;
            // Loops because read may return fewer bytes than asked for; on an early end of file,
            // only the bytes read so far are used.
            while (read < len) {
                int n = fis.read(raw, read, len - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            // trim strips a trailing newline or spaces so the text can compare equal to the
            // computed MD5.
            return new String(raw, 0, read, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 写入侧车指纹；失败只记录日志。
     */
    private void writeSideCarSig(File pluginApk, String md5Hex) {
        File sig = sideCarSigFile(pluginApk);
        try (FileOutputStream fos = new FileOutputStream(sig)) {
            fos.write(md5Hex.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            try {
                // sync pushes the fingerprint to storage; its failure is tolerated because the
                // bytes were already flushed.
                fos.getFD().sync();
            } catch (IOException syncE) {
                // 仍已 flush，忽略 sync 失败
            }
        } catch (IOException e) {
            Logger.track(TRACK_TAG, "写入插件指纹文件失败: " + e.getMessage());
        }
    }

    /**
     * 删除损坏插件，并同步清理侧车指纹与优化产物。
     */
    private void cleanupBrokenPluginArtifacts(Context context, File pluginFile) {
        if (pluginFile == null) {
            return;
        }
        // Resolved before the deletions because resolvePluginOptimizeDir must read the package
        // name from the APK while it still exists.
        File optimizeDir = resolvePluginOptimizeDir(context, pluginFile);
        AtomicFileUtil.deleteIfExists(pluginFile);
        AtomicFileUtil.deleteIfExists(sideCarSigFile(pluginFile));
        try {
            ApkIntegrityUtil.deleteAllOptimizationArtifacts(pluginFile, optimizeDir);
        } catch (Throwable ignored) {
            // 最佳努力清理，忽略失败
        }
    }

    private File resolvePluginOptimizeDir(Context context, File pluginFile) {
        // Returns null when the APK is gone or its package name can't be read; callers pass that
        // null straight to deleteAllOptimizationArtifacts.
        if (context == null || pluginFile == null || !pluginFile.exists()) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(pluginFile.getAbsolutePath(), 0);
            if (info == null || info.packageName == null || info.packageName.isEmpty()) {
                return null;
            }
            // getDir returns the app-private directory with this fixed name, creating it if
            // needed; each plugin gets a subdirectory named after its package.
            File dexsRoot = context.getDir("zydexs", Context.MODE_PRIVATE);
            return new File(dexsRoot, info.packageName);
        } catch (Throwable t) {
            Logger.track(TRACK_TAG, "解析插件优化目录失败: " + t.getMessage());
            return null;
        }
    }

    /**
     * Tells syncExtra whether destFile's bytes were replaced in this run.
     */
    private static final class PrepareResult {
        final boolean updated;

        PrepareResult(boolean updated) {
            this.updated = updated;
        }
    }

    /**
     * 插件加载完成回调接口。
     */
    public interface ExtraResult {
        /**
         * 插件加载完成后的回调方法
         */
        void onResult();
    }
}
