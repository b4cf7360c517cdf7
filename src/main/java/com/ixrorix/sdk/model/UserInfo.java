/*
 * Logged-in user record: openid, token, isReal and mobile, filled as public fields.
 */
package com.ixrorix.sdk.model;

/**
 * 登录用户信息
 */
public class UserInfo {
    public String openid;
    public String token;
    public boolean isReal;
    public String mobile;
}
