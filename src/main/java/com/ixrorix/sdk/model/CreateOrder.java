/*
 * Order data returned by the backend, holding only the orderSN string.
 */
package com.ixrorix.sdk.model;

/**
 * 后端创建的订单
 */
public class CreateOrder {
    public String orderSN;
}
