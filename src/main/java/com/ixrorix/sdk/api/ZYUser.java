/*
 * Declares the user-level operations a game calls on the SDK, taking an Activity where UI may be
 * shown. They cover login, account switching, exit and destroy, real-name and phone-binding
 * checks, VIP queries, role reporting, and opening the privacy, service or arbitrary web pages.
 */
package com.ixrorix.sdk.api;

import android.app.Activity;

import com.ixrorix.sdk.model.RoleInfo;

public interface ZYUser {
    /**
     * 打开用户中心
     */
    void userCenter(Activity activity);
    
    /**
     * 实名制
     */
    void realName(Activity activity);
    
    /**
     * 查询实名状态
     */
    boolean isRealName();
    
    /**
     * 查询手机绑定状态
     */
    boolean isMobileBind();
    
    /**
     * 手机绑定信息
     *
     * @param activity
     */
    void phoneBind(Activity activity);
    
    /**
     * 查询玩家VIP信息
     */
    void queryVipInfo();
    
    /**
     * 登录
     */
    void login(Activity activity);
    
    /**
     * 用户切换账号(登出)
     */
    void changeUser(Activity activity);
    
    /**
     * 用户退出游戏
     */
    void exit(Activity activity);
    
    /**
     * 销毁操作
     */
    void destroy(Activity activity);
    
    void reportRole(Activity activity, RoleType type, RoleInfo info);
    
    /**
     * 获取sdk对应的隐私地址
     *
     * @return url地址
     */
    String getPrivacyUrl();
    
    /**
     * 打开一网页
     *
     * @param url 要打开的网页地址
     */
    void openPage(Activity activity, String url);
    
    /**
     * 打开SDK中的客服页面
     */
    void openServicePage(Activity activity);
    
    void getServiceInfo(Activity activity);
    
    void join(Activity activity, String qq);
}
