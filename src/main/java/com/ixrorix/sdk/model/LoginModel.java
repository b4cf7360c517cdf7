/*
 * Immutable login result pairing an open id with its token; both are fixed at construction.
 */
package com.ixrorix.sdk.model;

/**
 * 登录结果
 */
public class LoginModel {
    private final String openId;
    private final String token;

    public LoginModel(String openId, String token) {
        this.openId = openId;
        this.token = token;
    }

    public String getOpenId() {
        return openId;
    }

    public String getToken() {
        return token;
    }
}
