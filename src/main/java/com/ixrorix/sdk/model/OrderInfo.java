/*
 * Order data a game passes to ZYPay.pay; GameActivity copies the zone and role fields from its
 * reported role and leaves shiftLevel at 0.
 */
package com.ixrorix.sdk.model;

/**
 * 游戏下单信息
 */
public class OrderInfo {
    public int fee;           // 金额（分）
    public String subject;
    public String body;
    public String orderId;    // 游戏订单号
    public String zoneId;
    public String zoneName;
    public String roleId;
    public String roleName;
    public int roleLevel;
    public int shiftLevel;
}
