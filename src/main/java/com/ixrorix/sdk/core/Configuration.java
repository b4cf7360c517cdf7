/*
 * Finds per-process plugin directories and builds the local plugin list. The cache and update
 * directories sit under the app data directory and are keyed by a hash of the process name.
 * getPlugins starts from the list bundled in assets/versions.json and overlays the entries that
 * savePlugins stored in shared preferences. The nested classes are plain JSON shapes: remote
 * components with their versions, and a set of local components with one version each.
 */
package com.ixrorix.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.ixrorix.core.utils.RunUtil;
import com.ixrorix.sdk.libx.GsonX;
import com.ixrorix.sdk.libx.Md5X;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 各配置文件的读取写入类
 */
public class Configuration {
    private static final String PREF_NAME = "com.zenvono.pay_0";
    private static final String PREF_KEY_PLUGIN = "pref_key_plugins";

    private static final String PLUGIN_DIR = "plugins";
    
    public static String getAssetsDir() {
        return PLUGIN_DIR;
    }
    
    public static File getCachePluginDir(Context context) {
        // Taking the parent of filesDir gives the app data directory, so the result is
        // data/zy_plugins/cache/md5(processName)/, which gives each process its own directory. The
        // mkdirs result is not checked.
        File dir = new File(context.getFilesDir().getParentFile(),
                "zy_plugins/cache/" + Md5X.getMD5(RunUtil.getCurrentProcessName(context)) + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
    
    public static File getUpdatePluginDir(Context context) {
        // Same layout as the cache directory, but under zy_plugins/update/.
        File dir = new File(context.getFilesDir().getParentFile(),
                "zy_plugins/update/" + Md5X.getMD5(RunUtil.getCurrentProcessName(context)) + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
    
    public static class RemotePlugin {
        public String component_name;
        
        public List<RemotePluginVersion> versions = new ArrayList<>();
        public boolean isEnabled = false;
    }

    public static class RemotePluginVersion {
        public int version_num;
        public String update_url;
        public Map<String, Object> update_info;
    }
    
    public static class RemotePlugins {
        public List<RemotePlugin> components;
    }

    /**
     * Equality and hashCode use component_name only, so a set holds at most one entry per
     * component, whatever its version.
     */
    public static class LocalPlugin {
        public String component_name;
        public int version_num;
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LocalPlugin that = (LocalPlugin) o;

            return component_name.equals(that.component_name);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(component_name);
        }
    }

    public static class LocalPlugins {
        public Set<LocalPlugin> components;
    }
    
    public static LocalPlugins getPlugins(Context context) {
        StringBuilder builder = new StringBuilder();
        // A missing or unreadable versions.json is swallowed and leaves the builder empty, so
        // assetPlugins stays null.
        try (InputStream inputStream = context.getAssets().open("versions.json")) {
            byte[] bytes = new byte[4096];
            int len = -1;
            while ((len = inputStream.read(bytes)) != -1) {
                builder.append(new String(bytes, 0, len));
            }
        } catch (IOException ignore) {
        }
        String string = builder.toString();
        LocalPlugins assetPlugins = null;
        if (!TextUtils.isEmpty(string)) {
            assetPlugins = GsonX.fromJson(string, LocalPlugins.class);
        }
        // 读取本地保存的插件列表
        string = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .getString(PREF_KEY_PLUGIN, null);
        LocalPlugins savedPlugins = null;
        if (!TextUtils.isEmpty(string)) {
            savedPlugins = GsonX.fromJson(string, LocalPlugins.class);
        }
        // Saved entries replace asset entries of the same name, and saved names absent from the
        // assets are dropped. For example, assets {a:1, b:1} plus saved {a:3, c:2} gives {a:3,
        // b:1}. Removing before adding is needed because Set.add would keep the existing equal
        // element.
        if (savedPlugins != null && assetPlugins != null) {
            for (LocalPlugin plugin : savedPlugins.components) {
                if (assetPlugins.components.remove(plugin)) {
                    assetPlugins.components.add(plugin);
                }
            }
        }
        // Returns null whenever the asset list is absent or empty, even if a saved list exists.
        return assetPlugins;
    }
    
    public static void savePlugins(Context context, LocalPlugins plugins) {
        // apply writes asynchronously, so a getPlugins call right after sees the new value in
        // memory even before it reaches disk.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
               .edit()
               .putString(PREF_KEY_PLUGIN, GsonX.toJson(plugins))
               .apply();
    }

}
