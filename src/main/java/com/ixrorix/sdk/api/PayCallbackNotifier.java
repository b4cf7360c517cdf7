/*
 * Sends a payment outcome to a ZYCallback by turning success, failure and cancel into state codes
 * 1, 2 and 3 and passing them to one dispatch routine.
 */
package com.ixrorix.sdk.api;

import com.ixrorix.sdk.model.PayResult;

/**
 * 支付结果 Callback 统一分发。
 *
 * <p>每次分发都回调两次：先以 TYPE_PAY_RESULT 传递 PayResult 实体，
 * 再以 TYPE_PAY 传递是否成功及描述文本。
 */
public final class PayCallbackNotifier {
    private PayCallbackNotifier() {
    }

    /** 成功回调。 */
    public static void notifySuccess(ZYCallback callback, String orderId) {
        // On success the order id also serves as the description text.
        dispatch(callback, 1, orderId, orderId);
    }

    /** 失败回调，游戏端按 desc 提示给玩家。 */
    public static void notifyFailed(ZYCallback callback, String desc) {
        notifyFailed(callback, desc, null);
    }

    public static void notifyFailed(ZYCallback callback, String desc, String orderId) {
        dispatch(callback, 2, desc, orderId);
    }

    /** 取消回调。 */
    public static void notifyCancel(ZYCallback callback, String desc) {
        notifyCancel(callback, desc, null);
    }

    public static void notifyCancel(ZYCallback callback, String desc, String orderId) {
        dispatch(callback, 3, desc, orderId);
    }

    // state：1 成功，2 失败，3 取消
    private static void dispatch(ZYCallback callback, int state, String desc, String orderId) {
        // A null callback makes every notify call a silent no-op.
        if (callback == null) {
            return;
        }
        // A null description becomes an empty string in both callbacks, so receivers never get
        // null text.
        String safeDesc = desc == null ? "" : desc;
        // PayResult 实体
        callback.onResult(ZYCallback.TYPE_PAY_RESULT, true, new PayResult(state, safeDesc, orderId));
        // 旧入口：是否成功 + 描述文本
        callback.onResult(ZYCallback.TYPE_PAY, state == 1, safeDesc);
    }
}
