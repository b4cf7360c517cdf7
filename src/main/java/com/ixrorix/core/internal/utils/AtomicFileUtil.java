/*
 * Installs a file by writing a temp file beside the target and renaming it over the target. A
 * caller gets the temp path from newTempFileFor and fills it with copyAndDigestMd5, which also
 * returns the MD5. It can compare that digest and then call replaceAtomically, which leaves the
 * target read-only. deleteIfExists and cleanupOrphanTempFiles remove files, including temps from
 * writes that never reached the rename.
 */
package com.ixrorix.core.internal.utils;

import android.util.Log;

import com.ixrorix.sdk.libx.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 原子文件安装工具。
 *
 * <p>采用“写同目录临时文件 → 校验 → rename”的策略，
 * 避免进程在写入过程中意外退出时残留一个不完整的半成品文件。</p>
 */
public final class AtomicFileUtil {

    private static final String TAG = "AtomicFileUtil";

    /**
     * 安装临时文件后缀前缀，便于崩溃后清理时识别孤儿临时文件。
     *
     * <p>典型格式：{@code <finalName>.tmp_<pid>_<ts>}</p>
     */
    public static final String TMP_SUFFIX_PREFIX = ".tmp_";

    private AtomicFileUtil() {
    }

    /**
     * 构造同目录安装临时文件路径（与最终目标文件同目录，确保 rename 在同一文件系统内）。
     *
     * @param target 最终目标文件
     * @return 临时文件路径（并不会创建该文件）
     */
    public static File newTempFileFor(File target) {
        // Pid and nanoTime make the name unique per process and call, e.g.
        // a.apk.tmp_1234_987654321; cleanupOrphanTempFiles finds such files by TMP_SUFFIX_PREFIX.
        return new File(target.getAbsolutePath() + TMP_SUFFIX_PREFIX + android.os.Process.myPid() + "_" + System.nanoTime());
    }

    /**
     * 将输入流拷贝到指定的临时文件，同时计算 MD5，并尽量在关闭前执行 fsync。
     *
     * @param in 输入流；调用方负责在本方法返回后关闭流
     * @param tempFile 安装时使用的临时文件
     * @return 计算得到的 MD5（小写 16 进制）
     * @throws IOException 写入或读取失败，或 MD5 不可用时抛出
     */
    public static String copyAndDigestMd5(InputStream in, File tempFile) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("当前环境不支持 MD5 算法", e);
        }
        // The input stream is read to EOF but never closed here. If reading or writing throws, the
        // partial temp file stays on disk for the caller to delete.
        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            byte[] buf = new byte[8 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                // The digest receives exactly the bytes just written, so it describes the temp
                // file's content.
                digest.update(buf, 0, len);
            }
            out.flush();
            try {
                out.getFD().sync();
            } catch (IOException e) {
                // fsync 失败不中断写入，仅记录日志。
                Logger.track(TAG, "写入 fsync 失败: " + tempFile.getAbsolutePath() + ", err=" + e.getMessage());
            }
        }
        // toHex turns the 16-byte MD5 into 32 lowercase hex characters.
        return toHex(digest.digest());
    }

    /**
     * 通过 rename 将临时文件安装到目标位置，并尽量将文件设置为只读以防止后续修改。
     *
     * @param temp 已写入/已关闭的临时文件
     * @param target 最终目标文件路径
     * @throws IOException 创建目录、删除旧目标或 rename 失败时抛出
     */
    public static void replaceAtomically(File temp, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建目录: " + parent.getAbsolutePath());
        }
        // The temp file is made read-only before the rename so the target carries the flag; a
        // failure here is only logged.
        if (!temp.setReadOnly()) {
            Log.w(TAG, "无法将临时文件设置为只读: " + temp.getAbsolutePath());
        }
        if (!temp.renameTo(target)) {
            // 先删除已存在的目标后再试一次，仍失败则报错。
            temp.setWritable(true);
            if (target.exists()) {
                target.setWritable(true);
                if (!target.delete()) {
                    // On each failing path temp is deleted before the throw, so a caller that
                    // catches the IOException has no leftover temp.
                    temp.delete();
                    throw new IOException("无法删除已存在的目标文件: " + target.getAbsolutePath());
                }
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("文件原子替换失败: " + target.getAbsolutePath());
            }
            if (!target.setReadOnly()) {
                Log.w(TAG, "无法将目标文件设置为只读: " + target.getAbsolutePath());
            }
            return;
        }
        if (!target.setReadOnly()) {
            Log.w(TAG, "无法将目标文件设置为只读: " + target.getAbsolutePath());
        }
    }

    /**
     * 安静地删除文件（不关心是否真的删除成功）。
     *
     * @param file 待删除文件，允许为 {@code null}
     */
    public static void deleteIfExists(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            // Clears the read-only flag that replaceAtomically sets before deleting; any Throwable
            // is swallowed and the delete result is ignored.
            file.setWritable(true);
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 扫描并清理指定目录下崩溃后遗留的孤儿临时文件（{@code *.tmp_<pid>_<ts>}）。
     */
    public static void cleanupOrphanTempFiles(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f == null || !f.isFile()) {
                continue;
            }
            // Matches by substring on regular files directly in dir, without recursion and
            // regardless of which process created them.
            if (f.getName().contains(TMP_SUFFIX_PREFIX)) {
                deleteIfExists(f);
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking maps a negative byte to 0..255. Values under 0x10 get a leading zero so each
            // byte yields two characters, e.g. 0x0A becomes 0a.
            int v = b & 0xFF;
            if (v < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }
}
