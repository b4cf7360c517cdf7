/*
 * Payment entry; GameActivity calls it once after login with a filled order.
 */
package com.ixrorix.sdk.api;

import android.app.Activity;

import com.ixrorix.sdk.model.OrderInfo;

public interface ZYPay {
    /**
     * 支付
     *
     * @param callbackUrl 支付结果通知地址
     */
    void pay(Activity activity, OrderInfo orderInfo, String callbackUrl);
}
