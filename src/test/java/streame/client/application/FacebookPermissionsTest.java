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

/** Issue 14: the Facebook permission branches (video publish for the play button, manage_pages for the page chooser). */
@RunWith(RobolectricTestRunner.class)
public class FacebookPermissionsTest {

    static AlertDialog awaitDialog() throws Exception {
        return FacebookJobTest.awaitDialog();
    }

    @Test
    public void permissionsAreAskedForWhenMissing() throws Exception {
        StubServers s = TestSupport.servers();
        StubState.FacebookPage page = new StubState.FacebookPage();
        page.name = "Dockside Radio";
        synchronized (s.state) {
            s.state.facebookPages.put(String.valueOf(Math.abs("bea".hashCode())), new ArrayList<>(Arrays.asList(page)));
        }
        MainActivity main = TestSupport.signIn("bea");
        String fbUid = Session.getTestUser().getId();
        TestSupport.await("signed in", () -> TestSupport.events.contains("1001,0"));
        Session.openActiveSession(null, true, FacebookUtilsManager.readPermissions, null);
        org.robolectric.android.controller.ActivityController<BroadcastScreen> c =
                org.robolectric.Robolectric.buildActivity(BroadcastScreen.class).setup();
        BroadcastScreen screen = c.get();

        // no video publish permissions: play shows the notice, whose button asks for them
        screen.playButton.performClick();
        AlertDialog notice = awaitDialog();
        assertEquals(screen.getString(R.string.coming_soon_msg), shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await("click", () -> true);
        assertTrue(FacebookUtilsManager.getInstance().hasPermissions(Session.getActiveSession(),
                FacebookUtilsManager.videoPublishPermissions));
        ShadowAlertDialog.reset();
        screen.playButton.performClick();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        c.pause().resume();
        assertTrue(screen.isFbSessionValid);

        // pages with manage_pages already granted: fetched without asking; a failed fetch opens no chooser
        FBPagesHandler pages = new FBPagesHandler(main);
        synchronized (s.state) {
            s.state.accountByFacebook(fbUid).fbToken = "";
        }
        Session.getActiveSession().requestNewPublishPermissions(
                new Session.NewPermissionsRequest(main, FacebookUtilsManager.managePagesPermissions));
        ShadowAlertDialog.reset();
        pages.fetchPages();
        assertFalse(pages.permissionRequested);
        TestSupport.await("fetch failed", () -> TestSupport.events.contains("1000,124"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // no open session: the manage_pages request cannot go out, its progress dialog goes and a later press asks again
        Session.getActiveSession().closeAndClearTokenInformation();
        pages.fetchPages();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(pages.permissionRequested);

        // offline: the menu's chooser lists the pages known from sign-in
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.action_select_page);
        assertEquals("[Dockside Radio]", Arrays.toString(shadowOf(awaitDialog()).getItems()));

        // an empty page list falls back to the user's timeline
        AppSettings.getInstance().facebookPages = new java.util.Vector();
        pages.loadPages();
        assertEquals("User Timeline", pages.getSelectedPageName());
    }
}
