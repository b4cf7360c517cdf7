/*
 * STAND-IN for the channel SDK (sign-in and billing) that FusionHelper loads by name from the
 * company_component plugin. It is not the real channel SDK: it signs the player in with a
 * channel account of its own, answers every call through the callback given to init, and its
 * billing always answers unpaid (only test code may switch `paid`).
 */
package com.zenvono.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.ixrorix.sdk.api.IFusion;
import com.ixrorix.sdk.api.PayCallbackNotifier;
import com.ixrorix.sdk.api.RoleType;
import com.ixrorix.sdk.api.ZYApi;
import com.ixrorix.sdk.api.ZYCallback;
import com.ixrorix.sdk.api.ZYLifecycle;
import com.ixrorix.sdk.api.ZYPay;
import com.ixrorix.sdk.api.ZYUser;
import com.ixrorix.sdk.model.LoginModel;
import com.ixrorix.sdk.model.OrderInfo;
import com.ixrorix.sdk.model.RoleInfo;

import java.util.Arrays;
import java.util.UUID;

public class PlatformSDK implements IFusion, ZYUser, ZYPay, ZYLifecycle {
    private static final String TAG = "PlatformSDK";
    private static final PlatformSDK instance = new PlatformSDK();
    /** Billing answer; no code outside the tests sets it. */
    private static boolean paid = false;

    private final String deviceId = UUID.randomUUID().toString();
    private ZYCallback callback;
    private int pid;
    private String channelOpenId;
    private boolean realName;
    private String mobile;

    public static PlatformSDK get() {
        return instance;
    }

    private static void log(String call, Object... args) {
        Log.i(TAG, call + Arrays.toString(args));
    }

    @Override
    public void init(Activity activity, ZYCallback callback) {
        log("init", activity.getClass().getName());
        this.callback = callback;
        callback.onResult(ZYCallback.TYPE_INIT, true, "channel ready: pid " + pid);
    }

    @Override
    public void attachBaseContext(Application application) {
        log("attachBaseContext", application.getPackageName());
    }

    @Override
    public void onCreate(Application application) {
        try {
            Bundle meta = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            pid = meta == null ? 0 : meta.getInt("ZY_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            pid = 0;
        }
        log("onCreate", application.getPackageName(), pid);
    }

    @Override
    public ZYUser getUser() {
        return this;
    }

    @Override
    public ZYPay getPay() {
        return this;
    }

    @Override
    public ZYApi getApi() {
        return null; // this channel has no account API of its own
    }

    @Override
    public ZYLifecycle getLifecycle() {
        return this;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int getPlatformId() {
        return 8;
    }

    @Override
    public int getPid() {
        return pid;
    }

    // ---- user ----

    @Override
    public void login(Activity activity) {
        if (channelOpenId == null) {
            channelOpenId = "ch_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        }
        log("login", channelOpenId);
        callback.onResult(ZYCallback.TYPE_LOGIN, true, new LoginModel(channelOpenId, UUID.randomUUID().toString()));
    }

    @Override
    public void changeUser(Activity activity) {
        log("changeUser", channelOpenId);
        channelOpenId = null;
        realName = false;
        mobile = null;
        callback.onResult(ZYCallback.TYPE_CHANGE_USER, true, "");
    }

    @Override
    public void realName(Activity activity) {
        realName = true;
        log("realName", channelOpenId);
        callback.onResult(ZYCallback.TYPE_REAL_NAME, true, "");
    }

    @Override
    public void phoneBind(Activity activity) {
        mobile = "13" + String.format("%09d", Math.abs(channelOpenId.hashCode()) % 1000000000);
        log("phoneBind", mobile);
        callback.onResult(ZYCallback.TYPE_PHONE_BIND, true, mobile);
    }

    @Override
    public boolean isRealName() {
        return realName;
    }

    @Override
    public boolean isMobileBind() {
        return mobile != null;
    }

    @Override
    public void exit(Activity activity) {
        log("exit", activity.getClass().getName());
        callback.onResult(ZYCallback.TYPE_EXIT, true, "");
    }

    @Override
    public void reportRole(Activity activity, RoleType type, RoleInfo info) {
        log("reportRole", type, info);
        callback.onResult(ZYCallback.TYPE_REPORT_ROLE, true, type.name());
    }

    @Override
    public void userCenter(Activity activity) {
        log("userCenter");
    }

    @Override
    public void queryVipInfo() {
        log("queryVipInfo");
    }

    @Override
    public void destroy(Activity activity) {
        log("destroy");
    }

    @Override
    public String getPrivacyUrl() {
        log("getPrivacyUrl");
        return "about:privacy";
    }

    @Override
    public void openPage(Activity activity, String url) {
        log("openPage", url);
    }

    @Override
    public void openServicePage(Activity activity) {
        log("openServicePage");
    }

    @Override
    public void getServiceInfo(Activity activity) {
        log("getServiceInfo");
    }

    @Override
    public void join(Activity activity, String qq) {
        log("join", qq);
    }

    // ---- billing ----

    @Override
    public void pay(Activity activity, OrderInfo orderInfo, String callbackUrl) {
        log("pay", orderInfo.orderId, orderInfo.fee, callbackUrl, paid ? "paid" : "unpaid");
        if (paid) {
            PayCallbackNotifier.notifySuccess(callback, orderInfo.orderId);
        } else {
            PayCallbackNotifier.notifyFailed(callback, "unpaid", orderInfo.orderId);
        }
    }

    // ---- lifecycle ----

    @Override
    public void onResume(Activity activity) {
        log("onResume");
    }

    @Override
    public void onStart(Activity activity) {
        log("onStart");
    }

    @Override
    public void onRestart(Activity activity) {
        log("onRestart");
    }

    @Override
    public void onPause(Activity activity) {
        log("onPause");
    }

    @Override
    public void onStop(Activity activity) {
        log("onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        log("onDestroy");
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        log("onSaveInstanceState");
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        log("onRestoreInstanceState");
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult", requestCode, Arrays.toString(permissions));
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        log("onConfigurationChanged", newConfig.orientation);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("onActivityResult", requestCode, resultCode);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        log("onNewIntent", intent);
    }
}
