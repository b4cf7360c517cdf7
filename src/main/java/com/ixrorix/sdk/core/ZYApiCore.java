/*
 * Sends the SDK's backend requests: login, order creation, a test payment, channel login and the
 * plugin update check. Each public call builds its parameters with ZYAPIEncrypt, merges in the
 * shared base parameters from collectBaseParams and encrypts them. It then posts the bytes with
 * HttpX using collectBaseHeaders. Responses pass through IPlainTextResultWrapper, which logs URL,
 * status, latency and sizes before handing the result to the caller's callback through
 * UiThreadX.run.
 */
package com.ixrorix.sdk.core;

import com.ixrorix.sdk.api.IFusion;
import com.ixrorix.sdk.libx.AppX;
import com.ixrorix.sdk.libx.GsonX;
import com.ixrorix.sdk.libx.HttpX;
import com.ixrorix.sdk.libx.Logger;
import com.ixrorix.sdk.libx.UiThreadX;
import com.ixrorix.sdk.libx.encrypt.EncryptX;
import com.ixrorix.sdk.model.OrderInfo;
import com.ixrorix.sdk.model.UserInfo;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SDK后端服务调用类
 *
 */

public class ZYApiCore {

    public static final String BASE_URL = "https://api.game-sdk.example/";

    private static AppX appX;

    /**
     * When the zy.api.url system property is set, it replaces BASE_URL. uri is appended with no
     * slash added, so a replacement base must end with one.
     */
    private static String getUrl(String uri) {
        return System.getProperty("zy.api.url", BASE_URL)+uri;
    }


    /**
     * Parameters sent with every request. A caller that adds its own values after this map
     * overrides keys with the same name.
     */
    private static HashMap<String, Object> collectBaseParams() {

        // Created once, on first use, from the application held by SDKCore, so SDKCore must
        // already hold its application before the first request.
        if(appX==null) {
            appX = AppX.on(SDKCore.get().getApplication());
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("_timestamp", System.currentTimeMillis());
        map.put("_app_version", appX.versionName());
        map.put("_os", "0");//系统
        map.put("_version", "8.3.5");//SDK版本号
        map.put("_package", SDKCore.get().getApplication().getPackageName());

        // Without a fusion object only a placeholder device id is sent, and _company_id and _pid
        // are left out.
        IFusion fusion = FusionHelper.get().getFusion();

        //设备ID
        if(fusion!=null) {
            map.put("_device_id", fusion.getDeviceId());
            //渠道ID
            map.put("_company_id", fusion.getPlatformId());
            //业务ID
            map.put("_pid", fusion.getPid());
        }else{
            map.put("_device_id", "0");
        }

        UserInfo userInfo = SDKCore.get().getUserInfo();
        // _token is included only while SDKCore holds a user.
        if(userInfo!=null){
            map.put("_token", userInfo.token);
        }

        return map;
    }

    private static HashMap<String, String> collectBaseHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // The body is the raw encrypted frame, while responses are expected as JSON text.
        headers.put("Content-Type", "application/octet-stream");
        headers.put("Accept", "application/json");
        return headers;
    }

    public static void login(String username, String password, HttpX.IPlainTextResult iPlainTextResult) {
        // The password goes into the encrypted body as its MD5 digest, not in plain form.
        ZYAPIEncrypt.EncryptBean encryptBean = ZYAPIEncrypt.on("username", username)
            .add("password", EncryptX.md5().encode(password))
            .add(collectBaseParams())
            .encrypt();

        // Passing null instead of encryptBean makes the response log show req_size 0 for this
        // call.
        String url = getUrl("api/account/user/login");
        // 请求参数含密码摘要，不写入日志
        HttpX.post(url)
            .bytes(encryptBean.encryptData)
            .headers(collectBaseHeaders())
            .requestAsync(new IPlainTextResultWrapper(url, null, iPlainTextResult));
    }

    public static void createOrder(OrderInfo orderInfo, String notifyUrl ,HttpX.IPlainTextResult iPlainTextResult) {

        // A fee of 0 or less becomes null, and ZYAPIEncrypt drops null values when it builds the
        // JSON, so the fee field is then omitted.
        ZYAPIEncrypt encrypt  = ZYAPIEncrypt.on("fee", orderInfo.fee>0? String.valueOf(orderInfo.fee) : null);
        encrypt.add("subject", orderInfo.subject)
                .add("body",orderInfo.body)
                .add("notify_url",notifyUrl)
                .add("vorderid",orderInfo.orderId);

        encrypt.add("zone_id", orderInfo.zoneId)
                .add("zone_name", orderInfo.zoneName)
                .add("role_id", orderInfo.roleId)
                .add("role_name", orderInfo.roleName)
                .add("role_level", orderInfo.roleLevel)
                .add("shift_level", orderInfo.shiftLevel)
                .add(collectBaseParams());

        ZYAPIEncrypt.EncryptBean encryptBean = encrypt.encrypt();

        String url = getUrl("api/pay/order/create");
        HttpX.post(url)
                .bytes(encryptBean.encryptData)
                .headers(collectBaseHeaders())
                .requestAsync(new IPlainTextResultWrapper(url, encryptBean, iPlainTextResult));

    }

