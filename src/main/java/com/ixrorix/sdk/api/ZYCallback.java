/*
 * Carries one result callback shared by all SDK operations; the type constant names the operation,
 * and the payload type T depends on it.
 */
package com.ixrorix.sdk.api;

/**
 * 接口回调Callback
 */
@SuppressWarnings("unused")
public interface ZYCallback {
    int TYPE_INIT = 273;
    int TYPE_LOGIN = 546;
    int TYPE_CHANGE_USER = 547;
    int TYPE_REAL_NAME = 548;
    int TYPE_PHONE_BIND = 549;
    int TYPE_PAY = 819;
    int TYPE_EXIT = 550;
    int TYPE_REPORT_ROLE = 551;
    int TYPE_SERVICE_INFO = 552;
    int TYPE_LOGOFF = 553;
    int TYPE_QUERY_VIP_INFO = 555;
    // API类型
    int TYPE_API_MOBILE_BIND_CODE = 1092;
    int TYPE_API_MOBILE_BIND = 1093;
    int TYPE_API_MOBILE_UNBIND_CODE = 1094;
    int TYPE_API_MOBILE_UNBIND = 1095;
    int TYPE_API_REAL_NAME_AUTH = 1096;
    /**
     * PayCallbackNotifier sends this type with success always true and a PayResult payload,
     * immediately before the TYPE_PAY call.
     */
    int TYPE_PAY_RESULT = 820; // 支付结果
    
    /**
     * 结果回调
     *
     * @param type    回调类型
     * @param success 是否成功
     * @param t       结果数据
     */
    <T> void onResult(int type, boolean success, T t);
}
