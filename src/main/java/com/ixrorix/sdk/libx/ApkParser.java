/*
 * Reads package metadata from an APK file on disk; parsePackage returns null for an unreadable
 * archive, so callers must check for null before using the getters.
 */
package com.ixrorix.sdk.libx;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

/**
 * apk 包信息解析
 */
public class ApkParser {
    private final PackageInfo info;
    private final File file;

    private ApkParser(PackageInfo info, File file) {
        this.info = info;
        this.file = file;
    }

    /**
     * @return 无法解析时为 null
     */
    public static ApkParser parsePackage(Context context, File file) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        return info == null ? null : new ApkParser(info, file);
    }

    public int getVersionCode() {
        return info.versionCode;
    }

    /**
     * Returns the path of the file given to parsePackage, not one read from the package info.
     */
    public String getArchiveSourcePath() {
        return file.getAbsolutePath();
    }
}
