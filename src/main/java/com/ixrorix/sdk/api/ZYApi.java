package com.ixrorix.sdk.api;

public interface ZYApi {
    /**
     * 显示/隐藏悬浮球
     *
     * @param isVisible true:显示，false:隐藏
     */
    void showFloatBall(boolean isVisible);
    
    /**
     * 当前悬浮球是否显示
     */
    boolean isShowingFloatBall();
    
    /**
     * 启动/禁用悬浮球
     * @param enable true:启用，false:禁用
     */
    void enableFloatBall(boolean enable);
    
    /**
     * 手机验证码
     * @param mobile 手机号
     */
    void apiMobileBindCode(String mobile);
    
    /**
     * 手机绑定
     * @param mobile 手机号
     * @param code 验证码
     */
    void apiMobileBind(String mobile, String code);
    
    /**
     * 手机号解绑验证码
     * @param mobile 手机号
     */
    void apiMobileUnbindCode(String mobile);
    
    /**
     * 手机号解绑
     * @param mobile 手机号
     * @param code 验证码
     */
    void apiMobileUnbind(String mobile, String code);
    
    /**
     * 实名认证
     * @param name 姓名
     * @param cardId 身份证号
     */
    void apiRealNameAuth(String name, String cardId);
}