    public static void payTest(String orderId, HttpX.IPlainTextResult iPlainTextResult){
        ZYAPIEncrypt.EncryptBean encryptBean = ZYAPIEncrypt.on("order_sn", orderId)
                .add("pay_type", 0)
                .add(collectBaseParams())
                .encrypt();

        String url = getUrl("api/pay/order/test");
        HttpX.post(url)
                .bytes(encryptBean.encryptData)
                .headers(collectBaseHeaders())
                .requestAsync(new IPlainTextResultWrapper(url, encryptBean, iPlainTextResult));
    }

    /**
     * 渠道sdk登录
     * @param openId 渠道登录返回的openid
     * @param channelToken 渠道登录返回的token
     * @param resultCallback 请求结果回调
     */
    public static void fusionLogin(String openId, String channelToken, HttpX.IPlainTextResult resultCallback){

        // Requires FusionHelper to hold a fusion object, because getPid is called on it directly.
        ZYAPIEncrypt.EncryptBean encryptBean = ZYAPIEncrypt.on("openid", openId)
                .add("token", channelToken)
                .add("pid", FusionHelper.get().getFusion().getPid())
                .add(collectBaseParams())
                .encrypt();

        String url = getUrl("api/account/company/login");
        HttpX.post(url)
                .bytes(encryptBean.encryptData)
                .headers(collectBaseHeaders())
                .requestAsync(new IPlainTextResultWrapper(url, encryptBean, resultCallback));

    }

    /**
     * Called from UpgradeManager.update with the pid and channel code read from manifest
     * meta-data.
     */
    public static void update(int pid, int companyId, Configuration.LocalPlugins localPlugins, HttpX.IPlainTextResult iPlainTextResult) {
        try {
            // The components are serialised with Gson and parsed back into a JSONArray, so they
            // nest as a JSON array and not as a quoted string. _company_id and _pid are added
            // after the base parameters, so these arguments replace any values taken from the
            // fusion object.
            ZYAPIEncrypt.EncryptBean encryptBean = ZYAPIEncrypt.on(
                    "components",
                            new JSONArray(GsonX.toJson(localPlugins.components))
                    )
                    .add(collectBaseParams())
                    .add("_company_id", companyId)
                    .add("_pid", pid)
                    .encrypt();

            String url = getUrl("api/component/check");
            HttpX.post(url)
                    .bytes(encryptBean.encryptData)
                    .headers(collectBaseHeaders())
                    .requestAsync(new IPlainTextResultWrapper(url, encryptBean, iPlainTextResult));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a caller's callback. It records the start time when built, logs the outcome, then
     * forwards the result through UiThreadX.run.
     */
    private static class IPlainTextResultWrapper implements HttpX.IPlainTextResult {

        private final HttpX.IPlainTextResult base;
        private final String url;
        private final int requestSize;
        private final long requestStartTimeMs;

        public IPlainTextResultWrapper(String url, ZYAPIEncrypt.EncryptBean encryptBean, HttpX.IPlainTextResult base) {
            this.url = url;
            // Each wrapper is built just before requestAsync, so latency covers the whole
            // asynchronous request.
            this.requestStartTimeMs = System.currentTimeMillis();
            // Size is the character length of the bean's toString, which holds the plaintext
            // summary, not the encrypted byte count. It is 0 when no bean is given.
            this.requestSize = encryptBean != null ? encryptBean.toString().length() : 0;
            this.base = base;
        }

        @Override
        public void onResult(final String data) {
            // Success is logged as status 200 because this callback receives only the body text.
            logResult(HttpURLConnection.HTTP_OK, data);
            UiThreadX.run(new Runnable() {
                   @Override
                   public void run() {
                       IPlainTextResultWrapper.this.base.onResult(data);
                   }
               }
               );
        }

        @Override
        public void onError(final int code, final String msg) {
            logResult(code, msg);
            UiThreadX.run(new Runnable() {
                   @Override
                   public void run() {
                       IPlainTextResultWrapper.this.base.onError(code, msg);
                   }
               }
            );
        }

        private void logResult(int code, String response) {
            // Clamped at 0 in case the wall clock moves backwards during the request.
            long elapsedMs = Math.max(0, System.currentTimeMillis() - this.requestStartTimeMs);
            // A null response counts as size 0.
            String responseText = response != null ? response : "";
            Logger.info(
                "ZYApiCore",
                "url:" + this.url
                    + ", code:" + code
                    + ", latency_ms:" + elapsedMs
                    + ", req_size:" + this.requestSize
                    + ", resp_size:" + responseText.length()
            );
        }
    }

}
