/*
 * Runs the user calls of the SDK against the example game. Through the channel SDK, login keeps
 * the backend user and answers 546 with openId and token. realName, phoneBind, changeUser, exit
 * and the page calls reach PlatformSDK, as its log shows. With the fusion channel removed, the
 * same calls answer locally: realName and phoneBind use defaults, a role report shows a toast, and
 * exit needs two presses. Login failures return the backend message, a parse error or a -1 error.
 */
package com.ixrorix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrorix.example.GameActivity;
import com.ixrorix.sdk.api.RoleType;
import com.ixrorix.sdk.api.ZYUser;
import com.ixrorix.sdk.core.FusionHelper;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.libx.Reflect;
import com.ixrorix.sdk.model.LoginModel;
import com.ixrorix.sdk.model.RoleInfo;
import com.ixrorix.sdk.model.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import java.util.List;

/** Jobs 5 to 10: the user calls, through the channel stand-in or the local defaults. */
public class UserTest extends SdkTestBase {
    /**
     * Read once per test instance from the SDKCore singleton, whose fields the base class resets
     * after each test.
     */
    private final ZYUser user = SDKCore.get().getUser();

    @Test
    public void loginKeepsBackendUserAndAnswersLoginModel() throws Exception {
        GameActivity game = loggedInGame();
        UserInfo info = SDKCore.get().getUserInfo();
        assertEquals("546 true {\"openId\":\"" + info.openid + "\",\"token\":\"" + info.token + "\"}",
                find(game, "546 "));
        assertTrue(info.openid.startsWith("zy"));
        assertTrue(backend.requests.contains("api/account/company/login"));
        // No AF_SDK log line may contain the login token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.tag.startsWith("AF_SDK") && item.msg.contains(info.token));
        }

        // Logging in again while a user is set only shows the 已经登录 toast.
        user.login(game);
        assertEquals("已经登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginFailsWithBackendMessageOrHttpError() throws Exception {
        GameActivity game = loggedInGame();
        List<String> received = next(game);
        // Feeds the channel callback an empty token; the backend's message 参数错误 becomes the 546
        // failure.
        FusionHelper.get().getCallback().onResult(546, true, new LoginModel("ch_1", ""));
        assertEquals("546 false \"参数错误\"", await(game, "546 "));

        // A local server on a free port that answers 200 with bare HTML, so the login response
        // can't be parsed.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        html.start();
        // Setting zy.api.url sends the next login request to this server instead of the backend.
        System.setProperty("zy.api.url", "http://127.0.0.1:" + html.getAddress().getPort() + "/");
        received.clear();
        FusionHelper.get().getCallback().onResult(546, true, new LoginModel("ch_1", "t"));
        assertEquals("546 false \"fusionLogin 响应解析失败\"", await(game, "546 "));
        html.stop(0);

        // With the backend stopped and no user, login fails with a message starting -1:.
        backend.stop();
        SDKCore.get().setUserInfo(null);
        received.clear();
        user.login(game);
        assertTrue(await(game, "546 ").startsWith("546 false \"-1:"));
    }

    @Test
    public void loginWithoutFusionOnlyToasts() throws Exception {
        GameActivity game = loggedInGame();
        withoutFusion();
        SDKCore.get().setUserInfo(null);
        List<String> received = next(game);
        user.login(game);
        // Without fusion, login only shows this toast and sends no callback.
        assertEquals("sdk加载异常，请重启或者重装！", ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());
    }

    @Test
    public void changeUserClearsUser() throws Exception {
        GameActivity game = loggedInGame();
        List<String> received = next(game);
        user.changeUser(game);
        // changeUser answers 547 at once and clears the stored user.
        assertEquals("[547 true \"\"]", received.toString());
        assertNull(SDKCore.get().getUserInfo());
    }

