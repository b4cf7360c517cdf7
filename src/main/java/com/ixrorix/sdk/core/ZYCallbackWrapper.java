/*
 * Intercepts SDK stage callbacks before they reach the wrapped ZYCallback, keeping SDKCore state
 * in step. A successful init sets the initialized flag, and a successful user change clears the
 * stored user, each before the result is forwarded. A successful login is not forwarded directly.
 * Its open id and token are checked with ZYApiCore.fusionLogin, and the backend's answer is
 * reported through SDKCore's callback instead.
 */
package com.ixrorix.sdk.core;

import com.google.gson.reflect.TypeToken;
import com.ixrorix.sdk.api.ZYCallback;
import com.ixrorix.sdk.libx.GsonX;
import com.ixrorix.sdk.libx.HttpX;
import com.ixrorix.sdk.libx.Logger;
import com.ixrorix.sdk.model.ApiResult;
import com.ixrorix.sdk.model.LoginModel;
import com.ixrorix.sdk.model.UserInfo;

/**
 * 当返回登录结果时，先向后端执行融合登录，如果后端登录失败，就把结果设置为失败
 */
public class ZYCallbackWrapper implements ZYCallback {

    private final ZYCallback base;

    public ZYCallbackWrapper(ZYCallback base) {
        super();
        this.base = base;
    }

    @Override
    public <T> void onResult(int stage, boolean success, final T data) {
        // A successful TYPE_LOGIN result must carry a LoginModel, since data is cast to it; any
        // other type throws ClassCastException.
        if (stage == TYPE_INIT && success) {
            // 设置SDK初始化状态标识
            SDKCore.get().setInitialized(true);
        } else if (stage == TYPE_LOGIN && success) {
            // 代理登录检测
            final LoginModel loginModel = (LoginModel)data;

            // 检测Token有效性
            ZYApiCore.fusionLogin(loginModel.getOpenId(), loginModel.getToken(), new HttpX.IPlainTextResult() {
                @Override
                public void onResult(String data) {
                    ApiResult<UserInfo> apiResult = null;
                    try {
                        // Parse failures are caught and logged with at most the first 200
                        // characters of the body, which leaves apiResult null.
                        apiResult = GsonX.fromJson(data, new TypeToken<ApiResult<UserInfo>>(){}.getType());
                    } catch (Exception e) {
                        Logger.error("ZYCallbackWrapper", "fusionLogin 响应解析异常: " + e.getMessage() +
                            ", data: " + (data != null ? data.substring(0, Math.min(200, data.length())) : "null"));
                    }
                    if (apiResult != null) {
                        // Success needs both code 0 and non-null data. The reported LoginModel
                        // then carries the backend's openid and token in place of the channel's.
                        if (apiResult.code == 0 && apiResult.data != null) {
                            UserInfo userInfo = apiResult.data;
                            // 设置用户信息
                            SDKCore.get().setUserInfo(userInfo);
                            // 设置登录应答
                            SDKCore.get().getCallback().onResult(TYPE_LOGIN, true, new LoginModel(userInfo.openid, userInfo.token));
                        } else {
                            if (apiResult.data == null) {
                                Logger.warn("ZYCallbackWrapper", "fusionLogin 返回 code=0 但 data 为空, message: " + apiResult.message);
                            }
                            // A failure reports the backend message as its data, a String and not
                            // a LoginModel.
                            SDKCore.get().getCallback().onResult(TYPE_LOGIN, false, apiResult.message);
                        }
                    } else {
                        // 响应解析失败时记录日志
                        Logger.warn("ZYCallbackWrapper", "fusionLogin 响应解析结果为 null, 无法设置 SDKCore.userInfo");
                        SDKCore.get().getCallback().onResult(TYPE_LOGIN, false, "fusionLogin 响应解析失败");
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    // A transport error reports "code:msg" as the failure data.
                    SDKCore.get().getCallback().onResult(TYPE_LOGIN, false, code + ":" + msg);
                }
            });
            // Returning here keeps the channel's own login result from reaching base; only the
            // outcome of fusionLogin is reported.
            return;
        } else if (stage == TYPE_CHANGE_USER && success) {
            // 更新SDKCore的userInfo用户状态
            SDKCore.get().setUserInfo(null);
        }

        // 其它非登录回调、回调结果失败
        base.onResult(stage, success, data);
    }



}
