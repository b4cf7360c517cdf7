/*
 * Checks that an APK file can be fully read before it is used, and removes compiled leftovers that
 * sit next to it. validate opens the archive and reads AndroidManifest.xml to its end. It then
 * reads every entry that passes isClassesDexEntry through drainEntry, and returns false on the
 * first failure or when no dex entry exists. The delete methods remove the oat/<abi> odex, vdex
 * and art files and the whole optimize tree, all through AtomicFileUtil.deleteIfExists, so a
 * failed delete passes silently.
 */
package com.ixrorix.core.internal.utils;

import com.ixrorix.sdk.libx.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * APK 完整可读性校验工具。
 *
 * <p>仅能用 ZipFile 打开并不代表条目数据完整：文件只下载了一半、条目数据 CRC 错位或 DEX 内容损坏时，
 * 问题会被延迟到 DexFile.loadDex 时才暴露。</p>
 *
 * <p>本工具要求存在 AndroidManifest.xml，且 APK 内至少有一个 classes*.dex，
 * 所有 classes.dex / classes[N].dex 条目都能完整读取，以便提前拒绝损坏或不完整的文件。</p>
 *
 * <p>该校验是完整性保护，不替代 MD5、签名或安全来源校验。</p>
 */
public final class ApkIntegrityUtil {

    private static final String TAG = "ApkIntegrityUtil";

    /** 主 DEX 入口。 */
    private static final String ENTRY_CLASSES = "classes.dex";

    /** secondary DEX 命名约定：classes2.dex、classes3.dex、... */
    private static final String DEX_NAME_PREFIX = "classes";
    private static final String DEX_NAME_SUFFIX = ".dex";

    private ApkIntegrityUtil() {
    }

