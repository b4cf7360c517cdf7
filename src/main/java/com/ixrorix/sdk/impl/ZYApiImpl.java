/*
 * Routes the SDK's phone bind and unbind, real-name and float-ball calls to the fusion's ZYApi
 * when FusionHelper provides one. Otherwise it runs a local test path. Most calls first require a
 * logged-in SDKCore session; if there is none, they show a toast and return early. In the test
 * path, the code-request methods store a fixed code in a field and report success through
 * SDKCore's callback, and the matching bind or unbind method compares the submitted code against
 * that field, so a code request must come before the bind or unbind call. No delegate is cached:
 * getApi() looks up the fusion again on each call.
 */
package com.ixrorix.sdk.impl;

import android.widget.Toast;

import com.ixrorix.sdk.api.IFusion;
import com.ixrorix.sdk.api.ZYApi;
import com.ixrorix.sdk.api.ZYCallback;
import com.ixrorix.sdk.core.FusionHelper;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.libx.Logger;
import com.ixrorix.sdk.libx.RegularCheck;

public class ZYApiImpl implements ZYApi {

    private static final String TAG = "ZYApiImpl";

    /**
     * Codes issued by the test path. Each is null until its code request succeeds and is not
     * cleared afterwards, so every later bind or unbind is compared against the same stored value.
     */
    private String mobileBindCode;
    private String mobileUnbindCode;

