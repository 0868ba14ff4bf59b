/*
 * Checks how ComplaintChecker reports complaint notices, using the PlatformServer test server.
 * setUp logs "alice" in through the SDK's init, builds a new checker by reflection and installs it
 * as the singleton. It also registers a listener that appends every reported state to `states`.
 * Each test changes the notice on the server, calls refresh(), and then compares the whole state
 * sequence, the notice text, the request parameters and the stamps stored in the "setting"
 * preferences.
 */
package cn.m4399.operate.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.m4399.operate.TestSdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ComplaintCheckerTest {
    private static final String PATH = "/openapi/complaintNew-newInformation.html";
    /**
     * Every state the listeners heard, in order; the tests assert on the full list, so every extra
     * or missing callback fails them.
     */
    private final List<Integer> states = new ArrayList<Integer>();
    private PlatformServer server;
    private ComplaintChecker checker;

    @Before
    public void setUp() throws Exception {
        // A new server with the game's config and a stored login for "alice", so that init ends
        // logged in (asserted below) and complaint requests carry her session state.
        server = TestSdk.freshServer(TestSdk.gameConfig());
        TestSdk.storeLogin(server, "alice", "1001");
        TestSdk.InitListener listener = new TestSdk.InitListener();
        TestSdk.init(TestSdk.GAME_KEY, listener);
        assertTrue(listener.isLogin);
        // The private constructor is called by reflection and the result is written into the
        // static instance field, so getInstance() returns this checker and no checker left by an
        // earlier test is reused.
        Constructor<ComplaintChecker> constructor = ComplaintChecker.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        checker = constructor.newInstance(SessionManager.getInstance().context);
        Field field = ComplaintChecker.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, checker);
        ComplaintChecker.getInstance().addListener(states::add);
    }

    /** Refreshes and waits until the stand-in heard it and the listeners heard `expected` in all. */
    private void refresh(int expected) throws Exception {
        // Counting the requests before refresh lets the wait tell this refresh's request apart
        // from earlier ones.
        int asked = server.requests(PATH).size();
        checker.refresh();
        TestSdk.waitUntil(() -> server.requests(PATH).size() > asked && states.size() >= expected);
    }

    private String stamps() {
        return SessionManager.getInstance().context.getSharedPreferences("setting", 0)
                .getString("PersonalMessageTimeStampJson", "");
    }

    @Test
    public void noticeOf100IsShownAndNoneGivesNothing() throws Exception {
        // No notice is set yet, so the server answers code "59" and the listeners hear a single
        // state, 3.
        refresh(1);
        server.setComplaint("alice", "100", "", "Your complaint was answered");
        // With code "100" the second refresh adds 3 then 2, giving [3, 3, 2]; a code "100" notice
        // carries its data but no time.
        refresh(3);
        assertEquals(List.of(3, 3, 2), states);
        assertEquals("Your complaint was answered", checker.getComplaintData());
        // Index 1 is the request made by the second refresh. The server looks sessions up by the
        // state parameter, so that parameter must equal the logged-in user's state.
        Map<String, String> asked = server.requests(PATH).get(1);
        assertEquals(TestSdk.GAME_KEY, asked.get("gamekey"));
        assertEquals(SessionManager.getInstance().getUserInfo().getState(), asked.get("state"));
    }

    @Test
    public void noticeOf61IsShownUntilRecordedAsHidden() throws Exception {
        // A code "61" notice carries a time as well as data; before anything is recorded, the
        // first refresh yields 3 then 2.
        server.setComplaint("alice", "61", "1700000000", "first");
        refresh(2);
        assertEquals(List.of(3, 2), states);
        checker.resetAndRecord();
        // The test polls the stored JSON instead of reading it once, since it does not rely on
        // resetAndRecord having written it by the time the call returns.
        TestSdk.waitUntil(() -> stamps().contains("[\"1700000000\",\"1700000000\"]"));
        refresh(4);
        server.setComplaint("alice", "61", "1700000500", "second");
        refresh(6);
        assertEquals("second", checker.getComplaintData());
        refresh(8);
        // Trace: once 1700000000 is recorded, the same notice yields 3, 3 (states 3 and 4). The
        // new time 1700000500 yields 3, 2 and the text "second". The next refresh of that time
        // yields 3, 1, and after it the stored stamps start with the new time.
        assertEquals(List.of(3, 2, 3, 3, 3, 2, 3, 1), states);
        assertTrue(stamps().contains("[\"1700000500\",\"1700000000\"]"));
    }
}