    /**
     * 校验 APK 文件可作为 zip 完整打开，且 AndroidManifest.xml 与所有 classes*.dex 条目均可完整读取。
     *
     * <p>通过 ZipFile 打开说明 Central Directory 可用，不能保证 Entry 数据或 DEX 内容可用；
     * 因此需要读取条目内容进行验证。</p>
     *
     * @param file 待校验 APK，允许为 null（返回 false）
     * @return true 表示 APK 可完整读取；false 表示疑似不完整，应拒绝使用
     */
    public static boolean validate(File file) {
        // An empty or missing file is rejected here, before ZipFile is opened, so nothing is
        // logged for it.
        if (file == null || !file.exists() || file.length() <= 0) {
            return false;
        }
        int dexCount = 0;
        // Any Throwable ends in the catch below and yields false, including the ZipException from
        // opening a non-zip file; try-with-resources closes the archive on every return inside.
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            // The manifest is checked before the loop, so an APK without it fails even if its dex
            // entries are readable.
            if (manifest == null || !drainEntry(zip, manifest)) {
                return false;
            }
            Enumeration<? extends ZipEntry> it = zip.entries();
            while (it.hasMoreElements()) {
                ZipEntry entry = it.nextElement();
                // Only top-level names match, because lib/classes2.dex fails the prefix test and
                // is skipped unread.
                if (entry == null || entry.isDirectory() || !isClassesDexEntry(entry.getName())) {
                    continue;
                }
                if (!drainEntry(zip, entry)) {
                    return false;
                }
                dexCount++;
            }
        } catch (Throwable e) {
            Logger.track(TAG, "APK 校验异常: " + file.getAbsolutePath() + ", err=" + safeMessage(e));
            return false;
        }
        // Reached only after every matched dex has drained; an archive with a manifest but no
        // classes*.dex still fails.
        if (dexCount == 0) {
            Logger.track(TAG, "APK 缺少 classes*.dex: " + file.getAbsolutePath());
            return false;
        }
        return true;
    }

    /** 判断 entry 名是否为 classes.dex 或 classes[N].dex。 */
    static boolean isClassesDexEntry(String name) {
        if (name == null) {
            return false;
        }
        // Matched up front because the digit check below would reject it: for classes.dex,
        // numberEnd is 11 - 4 = 7, which is not greater than numberStart 7.
        if (ENTRY_CLASSES.equals(name)) {
            return true;
        }
        if (!name.startsWith(DEX_NAME_PREFIX) || !name.endsWith(DEX_NAME_SUFFIX)) {
            return false;
        }
        int numberEnd = name.length() - DEX_NAME_SUFFIX.length();
        int numberStart = DEX_NAME_PREFIX.length();
        if (numberEnd <= numberStart) {
            return false;
        }
        // Every character between prefix and suffix must be an ASCII digit. For classes2.dex the
        // range [7, 8) holds '2' and passes, while classesX.dex fails; classes01.dex also passes.
        for (int i = numberStart; i < numberEnd; i++) {
            char c = name.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * 删除 APK 同目录下 oat/&lt;abi&gt;/ 中对应的 odex、vdex、art 残留文件。
     *
     * @param master APK 文件
     */
    public static void deleteOatArtifacts(File master) {
        if (master == null) {
            return;
        }
        File parent = master.getParentFile();
        if (parent == null) {
            return;
        }
        String base = master.getName();
        // The extension is stripped so plugin.apk maps to oat/<abi>/plugin.odex, .vdex and .art; a
        // name without .apk is used whole.
        if (base.endsWith(".apk")) {
            base = base.substring(0, base.length() - 4);
        }
        File oatDir = new File(parent, "oat");
        if (!oatDir.exists() || !oatDir.isDirectory()) {
            return;
        }
        File[] arches = oatDir.listFiles();
        if (arches == null) {
            return;
        }
        for (File arch : arches) {
            if (arch == null || !arch.isDirectory()) {
                continue;
            }
            AtomicFileUtil.deleteIfExists(new File(arch, base + ".odex"));
            AtomicFileUtil.deleteIfExists(new File(arch, base + ".vdex"));
            AtomicFileUtil.deleteIfExists(new File(arch, base + ".art"));
        }
        // Logged whenever an oat directory exists, whether or not any of the three files were
        // there.
        Logger.track(TAG, "已清理插件 oat/odex 残留: " + base);
    }

    /**
     * 递归删除插件的 dex 优化目录。
     *
     * @param optimizeDir 插件 dex 优化目录
     */
    public static void deleteOptimizeDirArtifacts(File optimizeDir) {
        if (optimizeDir == null || !optimizeDir.exists()) {
            return;
        }
        deleteRecursively(optimizeDir);
        Logger.track(TAG, "已清理插件 dex 优化目录: " + optimizeDir.getAbsolutePath());
    }

    /**
     * 同时清理 oat artifacts 和 optimize dir artifacts。
     *
     * @param master APK 文件
     * @param optimizeDir 插件 dex 优化目录
     */
    public static void deleteAllOptimizationArtifacts(File master, File optimizeDir) {
        deleteOatArtifacts(master);
        deleteOptimizeDirArtifacts(optimizeDir);
    }

    /**
     * Depth-first, because a directory is only deleted after its children. A null listFiles result
     * still lets the directory delete be attempted.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        AtomicFileUtil.deleteIfExists(file);
    }

    /**
     * Reads the entry to its end and discards the bytes. A truncated or corrupt entry throws while
     * being read or inflated, and that is logged with the entry name and turned into false.
     */
    private static boolean drainEntry(ZipFile zip, ZipEntry entry) {
        try (InputStream in = zip.getInputStream(entry)) {
            byte[] buf = new byte[8192];
            while (in.read(buf) != -1) {
                // 继续读取直到 EOF，强制触发 CRC 校验。
            }
            return true;
        } catch (Throwable e) {
            Logger.track(TAG, "APK entry 校验失败: " + entry.getName() + ", err=" + safeMessage(e));
            return false;
        }
    }

    /**
     * Falls back to the class name, so an exception with no message logs as e.g.
     * NullPointerException rather than null.
     */
    private static String safeMessage(Throwable e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
