/*
 * Implements the user-account API by forwarding each call to the fusion layer's user object when
 * FusionHelper reports one, and otherwise running a local default. Most methods first require
 * SDKCore to report a logged-in user and return silently, or return false, when it does not. exit,
 * join and getPrivacyUrl skip that check, and login instead requires an initialized SDK and no
 * current login. Default results reach the game through the callback held by SDKCore, tagged with
 * a ZYCallback type constant. The only per-instance state is the timestamp behind the double-press
 * exit confirmation.
 */
package com.ixrorix.sdk.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixrorix.sdk.api.RoleType;
import com.ixrorix.sdk.api.ZYCallback;
import com.ixrorix.sdk.api.ZYUser;
import com.ixrorix.sdk.core.FusionHelper;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.libx.Logger;
import com.ixrorix.sdk.model.RoleInfo;

public class ZYUserImpl implements ZYUser {
    private static final String TAG = "ZYUserImpl";
    /**
     * Time in milliseconds of the last exit press that showed the confirmation toast. It starts at
     * 0, so the first press after creation always counts as a first press, because the current
     * time minus 0 far exceeds 2000.
     */
    private long exitTime;

    /**
     * 获取Fusion中的ZYUser实现
     * 
     * @return ZYUser实例，如果Fusion不存在返回null
     */
    private ZYUser getFusionUser() {
        // The fusion user is looked up afresh on every call rather than cached, so a fusion that
        // becomes available later is picked up. Every caller treats the null result as the signal
        // to take its default path.
        if (FusionHelper.get().isFusion()) {
            return FusionHelper.get().getFusion().getUser();
        }
        return null;
    }

    @Override
    public void login(Activity context) {
        // Initialization is checked before login state, and both come before forwarding, so the
        // fusion login never runs on an uninitialized SDK or for a user who is already logged in.
        Logger.info(TAG, "【调用流程】login() - 开始执行登录流程");

        // 检查SDK是否已初始化
        if (!SDKCore.get().isInitialized()) {
            Logger.warn(TAG, "【调用流程】login() - SDK未初始化，终止登录");
            return;
        }

        // 检查用户是否已登录
        if (SDKCore.get().isLogin()) {
            Logger.info(TAG, "【调用流程】login() - 用户已登录，无需重复登录");
            // This toast uses the application context from SDKCore, not the activity argument.
            Toast.makeText(SDKCore.get().getApplication(), "已经登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】login() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            fusionUser.login(context);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.error(TAG, "【调用流程】login() - Fusion实现为空，SDK加载异常");
        // There is no local login path. Without a fusion the user only sees this error toast and
        // no callback fires, so the game receives no login result at all.
        Toast.makeText(context, "sdk加载异常，请重启或者重装！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void changeUser(Activity context) {
        Logger.info(TAG, "【调用流程】changeUser() - 开始执行切换账号流程");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】changeUser() - 用户未登录，无法切换账号");
            return;
        }

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】changeUser() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            fusionUser.changeUser(context);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】changeUser() - 无Fusion实现，执行默认切换账号逻辑");
        // The default switch clears the stored user info and then reports TYPE_CHANGE_USER success
        // with an empty message. No new login is started here.
        SDKCore.get().setUserInfo(null);
        SDKCore.get().getCallback().onResult(ZYCallback.TYPE_CHANGE_USER, true, "");
    }

    @Override
    public void realName(Activity context) {
        Logger.info(TAG, "【调用流程】realName() - 开始执行实名认证流程");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】realName() - 用户未登录，无法进行实名认证");
            return;
        }

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】realName() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            fusionUser.realName(context);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】realName() - 无Fusion实现，直接返回成功");
        // The default reports success without any check. isRealName still reads the local isReal
        // flag, so the two can disagree.
        SDKCore.get().getCallback().onResult(ZYCallback.TYPE_REAL_NAME, true, "");
    }

    @Override
    public void phoneBind(Activity context) {
        Logger.info(TAG, "【调用流程】phoneBind() - 开始执行手机号绑定流程");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】phoneBind() - 用户未登录，无法绑定手机号");
            return;
        }

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】phoneBind() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            fusionUser.phoneBind(context);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】phoneBind() - 无Fusion实现，返回测试手机号");
        // The default reports success with a fixed test number as the message, and it does not
        // touch the stored user info. isMobileBind, which reads the local mobile field, is
        // therefore unaffected.
        SDKCore.get().getCallback().onResult(ZYCallback.TYPE_PHONE_BIND, true, "12300000000");
    }

