/*
 * Robolectric tests of OperateCenter.recharge against PlatformServer. Each test resets the SDK,
 * clears RechargeSettings.current and initialises, then pays and compares the (success, code,
 * message) triple the listener hears. They cover the values init and the setters carry into
 * RechargeSettings, amount and order-number checks that answer before any request to
 * /openapi/pay.html, server refusals, lost network, and paying when no config could be fetched.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.m4399.operate.control.SessionManager;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * Each listener call as [success, code, msg]; pay clears the list and returns the first entry.
     */
    private final List<List<Object>> heard = new ArrayList<List<Object>>();
    private final OperateCenter.OnRechargeFinishedListener listener = (success, code, msg) ->
            heard.add(Arrays.<Object>asList(success, code, msg));
    private PlatformServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.freshServer(TestSdk.gameConfig());
        // Clears the settings so that waiting on RechargeSettings.current() sees only what this
        // test's init builds.
        TestSdk.setStatic(RechargeSettings.class, "current", null);
    }

    /**
     * The login is stored before init so init finds it, and the wait ends once recharge settings
     * exist.
     */
    private void loggedIn() throws Exception {
        TestSdk.storeLogin(server, "alice", "1001");
        activity = TestSdk.init(TestSdk.GAME_KEY, new TestSdk.InitListener());
        TestSdk.waitUntil(() -> RechargeSettings.current() != null);
    }

    /**
     * Starts a "Gems" recharge and runs the looper until the listener answers, failing after
     * TestSdk.waitUntil's ten seconds.
     */
    private List<Object> pay(int money, String orderNo) throws Exception {
        heard.clear();
        OperateCenter.getInstance().recharge(activity, money, orderNo, "Gems", listener);
        TestSdk.waitUntil(() -> !heard.isEmpty());
        return heard.get(0);
    }

    /**
     * Built in the same shape as the listener entries, so List.equals compares all three values.
     */
    private static List<Object> answer(boolean success, int code, String msg) {
        return Arrays.<Object>asList(success, code, msg);
    }

    @Test
    public void rechargeEndsInTheBillingStandInsUnpaidAnswer() throws Exception {
        // Adds the game again with the client key and id fields on top of gameConfig.
        server.addGame(TestSdk.GAME_KEY, TestSdk.gameConfig().put("guangzhou_client_key", "gk")
                .put("guangzhou_client_id", "gi"));
        TestSdk.storeLogin(server, "alice", "1001");
        // Init is done by hand here so that setServer and setSupportExcess are called between init
        // and the wait.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(activity)
                .setGameKey(TestSdk.GAME_KEY).build());
        TestSdk.InitListener initListener = new TestSdk.InitListener();
        OperateCenter.getInstance().init(activity, initListener);
        OperateCenter.getInstance().setServer("s1");
        OperateCenter.getInstance().setSupportExcess(true);
        TestSdk.waitUntil(() -> initListener.isLogin != null && RechargeSettings.current() != null);
        RechargeSettings settings = RechargeSettings.current();
        // "501" is gameConfig's game_union; "s1" and true come from the two setters.
        assertEquals(Arrays.asList("Demo Game", "501", "s1", true), Arrays.asList(settings.getGameName(),
                settings.getGameUnion(), settings.getServer(), settings.isSupportExcess()));
        // The paid flag was reset to false by freshServer, so payment ends with (false, 1,
        // "unpaid").
        assertEquals(answer(false, 1, "unpaid"), pay(10, "order-1"));
        assertEquals("1", server.requests("/openapi/pay.html").get(0).get("jelock"));
        String suid = SessionManager.getInstance().getUserInfo().getGzUid();
        // Checked for non-empty first, so the comparison with the request cannot match on two
        // empty values.
        assertFalse(suid.isEmpty());
        assertEquals(suid, server.requests("/openapi/pay.html").get(0).get("suid"));
    }

    @Test
    public void amountAndOrderNumberRulesThenAPaidAnswer() throws Exception {
        loggedIn();
        String amountError = "Payment failed: the amount must be from 1 to 50000";
        // Amounts 0 and 50001 lie outside 1 to 50000 and are refused with code 67.
        assertEquals(answer(false, 67, amountError), pay(0, "o"));
        assertEquals(answer(false, 67, amountError), pay(50001, "o"));
        // The order number has 26 letters and 7 digits, 33 characters, one over the limit of 32.
        assertEquals(answer(false, 68, "Payment failed: the order number is longer than 32 characters"),
                pay(1, "abcdefghijklmnopqrstuvwxyz0123456"));
        assertEquals(answer(false, 68, "Payment failed: the order number holds a character that is not allowed: '.'"),
                pay(1, "ab.c"));
        // No pay request yet, so each refusal above was decided before contacting the server.
        assertEquals(0, server.requests("/openapi/pay.html").size());
        // Exactly 32 characters of letters, digits, '_', '|' and '-' pass the checks and reach
        // payment.
        assertEquals(answer(false, 1, "unpaid"), pay(1, "AZaz09_|-abcdefghijklmnopqrstuvw"));
        RechargeCenter.setPaidForTest(true);
        assertEquals(answer(true, 0, "paid"), pay(50000, "o-2"));
    }

    @Test
    public void refusalsAndNetworkFailurePassThrough() throws Exception {
        loggedIn();
        // A token the server never issued, so its refusal (81, "sign error") reaches the listener
        // unchanged.
        SessionManager.getInstance().getUserInfo().setAccessToken("not-the-servers-token");
        assertEquals(answer(false, 81, "sign error"), pay(10, "o-1"));
        server.stop();
        assertEquals(answer(false, -2, "No network connection"), pay(10, "o-2"));
    }

    @Test
    public void rechargeBeforeAnyConfigFailsWhenTheConfigCannotBeFetched() throws Exception {
        // The key is not GAME_KEY, so TestSdk.init waits only for the init answer; pay then
        // answers 66 without any pay request.
        activity = TestSdk.init("unknown-key", new TestSdk.InitListener());
        assertEquals(answer(false, 66, "Payment failed: the SDK is not initialized"), pay(10, "o-1"));
        assertTrue(server.requests("/openapi/pay.html").isEmpty());
    }
}
