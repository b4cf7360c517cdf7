/*
 * Checks payment through the example game. With the channel SDK present, an order is created on
 * the backend, and an 820 line followed by 819 reports paid or unpaid depending on
 * PlatformSDK.paid. Without the channel SDK, the backend's test payment decides, switched by
 * testPaid. A zero fee or a stopped backend still answers with the caller's order id, and without
 * a user there is no answer at all.
 */
package com.ixrorix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrorix.example.GameActivity;
import com.ixrorix.sdk.core.SDKCore;
import com.ixrorix.sdk.libx.Reflect;
import com.ixrorix.sdk.model.OrderInfo;
import com.zenvono.sdk.PlatformSDK;

import org.junit.Test;

import java.util.List;

/** Job 11: pay through the backend order and the channel billing or the backend test payment. */
public class PayTest extends SdkTestBase {

    /**
     * Clears the received list, pays and runs the looper until an 819 line arrives. The returned
     * list is game.received itself, so it holds every callback of this one payment, in order.
     */
    private static List<String> pay(GameActivity game, int fee, String orderId) throws Exception {
        List<String> received = next(game);
        OrderInfo order = new OrderInfo();
        order.fee = fee;
        order.orderId = orderId;
        SDKCore.get().getPay().pay(game, order, "notify");
        await(game, "819 ");
        return received;
    }

    @Test
    public void gamePaymentCreatesOrderThenAnswersUnpaid() throws Exception {
        GameActivity game = loggedInGame();
        String result = find(game, "820 ");
        assertTrue(result.matches("820 true \\{\"state\":2,\"desc\":\"unpaid\",\"orderId\":\"game-\\d+\"}"));
        // The 819 failure must be the very next callback after the 820 line.
        assertEquals(game.received.indexOf(result) + 1, game.received.indexOf("819 false \"unpaid\""));
        assertTrue(backend.requests.contains("api/pay/order/create"));
    }

    @Test
    public void paidChannelBillingAnswersSuccess() throws Exception {
        Reflect.setStaticFieldValue(PlatformSDK.class, "paid", true);
        GameActivity game = loggedInGame();
        // The backreference \1 forces desc to equal the generated game-<digits> orderId.
        assertTrue(find(game, "820 ").matches("820 true \\{\"state\":1,\"desc\":\"(game-\\d+)\",\"orderId\":\"\\1\"}"));
        assertTrue(find(game, "819 ").startsWith("819 true"));
    }

    @Test
    public void withoutFusionBackendTestPaymentDecides() throws Exception {
        GameActivity game = loggedInGame();
        withoutFusion();
        assertEquals("[820 true {\"state\":2,\"desc\":\"o-1\"}, 819 false \"o-1\"]", pay(game, 100, "o-1").toString());
        assertTrue(backend.requests.contains("api/pay/order/test"));

        Reflect.setFieldValue(backend, "testPaid", true);
        assertEquals("[820 true {\"state\":1,\"desc\":\"o-2\",\"orderId\":\"o-2\"}, 819 true \"o-2\"]",
                pay(game, 100, "o-2").toString());
    }

    @Test
    public void orderCreateFailureReportsCallersOrderId() throws Exception {
        GameActivity game = loggedInGame();
        // A zero fee, and below that a stopped backend, both end in state 2, with desc set to the
        // caller's order id.
        assertEquals("[820 true {\"state\":2,\"desc\":\"o-3\"}, 819 false \"o-3\"]", pay(game, 0, "o-3").toString());

        backend.stop();
        assertEquals("[820 true {\"state\":2,\"desc\":\"o-4\"}, 819 false \"o-4\"]", pay(game, 100, "o-4").toString());

        SDKCore.get().setUserInfo(null);
        List<String> received = next(game);
        // With no user set, pay must send no callback; the list is checked at once, without
        // running the looper.
        SDKCore.get().getPay().pay(game, new OrderInfo(), "notify");
        assertTrue(received.isEmpty());
    }
}
