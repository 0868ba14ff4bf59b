package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initTellsTheGameNotLoggedInWithoutAStoredLogin() throws Exception {
        TestSdk.freshServer(TestSdk.gameConfig());
        TestSdk.InitListener listener = new TestSdk.InitListener();
        TestSdk.init(TestSdk.GAME_KEY, listener);
        assertFalse(listener.isLogin);
        assertEquals("", listener.user.getUid());
        TestSdk.waitUntil(() -> "Demo Game".equals(cn.m4399.operate.control.SessionManager.getInstance().getGameInfo().getName()));
    }
}
