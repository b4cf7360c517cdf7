/*
 * Checks the account login call against the test backend, and the byte layout of an encrypted
 * request. login turns the asynchronous callback into a parsed JSON reply. The frame test takes
 * one encrypted bean apart by hand.
 */
package com.ixrorix.sdk;

import static org.junit.Assert.assertEquals;

import com.ixrorix.example.PlayGame;
import com.ixrorix.sdk.core.SDKProperties;
import com.ixrorix.sdk.core.ZYAPIEncrypt;
import com.ixrorix.sdk.core.ZYApiCore;
import com.ixrorix.sdk.libx.HttpX;

import org.json.JSONObject;
import org.junit.Test;
import org.xxtea.XXTEA;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Job 17: the account login request, and the request framing every backend call uses. */
public class ApiCoreTest extends SdkTestBase {

    private static JSONObject login(String user, String password) throws Exception {
        // A one-element array lets the callback, running on HttpX's worker thread, hand back the
        // reply.
        final String[] answer = new String[1];
        ZYApiCore.login(user, password, new HttpX.IPlainTextResult() {
            @Override
            public void onResult(String data) {
                answer[0] = data;
            }

            @Override
            public void onError(int code, String msg) {
                // Transport errors become a JSON object holding only a code, so both paths parse
                // the same way.
                answer[0] = "{\"code\":" + code + "}";
            }
        });
        PlayGame.runUntil(() -> answer[0] != null, 20000);
        return new JSONObject(answer[0]);
    }

    @Test
    public void loginSendsPasswordDigestAndPassesAnswerOn() throws Exception {
        loggedInGame();
        backend.addAccount("alice", "secret");
        JSONObject ok = login("alice", "secret");
        assertEquals(0, ok.getInt("code"));
        assertEquals("zy10001", ok.getJSONObject("data").getString("openid"));
        // A wrong password comes back as code 1002, not as a transport error.
        assertEquals(1002, login("alice", "wrong").getInt("code"));
    }

    @Test
    public void frameIsVersionGameIdAndXxteaJson() throws Exception {
        ZYAPIEncrypt.EncryptBean bean = ZYAPIEncrypt.on("a", 1).add("b", "x").encrypt();
        ByteBuffer frame = ByteBuffer.wrap(bean.encryptData).order(ByteOrder.LITTLE_ENDIAN);
        // Frame layout: one version byte 1, then the game id 10001 as four little-endian bytes,
        // then the XXTEA-encrypted JSON.
        assertEquals(1, frame.get());
        assertEquals(10001, frame.getInt());
        // Offset 5 skips the 1-byte version and the 4-byte id; the key is the bytes of the game
        // key.
        byte[] json = XXTEA.decrypt(Arrays.copyOfRange(bean.encryptData, 5, bean.encryptData.length),
                SDKProperties.get().getGameKey().getBytes());
        assertEquals(bean.data, new String(json));
        JSONObject object = new JSONObject(bean.data);
        assertEquals(1, object.getInt("a"));
        assertEquals("x", object.getString("b"));
    }
}
