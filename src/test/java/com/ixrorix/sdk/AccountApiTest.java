/*
 * Exercises the account API after a full example-game login, where bind, unbind and real-name
 * calls are answered locally. Verification codes arrive as toasts, and results arrive as callbacks
 * recorded by the game, which are compared as one ordered list.
 */
package com.ixrorix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrorix.example.GameActivity;
import com.ixrorix.sdk.api.ZYApi;
import com.ixrorix.sdk.core.SDKCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 12: the account API; the channel stand-in has none, so the local test flow answers. */
public class AccountApiTest extends SdkTestBase {
    private final ZYApi api = SDKCore.get().getApi();

    @Test
    public void bindUnbindAndRealNameWithTestCode() throws Exception {
        // received collects the callbacks that arrive from here on, as the exact lists asserted
        // below expect.
        List<String> received = next(loggedInGame());
        api.apiMobileBindCode("13800000000");
        // The toast carries the code 1234 that the following bind and unbind calls submit.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1234"));
        api.apiMobileBind("13800000000", "1234");
        api.apiMobileUnbindCode("13800000000");
        api.apiMobileUnbind("13800000000", "1234");
        api.apiRealNameAuth("Li Lei", "110101199001011234");
        assertEquals("[1092 true \"获取验证码成功\", 1093 true \"绑定成功\", 1094 true \"获取验证码成功\", "
                + "1095 true \"解绑成功\", 1096 true \"\"]", received.toString());
        api.showFloatBall(true);
        // Asking to show the float ball still leaves it reported as hidden.
        assertFalse(api.isShowingFloatBall());
    }

    @Test
    public void checksLoginNumberAndCode() throws Exception {
        GameActivity game = loggedInGame();
        List<String> received = next(game);
        api.apiMobileBind("13800000000", "1234");
        api.apiMobileUnbind("13800000000", "1234");
        // Bind and unbind without an earlier code request both fail with the same message.
        assertEquals("[1093 false \"请先获取验证码\", 1095 false \"请先获取验证码\"]", received.toString());

        received.clear();
        api.apiMobileBindCode("2380000000");
        // A number that fails the format check only gets a toast; no callback is added.
        assertEquals("请传入正确的手机号", ShadowToast.getTextOfLatestToast());
        api.apiMobileBindCode("13800000000");
        api.apiMobileBind("13800000000", "4321");
        assertEquals("[1092 true \"获取验证码成功\", 1093 false \"验证码不正确，可以尝试重新获取验证码\"]", received.toString());

        SDKCore.get().setUserInfo(null);
        received.clear();
        api.apiMobileBind("13800000000", "1234");
        api.apiRealNameAuth("Li Lei", "110101199001011234");
        // After the user info is cleared, calls are refused with a toast and no callback.
        assertEquals("没有登录，不能调用", ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());
    }
}
