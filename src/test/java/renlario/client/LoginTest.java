package renlario.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import renlario.client.application.AppSettings;
import streame.client.TestSupport;
import streame.client.application.MainActivity;
import streame.servers.StubServers;

/** The SDK's own sign-in, RenlarioActivity.login(username, password), against the replacement portal. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    final List<String> events = new ArrayList<>();
    StubServers servers;

    MainActivity start() throws Exception {
        servers = TestSupport.servers();
        TestSupport.device();
        AppSettings.getInstance().clearUserSession(true); // signed out, whichever test ran before in this JVM
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.addCallbackHandler(TestSupport.recorder(events));
        return a;
    }

    void loginAndAwait(MainActivity a, String user, String password, String event) throws Exception {
        events.clear();
        a.login(user, password);
        TestSupport.await(event, () -> events.contains(event));
    }

    @Test
    public void loginRegistersAndSignsInWithThePortal() throws Exception {
        MainActivity a = start();
        loginAndAwait(a, "alice", "secret", "1001,0");
        assertEquals(1, servers.state.accountByName("alice").signIns);
        assertEquals("secret", servers.state.accountByName("alice").password); // sent in the POST body, not the URL
        assertTrue(RenlarioActivity.isAuthenticated());
        // the saved settings keep the tokens, not the password (no remember-login)
        SharedPreferences prefs = a.getSharedPreferences("UserSettings", 0);
        TestSupport.await("tokens saved", () -> !prefs.getString("m_userAuthToken1", "").isEmpty());
        assertEquals("", prefs.getString("m_userPassword", ""));
    }

    @Test
    public void noNetworkEmptyNameAndRefusedTokenTakeTheirErrorPaths() throws Exception {
        MainActivity a = start();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        loginAndAwait(a, "bob", "pw", "1000,102");
        assertEquals(null, servers.state.accountByName("bob"));

        shadowOf(cm).setActiveNetworkInfo(network);
        loginAndAwait(a, "", "", "1001,103");

        loginAndAwait(a, "carol", "pw", "1001,0");
        AppSettings.getInstance().userAuthToken2 = "wrong";
        loginAndAwait(a, null, null, "1001,801");
        assertFalse(RenlarioActivity.isAuthenticated());
        assertEquals(1, servers.state.accountByName("carol").signIns);
    }
}
