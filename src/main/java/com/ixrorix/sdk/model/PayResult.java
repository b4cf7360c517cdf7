/*
 * Immutable payment outcome carrying the state code, a description and an order id.
 */
package com.ixrorix.sdk.model;

/**
 * 支付结果，state：1 成功，2 失败，3 取消
 */
public class PayResult {
    public final int state;
    public final String desc;
    public final String orderId;

    public PayResult(int state, String desc, String orderId) {
        this.state = state;
        this.desc = desc;
        this.orderId = orderId;
    }
}
