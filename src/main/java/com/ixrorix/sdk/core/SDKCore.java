/*
 * Process-wide entry point that holds the user, pay, lifecycle, API and event objects and drives
 * initialization. init checks the app configuration, marks work in progress under initLock, and
 * runs the upgrade step followed by PluginLoader.extra. When plugins are ready, the main process
 * sets up events and lets FusionHelper report through a wrapping callback. If FusionHelper
 * declines, initialization is marked successful directly.
 */
package com.ixrorix.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixrorix.core.utils.RunUtil;
import com.ixrorix.sdk.ZYApplication;
import com.ixrorix.sdk.api.ZYApi;
import com.ixrorix.sdk.api.ZYCallback;
import com.ixrorix.sdk.api.ZYLifecycle;
import com.ixrorix.sdk.api.ZYPay;
import com.ixrorix.sdk.api.ZYUser;
import com.ixrorix.sdk.impl.ZYApiImpl;
import com.ixrorix.sdk.impl.ZYEventImpl;
import com.ixrorix.sdk.impl.ZYLifecycleImpl;
import com.ixrorix.sdk.impl.ZYPayImpl;
import com.ixrorix.sdk.impl.ZYUserImpl;
import com.ixrorix.sdk.model.UserInfo;

/**
 * sdk 核心
 * 单例
 */
public class SDKCore {
    /**
     * Created eagerly when the class loads; get returns this same instance.
     */
    public static final SDKCore core = new SDKCore();

    private final ZYUser user;   // 用户
    private final ZYPay pay;     // 支付
    private final ZYLifecycle lifecycle; //生命周期
    private final ZYApi api;     // 接口
    private final ZYEventImpl event; //事件实现

    private Application application;    //application
    /**
     * Set to true only after a successful init result.
     */
    private boolean isInitialized; //已初始化
    /**
     * Spans from init passing its checks until an init result arrives, and is cleared on both
     * success and failure.
     */
    private boolean isInitializing; //初始化中
    private final Object initLock = new Object();
    private UserInfo userInfo;  //用户信息

    /**
     * Holds the latest callback passed to init; the fusion wrapper forwards every event code to
     * it, not only TYPE_INIT.
     */
    private ZYCallback callback; //init回调

    private String callingPackage; //调用方包名
    private SDKCore() {
        user = new ZYUserImpl();
        pay = new ZYPayImpl();
        lifecycle = new ZYLifecycleImpl();
        api = new ZYApiImpl();
        event = new ZYEventImpl();
        isInitialized = false;
        isInitializing = false;
    }

    public static SDKCore get() {
        return core;
    }

    /**
     * 初始化
     * @param activity 进行初始化的启动页
     * @param callback 初始化回调
     */
    public void init(Activity activity, ZYCallback callback){
        //已经初始化完成再来调用，回调
        if (isInitialized){
            // This check runs without the lock, so it is repeated under initLock below.
            callback.onResult(ZYCallback.TYPE_INIT,true,"");
            return;
        }
        //配置信息检测，应用是否继承ZYApplication，gameId是否提供
        String err = "";
        // gameId and gameKey are checked only when the Application type is right, and each missing
        // value adds a line; with both empty the toast shows two lines before the documentation
        // hint.
        if (!(activity.getApplication() instanceof ZYApplication)){
            err = activity.getApplication().getClass().getSimpleName()+"对象没有继承ZYApplication。\n";
        }else {
            SDKProperties properties = SDKProperties.get();
            if (TextUtils.isEmpty(properties.getGameId())){
                err += "gameId没有配置。\n";
            }
            if (TextUtils.isEmpty(properties.getGameKey())){
                err += "gameKey没有配置。\n";
            }
        }
        if (!TextUtils.isEmpty(err)){
            Toast.makeText(activity, err+"请查阅文档检查相关配置。", Toast.LENGTH_LONG).show();
            // On a config error only the toast is shown: the callback is not called and no state
            // changes.
            return;
        }
        this.application = activity.getApplication();
        //初始化回调对象赋值
        synchronized (initLock){
            // Stored before the duplicate checks, so a call made while initialization runs
            // replaces the callback that will receive the eventual result.
            this.callback = callback;
            //防止重复初始化
            if (isInitialized) {
                callback.onResult(ZYCallback.TYPE_INIT, true, "");
                return;
            }
            if (isInitializing) {
                //已经在初始化中，无需再来一次
                return;
            }
            isInitializing = true;
        }
        updateAndLoad(activity);
    }