    @Override
    public void exit(Activity activity) {
        Logger.info(TAG, "【调用流程】exit() - 开始执行退出游戏流程");

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        // exit has no login check, so the game can be closed whether or not a user is logged in.
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】exit() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            fusionUser.exit(activity);
            return;
        }

        // Fusion不存在时的默认逻辑
        long currentTimeMillis = System.currentTimeMillis();
        // Trace with exitTime 0: a press at 10000 gives a gap of 10000 > 2000, so the toast shows
        // and exitTime becomes 10000. A press at 11500 gives 1500 ≤ 2000 and fires TYPE_EXIT. A
        // press at 12500 would instead give 2500, prompting again and restarting the window. A gap
        // of exactly 2000 confirms.
        if (currentTimeMillis - exitTime > 2000) {
            Logger.info(TAG, "【调用流程】exit() - 第一次点击退出，提示再次点击确认");
            Toast.makeText(activity, "再次退出关闭应用", Toast.LENGTH_SHORT).show();
            exitTime = currentTimeMillis;
        } else {
            Logger.info(TAG, "【调用流程】exit() - 确认退出游戏");
            // exitTime is not reset after confirming, so a further press still within 2000 ms of
            // the prompting press fires TYPE_EXIT again.
            SDKCore.get().getCallback().onResult(ZYCallback.TYPE_EXIT, true, "");
        }
    }

    @Override
    public void reportRole(Activity context, RoleType type, RoleInfo info) {
        Logger.info(TAG, "【调用流程】reportRole() - 开始执行角色数据上报流程，类型: " + type);

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】reportRole() - 用户未登录，无法上报角色数据");
            return;
        }

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】reportRole() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            fusionUser.reportRole(context, type, info);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】reportRole() - 无Fusion实现，执行默认上报逻辑");
        // The success callback fires before the toast, so the game receives the result even if
        // showing the toast fails.
        SDKCore.get().getCallback().onResult(ZYCallback.TYPE_REPORT_ROLE, true, "");
        // The toast shows the role info as text; this is the only visible effect of the default
        // report.
        Toast.makeText(context, info.toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void join(Activity context, String group) {
        Logger.info(TAG, "【调用流程】join() - 开始执行加入社群流程，类型: " + group);

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】join() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            // join has no login check, and without a fusion the group value is only logged.
            fusionUser.join(context, group);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】join() - 无Fusion实现，跳过操作");
    }

    @Override
    public boolean isRealName() {
        Logger.info(TAG, "【调用流程】isRealName() - 查询实名认证状态");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】isRealName() - 用户未登录，返回false");
            return false;
        }

        // 优先调用Fusion实现
        if (getFusionUser() != null) {
            // getFusionUser is called a second time here, so FusionHelper is consulted twice for
            // one query.
            boolean result = getFusionUser().isRealName();
            Logger.info(TAG, "【调用流程】isRealName() - Fusion实现返回结果: " + result);
            return result;
        }

        // Fusion不存在时，检查本地用户信息
        boolean result = SDKCore.get().getUserInfo().isReal;
        Logger.info(TAG, "【调用流程】isRealName() - 本地用户信息返回结果: " + result);
        return result;
    }

    @Override
    public boolean isMobileBind() {
        Logger.info(TAG, "【调用流程】isMobileBind() - 查询手机号绑定状态");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】isMobileBind() - 用户未登录，返回false");
            return false;
        }

        // 优先调用Fusion实现
        if (getFusionUser() != null) {
            boolean result = getFusionUser().isMobileBind();
            Logger.info(TAG, "【调用流程】isMobileBind() - Fusion实现返回结果: " + result);
            return result;
        }

        // Fusion不存在时，检查本地用户信息
        boolean result = !TextUtils.isEmpty(SDKCore.get().getUserInfo().mobile);
        Logger.info(TAG, "【调用流程】isMobileBind() - 本地用户信息返回结果: " + result);
        return result;
    }

    @Override
    public void openPage(Activity activity, String name) {
        Logger.info(TAG, "【调用流程】openPage() - 开始执行打开页面流程");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】openPage() - 用户未登录，无法打开页面");
            return;
        }

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】openPage() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            // The page name is passed through unchanged. The default path ignores it.
            fusionUser.openPage(activity, name);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】openPage() - 无Fusion实现，跳过操作");
    }

    @Override
    public void getServiceInfo(Activity context) {
        Logger.info(TAG, "【调用流程】getServiceInfo() - 开始获取客服信息");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】getServiceInfo() - 用户未登录，无法获取客服信息");
            return;
        }

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】getServiceInfo() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            fusionUser.getServiceInfo(context);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】getServiceInfo() - 无Fusion实现，跳过操作");
    }

    @Override
    public void queryVipInfo() {
        Logger.info(TAG, "【调用流程】queryVipInfo() - 开始查询VIP信息");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】queryVipInfo() - 用户未登录，无法查询VIP信息");
            return;
        }

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】queryVipInfo() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            fusionUser.queryVipInfo();
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】queryVipInfo() - 无Fusion实现，跳过操作");
    }

    @Override
    public String getPrivacyUrl() {
        Logger.info(TAG, "【调用流程】getPrivacyUrl() - 获取隐私协议URL");

        // 优先调用Fusion实现
        ZYUser fusionUser = getFusionUser();
        if (fusionUser != null) {
            // The fusion's URL is returned as-is, including null if the fusion returns null.
            String url = fusionUser.getPrivacyUrl();
            Logger.info(TAG, "【调用流程】getPrivacyUrl() - Fusion实现返回URL");
            return url;
        }

        // Fusion不存在时，返回null
        Logger.info(TAG, "【调用流程】getPrivacyUrl() - 无Fusion实现，返回null");
        // There is no default URL, so callers must handle null whenever no fusion is present.
        return null;
    }

    @Override
    public void destroy(Activity context) {
        Logger.info(TAG, "【调用流程】destroy() - 开始执行账号注销流程");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】destroy() - 用户未登录，无法注销账号");
            return;
        }

        // 优先转发到Fusion实现
        if (getFusionUser() != null) {
            // getFusionUser is called three times along this path: once for the check, once for
            // the log and once for the call.
            Logger.info(TAG, "【调用流程】destroy() - 转发到Fusion实现: " + getFusionUser().getClass().getSimpleName());
            // Unlike changeUser, the default path of destroy neither clears user info nor fires a
            // callback.
            getFusionUser().destroy(context);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】destroy() - 无Fusion实现，跳过操作");
    }

    @Override
    public void userCenter(Activity context) {
        Logger.info(TAG, "【调用流程】userCenter() - 开始打开用户中心");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】userCenter() - 用户未登录，无法打开用户中心");
            return;
        }

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        // Like the other page-opening methods, userCenter has no default behaviour beyond logging
        // when no fusion exists.
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】userCenter() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            fusionUser.userCenter(context);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】userCenter() - 无Fusion实现，跳过操作");
    }

    @Override
    public void openServicePage(Activity context) {
        Logger.info(TAG, "【调用流程】openServicePage() - 开始打开客服页面");

        // 检查用户是否已登录
        if (!SDKCore.get().isLogin()) {
            Logger.warn(TAG, "【调用流程】openServicePage() - 用户未登录，无法打开客服页面");
            return;
        }

        // 优先转发到Fusion实现
        ZYUser fusionUser = getFusionUser();
        // openServicePage follows the same order: login check, then forward to the fusion, else
        // only log.
        if (fusionUser != null) {
            Logger.info(TAG, "【调用流程】openServicePage() - 转发到Fusion实现: " + fusionUser.getClass().getSimpleName());
            fusionUser.openServicePage(context);
            return;
        }

        // Fusion不存在时的默认逻辑
        Logger.info(TAG, "【调用流程】openServicePage() - 无Fusion实现，跳过操作");
    }
}
