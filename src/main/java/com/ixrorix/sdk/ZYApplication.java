/*
 * Boots the SDK as the app's root Application. While its base context is attached, it starts the
 * plugin manager and parses the SDK properties. In non-main processes it then runs update and
 * plugin loading. Next it forwards attach and create to the fusion implementation when one exists,
 * and it registers itself for activity lifecycle callbacks. Only onActivityCreated does any work:
 * when the launcher activity is created, it records which package started the app.
 */
package com.ixrorix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixrorix.core.PluginManager;
import com.ixrorix.core.utils.RunUtil;
import com.ixrorix.sdk.api.IFusion;
import com.ixrorix.sdk.core.FusionHelper;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.core.SDKProperties;
import com.ixrorix.sdk.libx.Reflect;

/**
 * 根级Application
 */
public class ZYApplication extends Application implements Application.ActivityLifecycleCallbacks {
    
    @Override
    protected void attachBaseContext(Context base) {
        // Runs first because the plugin manager and properties parser below use this Application
        // as a Context.
        super.attachBaseContext(base);
        
        //初始化插件管理器
        PluginManager.getInstance(this).init();
        try {
            //init新属性解析器
            SDKProperties.get().init(this);
        } catch (Exception e) {
            Toast.makeText(this, "assets目录下zy_config.properties文件解析异常，请检查", Toast.LENGTH_LONG).show();
            // Returning here skips update loading, fusion attach and callback registration, so
            // onActivityCreated never runs and no calling package is recorded.
            return;
        }
        
        //非主进程：更新检测和插件加载
        if (!RunUtil.isMainProcess(this)) {
            // The main process skips this step and goes straight to fusion setup.
            SDKCore.get().updateAndLoad(base);
        }
        
        //各厂商融合FusionHelper初始化
        IFusion iFusion = FusionHelper.get().getFusion();
        if (iFusion != null) {
            iFusion.attachBaseContext(this);
        }
        
        registerActivityLifecycleCallbacks(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        //各厂商融合FusionHelper初始化
        IFusion iFusion = FusionHelper.get().getFusion();
        if (iFusion != null) {
            iFusion.onCreate(this);
        }
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // If the package has no launch intent, these chained calls throw; the catch below
            // swallows that and no calling package is set.
            String mainLauncherCls = getPackageManager().getLaunchIntentForPackage(activity.getPackageName())
                                                        .getComponent()
                                                        .getClassName();
            if (mainLauncherCls.equals(activity.getClass().getName())) {
                // An explicit from_pkg extra takes precedence, and the reflected mReferrer is only
                // a fallback when the extra is null or empty.
                String callingPkg = activity.getIntent().getStringExtra("from_pkg");
                if (TextUtils.isEmpty(callingPkg)) {
                    // 未传from_pkg时通过反射读取Activity的mReferrer字段
                    callingPkg = (String) Reflect.getFieldValue(activity, "mReferrer");
                }
                // The value passed on may still be null when neither source yields a package.
                SDKCore.get().setCallingPkg(callingPkg);
            }
        } catch (Exception ignore) {
        }
    }
    
    @Override
    public void onActivityStarted(Activity activity) {
    }
    
    @Override
    public void onActivityResumed(Activity activity) {
    }
    
    @Override
    public void onActivityPaused(Activity activity) {
    }
    
    @Override
    public void onActivityStopped(Activity activity) {
    }
    
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
    
    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
