/*
 * Checks whether locally bundled plugin components have newer versions on the backend and, if so,
 * downloads and installs them. update reads a channel code and pid from the application's manifest
 * meta-data and asks ZYApiCore.update for the remote component list. It marks each remote
 * component whose newest version is above the local one through isEnabled, then hands the list to
 * download. download runs on a new thread and fetches each marked component's zip, and
 * unzipComponentFile extracts the matching APK into the update plugin directory.
 */
package com.ixrorix.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.ixrorix.sdk.libx.GsonX;
import com.ixrorix.sdk.libx.HttpX;
import com.ixrorix.sdk.libx.Logger;
import com.ixrorix.sdk.model.ApiResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpgradeManager {

    private static final String TAG = "UpgradeManager";

    /**
     * Completion callback for update. Every call made in this class passes true, so the flag does
     * not tell a skipped check apart from a finished install.
     */
    public interface IUpdateResult {
        void onResult(boolean stopOrNot);
    }

    public static void update(final Context context, final Configuration.LocalPlugins localPlugins, final IUpdateResult iUpdateResult) {
        if (localPlugins == null) {
            iUpdateResult.onResult(true);
            return;
        }

        try {
            // 检测插件更新
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                iUpdateResult.onResult(true);
                return ;
            }

            // Maps a meta-data key to the channel code sent as companyId. Meta-data keys missing
            // from this map are ignored.
            HashMap<String, Integer> channelMap = new HashMap<>();
            channelMap.put("AF_APPID", 1);
            channelMap.put("TT_APPID", 7);
            channelMap.put("SW_APPID", 3);
            channelMap.put("WQ_APPID", 11);
            channelMap.put("YH_APPID", 12);
            channelMap.put("ZY_APPID", 8);

            int pid = 0;
            int companyId = 0;
            // Scans every meta-data key. If more than one listed key is present, the values from
            // whichever is iterated last are kept, because each match overwrites both pid and
            // companyId.
            for (String k : metaData.keySet()) {
                Integer cidNum = channelMap.get(k);
                if (cidNum == null) {
                    continue;
                }

                companyId = cidNum;
                // Bundle.getInt returns 0 when the value is absent or not an int, so a
                // string-typed entry gives pid 0 and no update check.
                pid = metaData.getInt(k);
            }

            if (pid <= 0) {
                // 无需更新插件
                iUpdateResult.onResult(true);
                return ;
            }

            // 请求更新插件
            ZYApiCore.update(pid, companyId, localPlugins, new HttpX.IPlainTextResult() {
                @Override
                public void onResult(String data) {
                    // A null parse result or a nonzero code means the check failed, and the app
                    // carries on without updating.
                    ApiResult<Configuration.RemotePlugins> apiResult = GsonX.fromJson(data, new TypeToken<ApiResult<Configuration.RemotePlugins>>(){}.getType());
                    if (apiResult == null || apiResult.code != 0) {
                        // 当前网络异常 / 接口异常
                        iUpdateResult.onResult(true);
                        return ;
                    }

                    Configuration.RemotePlugins remotePlugins = apiResult.data;
                    boolean hasUpdateTask = false;
                    // Matching is by component_name. For each local plugin, remote entries with
                    // that name are tried in order until one is marked. An entry with no versions
                    // or no newer version is skipped, so a later entry with the same name can
                    // still be marked.
                    for (Configuration.LocalPlugin localPlugin : localPlugins.components) {
                        for (Configuration.RemotePlugin remotePlugin : remotePlugins.components) {
                            if (!localPlugin.component_name.equals(remotePlugin.component_name)) {
                                continue;
                            }

                            if (remotePlugin.versions.isEmpty()) {
                                continue;
                            }

                            // 判断是否需要下载新的组件版本
                            if (localPlugin.version_num >= remotePlugin.versions.get(remotePlugin.versions.size() - 1).version_num) {
                                continue;
                            }

                            // 标识为需要更新
                            remotePlugin.isEnabled = true;
                            hasUpdateTask = true;
                            break;
                        }
                    }

                    if (!hasUpdateTask) {
                        // 当前没有新的更新版本
                        iUpdateResult.onResult(true);
                        return ;
                    }

                    // 执行更新下载
                    download(context.getApplicationContext(), remotePlugins, new IUpdateResult() {
                        @Override
                        public void onResult(boolean stopOrNot) {
                            iUpdateResult.onResult(stopOrNot);
                        }
                    });
                }

                @Override
                public void onError(int code, String msg) {
                    // 请求更新时异常
                    iUpdateResult.onResult(true);
                }
            });
        } catch (Exception e) {
            // 其它异常
            Logger.track(TAG, "更新检查异常: " + Log.getStackTraceString(e));
            iUpdateResult.onResult(true);
        }
    }

    private static void download(final Context context, final Configuration.RemotePlugins remotePlugins, final IUpdateResult iUpdateResult) {
        // Components are downloaded one after another on a single new thread. A failure for one is
        // logged and the loop moves on to the next.
        new Thread() {
            @Override
            public void run() {
                super.run();

                for (Configuration.RemotePlugin remotePlugin : remotePlugins.components) {
                    if (!remotePlugin.isEnabled) {
                        continue;
                    }

                    HttpURLConnection connection = null;
                    try {
                        // 下载升级文件
                        URL url = new URL(remotePlugin.versions.get(remotePlugin.versions.size() - 1).update_url);
                        connection = (HttpURLConnection) url.openConnection();
                        // Only a 5-second connect timeout is set; no read timeout is set here.
                        connection.setConnectTimeout(5 * 1000);
                        connection.setRequestMethod("GET");
                        int code = connection.getResponseCode();
                        // Any status other than 200 skips the component without logging.
                        if (code == HttpURLConnection.HTTP_OK) {
                            // The zip is saved as <component_name>.zip in the update plugin
                            // directory and replaces any earlier download with that name.
                            File file = new File(Configuration.getUpdatePluginDir(context), remotePlugin.component_name + ".zip");
                            // A failed mkdirs is only logged. The FileOutputStream below then
                            // throws, and the component is skipped through the catch.
                            if (!file.getParentFile().isDirectory()) {
                                if (!file.getParentFile().mkdirs()) {
                                    Logger.warn(TAG, "创建更新目录失败: " + file.getParentFile().getAbsolutePath());
                                }
                            }
                            // The try-with-resources closes both streams before extraction, so the
                            // zip is fully written when it is reopened.
                            try (InputStream inputStream = connection.getInputStream();
                                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                int len = 0;
                                byte[] buffer = new byte[1024];
                                while ((len = inputStream.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, len);
                                }
                                fileOutputStream.flush();
                            }

                            // 解压更新包
                            unzipComponentFile(context, file, remotePlugin.component_name);
                            // The zip is removed after extraction whether or not an APK entry was
                            // found, because unzipComponentFile reports problems only by logging.
                            file.delete();
                        }
                    } catch (Exception e) {
                        Logger.track(TAG, "下载更新异常: component=" + remotePlugin.component_name + ", err=" + Log.getStackTraceString(e));
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }

                // Runs on the worker thread once every marked component has been tried, whatever
                // the individual outcomes.
                iUpdateResult.onResult(true);
            }
        }.start();
    }

    /**
     * Extracts only the entry whose name is exactly <componentName>.apk. Other entries, including
     * an APK inside a subfolder, are ignored, and nothing is written if no such entry exists.
     */
    private static void unzipComponentFile(Context context, File file, String componentName) {
        final String apkFileName = componentName + ".apk";
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!apkFileName.equals(zipEntry.getName())) {
                    continue;
                }

                // 解压APK
                File apkFileTmp = new File(Configuration.getUpdatePluginDir(context), componentName + ".tmp");
                if (apkFileTmp.exists()) {
                    apkFileTmp.delete();
                }

                try (FileOutputStream tmpFileOutputStream = new FileOutputStream(apkFileTmp)) {
                    byte readBuffer[] = new byte[10 * 1024];
                    int readLen = 0;
                    while ((readLen = zipInputStream.read(readBuffer)) > 0) {
                        tmpFileOutputStream.write(readBuffer, 0, readLen);
                    }
                    tmpFileOutputStream.flush();
                }

                // 重命名
                File apkFile = new File(Configuration.getUpdatePluginDir(context), componentName + ".apk");
                // An APK from an earlier run was marked read-only below, so it is made writable
                // before it is deleted.
                if (apkFile.exists()) {
                    apkFile.setWritable(true);
                    apkFile.delete();
                }
                apkFileTmp.renameTo(apkFile);
                apkFile.setReadOnly();
                // Stops after the first matching entry.
                break;
            }
        } catch (IOException e) {
            Logger.track(TAG, "解压更新异常: component=" + componentName + ", err=" + Log.getStackTraceString(e));
        }
    }
}
