/*
 * Creates a backend order for the payment, then either passes the same order details to the fusion
 * channel's ZYPay or, when there is none, runs a server test payment. Test-payment and
 * order-creation failures are reported to the SDK callback through PayCallbackNotifier, keyed by
 * the caller's orderId. The fusion lookup happens once per pay() call and is captured by the async
 * callback.
 */
package com.ixrorix.sdk.impl;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.ixrorix.sdk.api.PayCallbackNotifier;
import com.ixrorix.sdk.api.ZYPay;
import com.ixrorix.sdk.core.FusionHelper;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.core.ZYApiCore;
import com.ixrorix.sdk.libx.GsonX;
import com.ixrorix.sdk.libx.HttpX;
import com.ixrorix.sdk.libx.Logger;
import com.ixrorix.sdk.model.ApiResult;
import com.ixrorix.sdk.model.CreateOrder;
import com.ixrorix.sdk.model.OrderInfo;

import java.util.HashMap;

public class ZYPayImpl implements ZYPay {
    private static final String TAG = "ZYPayImpl";

    /**
     * 获取Fusion实现中的ZYPay
     */
    private ZYPay getZyPay() {
        // Stays null unless fusion mode is on, and pay() treats null as the signal to use test
        // payment.
        ZYPay zyPay = null;
        if (FusionHelper.get().isFusion()) {
            zyPay = FusionHelper.get().getFusion().getPay();
        }
        return zyPay;
    }

    /**
     * 测试支付
     */
    private void payTest(String orderSN, final String orderId) {
        // 支付测试
        ZYApiCore.payTest(orderSN, new HttpX.IPlainTextResult() {
            @Override
            public void onResult(String json) {
                // The HashMap payload is never read, because only the result code decides the
                // outcome.
                ApiResult<HashMap> apiResult = GsonX.fromJson(json, new TypeToken<ApiResult<HashMap>>(){}.getType());
                
                // A null result means the JSON did not parse, so it counts as failure like any
                // non-zero code.
                if (apiResult != null && apiResult.code == 0) {
                    PayCallbackNotifier.notifySuccess(SDKCore.get().getCallback(), orderId);
                } else {
                    PayCallbackNotifier.notifyFailed(SDKCore.get().getCallback(), orderId);
                }
            }

            @Override
            public void onError(int code, String msg) {
                PayCallbackNotifier.notifyFailed(SDKCore.get().getCallback(), orderId);
            }
        });
    }


    @Override
    public void pay(final Activity activity, final OrderInfo orderInfo, final String callbackUrl) {
        Logger.info(TAG, "【调用流程】pay() - 开始执行支付流程");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】pay() - 用户未登录，无法支付");
            // Returns without notifying the callback, so the caller gets no success or failure for
            // this order.
            return;
        }

        Logger.info(TAG, "【调用流程】pay() - 用户已登录，开始创建订单");

        // Looked up before the request, so the callback uses the fusion state from when pay() was
        // called.
        final ZYPay zyPay = getZyPay();

        // 创建订单
        ZYApiCore.createOrder(orderInfo, callbackUrl, new HttpX.IPlainTextResult() {
            @Override
            public void onResult(String orderJson) {
                ApiResult<CreateOrder> apiResult = GsonX.fromJson(orderJson, new TypeToken<ApiResult<CreateOrder>>(){}.getType());
                
                if (apiResult != null && apiResult.code == 0) {
                    Logger.info(TAG, "【调用流程】pay() - 订单创建成功，orderSN: " + apiResult.data.orderSN);

                    if (zyPay != null) {
                        // 有Fusion实现，调用其支付逻辑
                        Logger.info(TAG, "【调用流程】pay() - 转发到Fusion实现: " + zyPay.getClass().getSimpleName());
                        // The fusion side gets the original orderInfo and callbackUrl, not the
                        // server's orderSN.
                        zyPay.pay(activity, orderInfo, callbackUrl);
                    } else {
                        // 无Fusion实现，执行测试支付
                        Logger.info(TAG, "【调用流程】pay() - 无Fusion实现，执行测试支付");
                        // The test request uses the server orderSN, but the callback is notified
                        // with the caller's orderId.
                        payTest(apiResult.data.orderSN, orderInfo.orderId);
                    }
                } else {
                    // Logs the literal text null when the response could not be parsed.
                    Logger.error(TAG, "【调用流程】pay() - 订单创建失败，code: " + (apiResult != null ? apiResult.code : "null"));
                    PayCallbackNotifier.notifyFailed(SDKCore.get().getCallback(), orderInfo.orderId);
                }
            }

            @Override
            public void onError(int code, String msg) {
                Logger.error(TAG, "【调用流程】pay() - 创建订单网络请求失败，code: " + code + ", msg: " + msg);
                PayCallbackNotifier.notifyFailed(SDKCore.get().getCallback(), orderInfo.orderId);
            }
        });
    }
}