    /**
     * Returns whether SDKCore reports a login. On false it also shows a short toast, so callers
     * only need to log and return.
     */
    private boolean checkLogin() {
        if (!SDKCore.get().isLogin()) {
            Toast.makeText(SDKCore.get().getApplication(), "没有登录，不能调用", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Validates the number with RegularCheck. On failure it shows a toast and returns false, and
     * the callers then send no callback at all.
     */
    private boolean checkMobile(String mobile) {
        if (!RegularCheck.checkPhoneNumber(mobile)) {
            Toast.makeText(SDKCore.get().getApplication(), "请传入正确的手机号", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Fetches the fusion's ZYApi on every call. It returns null when no fusion is registered or
     * the fusion returns none, and that null sends callers to the test path.
     */
    private ZYApi getApi() {
        IFusion fusion = FusionHelper.get().getFusion();
        if (fusion != null) {
            return fusion.getApi();
        }
        return null;
    }

    @Override
    public void apiMobileBindCode(String mobile) {
        Logger.info(TAG, "【调用流程】apiMobileBindCode() - 开始执行获取绑定验证码流程");
        
        if (!checkLogin()) {
            Logger.warn(TAG, "【调用流程】apiMobileBindCode() - 用户未登录，终止操作");
            return;
        }

        // In this branch the fusion produces the whole result, and no local field is read or
        // written.
        if (getApi() != null) {
            Logger.info(TAG, "【调用流程】apiMobileBindCode() - 转发到Fusion实现: " + getApi().getClass().getSimpleName());
            getApi().apiMobileBindCode(mobile);
        } else {
            if (checkMobile(mobile)) {
                Logger.info(TAG, "【调用流程】apiMobileBindCode() - 无Fusion实现，执行测试逻辑");
                // Stored so apiMobileBind can compare against it. An invalid number skips this
                // block and leaves any earlier value unchanged.
                mobileBindCode = "1234";
                Toast.makeText(SDKCore.get().getApplication(), "当前处于测试环境，您需要的验证码不会以短信发送，您的验证码为" + mobileBindCode + ",请直接输入。", Toast.LENGTH_LONG)
                        .show();
                SDKCore.get().getCallback().onResult(ZYCallback.TYPE_API_MOBILE_BIND_CODE, true, "获取验证码成功");
            }
        }
    }

    @Override
    public void apiMobileBind(String mobile, String code) {
        Logger.info(TAG, "【调用流程】apiMobileBind() - 开始执行绑定手机号流程");
        
        if (!checkLogin()) {
            Logger.warn(TAG, "【调用流程】apiMobileBind() - 用户未登录，终止操作");
            return;
        }

        if (getApi() != null) {
            Logger.info(TAG, "【调用流程】apiMobileBind() - 转发到Fusion实现: " + getApi().getClass().getSimpleName());
            getApi().apiMobileBind(mobile, code);
        } else {
            // This is checked before the number, so a bind without a prior code request fails with
            // this message even when the number is also invalid.
            if (mobileBindCode == null) {
                Logger.warn(TAG, "【调用流程】apiMobileBind() - 未获取验证码，终止操作");
                SDKCore.get().getCallback().onResult(ZYCallback.TYPE_API_MOBILE_BIND, false, "请先获取验证码");
                return;
            }

            if (checkMobile(mobile)) {
                // Calling equals on the stored code lets a null submitted code simply fail the
                // match. For example, after a code request stored "1234", passing "1234" reports
                // success and passing "123" reports the mismatch.
                if (!mobileBindCode.equals(code)) {
                    Logger.warn(TAG, "【调用流程】apiMobileBind() - 验证码不正确");
                    SDKCore.get().getCallback().onResult(ZYCallback.TYPE_API_MOBILE_BIND, false, "验证码不正确，可以尝试重新获取验证码");
                    return;
                }
                Logger.info(TAG, "【调用流程】apiMobileBind() - 绑定成功");
                SDKCore.get().getCallback().onResult(ZYCallback.TYPE_API_MOBILE_BIND, true, "绑定成功");
            }
        }
    }

    @Override
    public void apiMobileUnbindCode(String mobile) {
        Logger.info(TAG, "【调用流程】apiMobileUnbindCode() - 开始执行获取解绑验证码流程");
        
        if (!checkLogin()) {
            Logger.warn(TAG, "【调用流程】apiMobileUnbindCode() - 用户未登录，终止操作");
            return;
        }

        if (getApi() != null) {
            Logger.info(TAG, "【调用流程】apiMobileUnbindCode() - 转发到Fusion实现: " + getApi().getClass().getSimpleName());
            getApi().apiMobileUnbindCode(mobile);
        } else {
            if (checkMobile(mobile)) {
                Logger.info(TAG, "【调用流程】apiMobileUnbindCode() - 无Fusion实现，执行测试逻辑");
                // This is kept apart from the bind code, so requesting one code does not satisfy
                // the other flow.
                mobileUnbindCode = "1234";
                Toast.makeText(SDKCore.get().getApplication(), "当前处于测试环境，您需要的验证码不会以短信发送，您的验证码为" + mobileUnbindCode + ",请直接输入。", Toast.LENGTH_LONG)
                        .show();
                SDKCore.get().getCallback()
                        .onResult(ZYCallback.TYPE_API_MOBILE_UNBIND_CODE, true, "获取验证码成功");
            }
        }
    }

    @Override
    public void apiMobileUnbind(String mobile, String code) {
        Logger.info(TAG, "【调用流程】apiMobileUnbind() - 开始执行解绑手机号流程");
        
        if (!checkLogin()) {
            Logger.warn(TAG, "【调用流程】apiMobileUnbind() - 用户未登录，终止操作");
            return;
        }

        if (getApi() != null) {
            Logger.info(TAG, "【调用流程】apiMobileUnbind() - 转发到Fusion实现: " + getApi().getClass().getSimpleName());
            getApi().apiMobileUnbind(mobile, code);
        } else {
            // Same ordering as in apiMobileBind: a missing code is reported before the number is
            // validated.
            if (mobileUnbindCode == null) {
                Logger.warn(TAG, "【调用流程】apiMobileUnbind() - 未获取验证码，终止操作");
                SDKCore.get().getCallback()
                        .onResult(ZYCallback.TYPE_API_MOBILE_UNBIND, false, "请先获取验证码");
                return;
            }

            if (checkMobile(mobile)) {
                if (!mobileUnbindCode.equals(code)) {
                    Logger.warn(TAG, "【调用流程】apiMobileUnbind() - 验证码不正确");
                    SDKCore.get().getCallback()
                            .onResult(ZYCallback.TYPE_API_MOBILE_UNBIND, false, "验证码不正确，可以尝试重新获取验证码");
                    return;
                }
                Logger.info(TAG, "【调用流程】apiMobileUnbind() - 解绑成功");
                SDKCore.get().getCallback().onResult(ZYCallback.TYPE_API_MOBILE_UNBIND, true, "解绑成功");
            }
        }
    }

    @Override
    public void apiRealNameAuth(String realName, String idCardNo) {
        Logger.info(TAG, "【调用流程】apiRealNameAuth() - 开始执行实名认证流程");
        
        if (!checkLogin()) {
            Logger.warn(TAG, "【调用流程】apiRealNameAuth() - 用户未登录，终止操作");
            return;
        }

        if (getApi() != null) {
            Logger.info(TAG, "【调用流程】apiRealNameAuth() - 转发到Fusion实现: " + getApi().getClass().getSimpleName());
            getApi().apiRealNameAuth(realName, idCardNo);
        } else {
            // Neither argument is checked here, and the callback reports success with an empty
            // message.
            Logger.info(TAG, "【调用流程】apiRealNameAuth() - 无Fusion实现，执行测试逻辑直接返回成功");
            Toast.makeText(SDKCore.get().getApplication(), "当前处于测试环境，实名认证会直接返回成功，不做验证", Toast.LENGTH_LONG)
                    .show();
            SDKCore.get().getCallback()
                    .onResult(ZYCallback.TYPE_API_REAL_NAME_AUTH, true, "");
        }
    }

    @Override
    public void showFloatBall(boolean isShow) {
        Logger.info(TAG, "【调用流程】showFloatBall() - 开始执行显示/隐藏悬浮球，isShow: " + isShow);
        
        if (!checkLogin()) {
            Logger.warn(TAG, "【调用流程】showFloatBall() - 用户未登录，终止操作");
            return;
        }

        if (getApi() != null) {
            Logger.info(TAG, "【调用流程】showFloatBall() - 转发到Fusion实现: " + getApi().getClass().getSimpleName());
            getApi().showFloatBall(isShow);
        } else {
            Logger.info(TAG, "【调用流程】showFloatBall() - 无Fusion实现，跳过操作");
        }
    }

    /**
     * Unlike the other methods, this one runs no login check, so it forwards even before login.
     */
    @Override
    public void enableFloatBall(boolean isEnable) {
        Logger.info(TAG, "【调用流程】enableFloatBall() - 开始执行启用/禁用悬浮球，isEnable: " + isEnable);
        
        if (getApi() != null) {
            Logger.info(TAG, "【调用流程】enableFloatBall() - 转发到Fusion实现: " + getApi().getClass().getSimpleName());
            getApi().enableFloatBall(isEnable);
        } else {
            Logger.info(TAG, "【调用流程】enableFloatBall() - 无Fusion实现，跳过操作");
        }
    }

    /**
     * It returns false both when the user is not logged in and when no fusion API exists, so a
     * false result does not tell those cases apart from a hidden ball.
     */
    @Override
    public boolean isShowingFloatBall() {
        Logger.info(TAG, "【调用流程】isShowingFloatBall() - 查询悬浮球显示状态");
        
        if (!checkLogin()) {
            Logger.warn(TAG, "【调用流程】isShowingFloatBall() - 用户未登录，返回false");
            return false;
        }

        if (getApi() != null) {
            boolean result = getApi().isShowingFloatBall();
            Logger.info(TAG, "【调用流程】isShowingFloatBall() - Fusion实现返回结果: " + result);
            return result;
        } else {
            Logger.info(TAG, "【调用流程】isShowingFloatBall() - 无Fusion实现，返回false");
            return false;
        }
    }
}