    @Test
    public void realNameAndPhoneBindThroughFusion() throws Exception {
        GameActivity game = loggedInGame();
        assertFalse(user.isRealName());
        assertFalse(user.isMobileBind());
        List<String> received = next(game);
        user.realName(game);
        user.phoneBind(game);
        assertEquals("548 true \"\"", received.get(0));
        // The number bound through PlatformSDK is 13 followed by nine digits.
        assertTrue(received.get(1).matches("549 true \"13\\d{9}\""));
        assertTrue(user.isRealName());
        assertTrue(user.isMobileBind());
    }

    @Test
    public void withoutFusionUserCallsAnswerLocally() throws Exception {
        GameActivity game = loggedInGame();
        withoutFusion();
        // Setting isReal makes isRealName true below. Locally, phone binding stays false even
        // though 549 answers 12300000000.
        SDKCore.get().getUserInfo().isReal = true;
        List<String> received = next(game);
        user.realName(game);
        user.phoneBind(game);
        RoleInfo role = new RoleInfo();
        role.roleName = "Mage";
        user.reportRole(game, RoleType.LEVEL_UP, role);
        assertEquals("[548 true \"\", 549 true \"12300000000\", 551 true \"\"]", received.toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("roleName=Mage"));
        assertTrue(user.isRealName());
        assertFalse(user.isMobileBind());

        SDKCore.get().setUserInfo(null);
        // With no user, realName sends nothing, so isRealName is false and received still holds
        // three lines.
        user.realName(game);
        assertFalse(user.isRealName());
        assertEquals(3, received.size());
    }

    @Test
    public void exitThroughFusionOrByDoublePress() throws Exception {
        GameActivity game = loggedInGame();
        List<String> received = next(game);
        // With fusion present, one back press exits at once with 550.
        game.onBackPressed();
        assertEquals("[550 true \"\"]", received.toString());

        withoutFusion();
        received.clear();
        // Without fusion, the first press only toasts; a second press inside the window answers
        // 550.
        game.onBackPressed();
        assertEquals("再次退出关闭应用", ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());
        game.onBackPressed();
        assertEquals("[550 true \"\"]", received.toString());

        // Moving exitTime 2.5 s into the past puts the next press outside the window, so it counts
        // as a first press and answers nothing.
        Reflect.setFieldValue(user, "exitTime", System.currentTimeMillis() - 2500);
        received.clear();
        game.onBackPressed();
        assertTrue(received.isEmpty());
    }

    @Test
    public void gameRoleReportAnswers551() throws Exception {
        GameActivity game = loggedInGame();
        assertEquals("551 true \"ENTER_GAME\"", find(game, "551 "));
        // The game's own role report passes zone 1 and role r1 to PlatformSDK.
        assertTrue(logged("PlatformSDK", "reportRole[ENTER_GAME, RoleInfo{zoneId=1, zoneName=Zone 1, roleId=r1"));
    }

    @Test
    public void pagesReachFusionWithArgumentsOnlyWhenLoggedIn() throws Exception {
        GameActivity game = startGame();
        await(game, "819 ");
        user.userCenter(game);
        user.openPage(game, "https://page.example/a");
        user.openServicePage(game);
        user.getServiceInfo(game);
        user.queryVipInfo();
        user.destroy(game);
        for (String call : new String[]{"userCenter[]", "openPage[https://page.example/a]", "openServicePage[]",
                "getServiceInfo[]", "queryVipInfo[]", "destroy[]"}) {
            assertTrue(call, logged("PlatformSDK", call));
        }

        // Once logged out, openPage is no longer passed on, while join and getPrivacyUrl still
        // work.
        SDKCore.get().setUserInfo(null);
        user.openPage(game, "https://page.example/b");
        assertFalse(logged("PlatformSDK", "page.example/b"));
        user.join(game, "12345");
        assertTrue(logged("PlatformSDK", "join[12345]"));
        assertEquals("about:privacy", user.getPrivacyUrl());
    }
}