    /**
     * 插件更新&加载
     * @param context 启动页
     */
    public void updateAndLoad(final Context context){
        final Configuration.LocalPlugins plugins = Configuration.getPlugins(context);
        UpgradeManager.update(context, plugins, new UpgradeManager.IUpdateResult() {
            @Override
            public void onResult(boolean stopOrNot) {
                // Loading proceeds whatever stopOrNot reports, using the same config object, so
                // version_num values refreshed during loading are saved.
                load(context, plugins);
            }
        });
    }

    private void load(final Context context, Configuration.LocalPlugins plugins) {
        // The callback runs on the main thread after loading; outside the main process it does
        // nothing, so neither the events nor the init callback are touched there.
        PluginLoader.getInstance().extra(context, plugins, new PluginLoader.ExtraResult() {
            @Override
            public void onResult() {
                //只在主进程执行后续操作
                if (RunUtil.isMainProcess(context)) {
                    //设置事件
                    event.setUp();

                    ZYCallback fusionCallback = new ZYCallback() {
                        @Override
                        public <T> void onResult(int eventCode, boolean isSuccess, T data) {
                            // Only TYPE_INIT results change the flags; a failed init clears
                            // isInitializing without setting isInitialized, so a later init call
                            // can start over.
                            if (eventCode == ZYCallback.TYPE_INIT) {
                                synchronized (initLock) {
                                    isInitializing = false;
                                    // 初始化状态更新受 initLock 保护
                                    if (isSuccess) {
                                        SDKCore.this.setInitialized(true);
                                    }
                                }
                            }
                            SDKCore.this.callback.onResult(eventCode, isSuccess, data);
                        }
                    };
                    // 执行融合逻辑
                    if (!FusionHelper.get().init((Activity) context, fusionCallback)) {
                        // When FusionHelper.init returns false, this path ends initialization
                        // itself and reports success with an empty message.
                        synchronized (initLock) {
                            isInitializing = false;
                        }
                        callback.onResult(ZYCallback.TYPE_INIT, true, "");
                        setInitialized(true);
                    }
                }
            }
        });
    }

    /**
     * 返回用户对象
     * @return ZYUser接口对象
     */
    public ZYUser getUser() {
        return user;
    }

    /**
     * 返回支付对象
     * @return ZYPay接口对象
     */
    public ZYPay getPay() {
        return pay;
    }

    /**
     * 返回接口对象
     * @return ZYApi接口对象
     */
    public ZYApi getApi() {
        return api;
    }

    /**
     * 返回事件对象
     * @return 事件实现对象
     */
    public ZYEventImpl getEvent() {
        return event;
    }

    /**
     * 返回生命周期对象
     * @return ZYLifecycle接口对象
     */
    public ZYLifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * 返回初始化的回调对象
     */
    public ZYCallback getCallback() {
        return callback;
    }

    /**
     * 设置初始化标识
     * @param initialized 是否已初始化
     */
    public void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    /**
     * 返回初始化结果
     * @return 初始化完成后为true
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * 保存用户信息
     * @param userInfo 用户信息。
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * 获取用户信息
     * @return 用户信息。未登录时则为null
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 是否登录
     * @return true：已登录，false：未登录
     */
    public boolean isLogin(){
        // Login state depends only on whether userInfo has been set.
        return userInfo != null;
    }

    /**
     * 设置调用方包名
     * @param packageName 包名
     */
    public void setCallingPkg(String packageName){this.callingPackage = packageName;}

    public String getCallingPackage(){return this.callingPackage;}
}
