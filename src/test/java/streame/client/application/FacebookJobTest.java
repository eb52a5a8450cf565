package streame.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import com.facebook.Session;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import renlario.client.application.AppSettings;
import streame.client.TestSupport;
import streame.servers.StubServers;
import streame.servers.StubState;

/** Issue 14: Facebook token, target page and posting a broadcast. */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobTest {

    static AlertDialog awaitDialog() throws Exception {
        TestSupport.await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)); // not "Fetching"
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tokenTargetPageAndPostOfABroadcast() throws Exception {
        StubServers s = TestSupport.servers();
        StubState.FacebookPage page = new StubState.FacebookPage();
        page.id = "p1";
        page.name = "Cafe Page";
        synchronized (s.state) {
            s.state.facebookPages.put(String.valueOf(Math.abs("al".hashCode())), new ArrayList<>(Arrays.asList(page)));
        }
        MainActivity main = TestSupport.signIn("al");
        String fbUid = Session.getTestUser().getId();

        // target page: the chooser asks for manage_pages, fetches the pages and keeps the choice
        TestSupport.await("signed in", () -> TestSupport.events.contains("1001,0"));
        shadowOf(main).clickMenuItem(R.id.action_select_page);
        AlertDialog chooser = awaitDialog();
        assertTrue(Session.getActiveSession().getPermissions().contains("manage_pages"));
        assertTrue(TestSupport.events.contains("1000,125"));
        assertEquals("[Cafe Page]", Arrays.toString(shadowOf(chooser).getItems()));
        shadowOf(chooser).clickOnItem(0);
        assertEquals("p1", AppSettings.getInstance().targetFacebookPageId);

        // token: the session opens with a new token, the broadcast screen hands it to the portal
        Session.setTestUser(fbUid, "al", "tok2");
        Session.openActiveSession(null, true, FacebookUtilsManager.videoPublishPermissions, null);
        BroadcastScreen screen = TestSupport.openBroadcastScreen();
        TestSupport.await("token", () -> TestSupport.events.contains("1000,123"));
        StubState.Account account = s.state.accountByFacebook(fbUid);
        assertEquals("tok2", account.fbToken);

        // post: a broadcast is posted to the chosen page with its title
        screen.titleField.setText("Morning coffee");
        TestSupport.startBroadcast(screen);
        TestSupport.awaitFeeding(screen, "post", () -> TestSupport.events.contains("1005,121"));
        StubState.Session session = s.state.sessions.values().iterator().next();
        assertEquals("p1", session.post.target);
        assertEquals("Morning coffee", session.post.message);
    }
}
