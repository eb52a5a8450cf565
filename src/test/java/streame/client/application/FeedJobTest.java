package streame.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import streame.client.TestSupport;
import streame.client.application.ui_components.MovieAdapter;
import streame.servers.StubServers;
import streame.servers.StubState;

@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {

    @Test
    public void feedAndGalleryShowPlayShareAndRemoveTheSessions() throws Exception {
        StubServers s = TestSupport.servers();
        StubState.Session live, ended, mine;
        synchronized (s.state) { // Bob broadcasts (one still live); Alice has one of her own
            StubState.Account alice = s.state.newAccount("fb100", "pw");
            alice.fbUid = "100";
            StubState.Account bob = s.state.newAccount("bob", "pw");
            bob.firstName = "Bob";
            bob.lastName = "Brown";
            mine = s.state.createSession(alice);
            mine.statusStarted = mine.statusStopped = true;
            mine.createdAt -= 5 * 3600000;
            ended = s.state.createSession(bob);
            ended.title = "Yesterday's walk";
            ended.statusStarted = ended.statusStopped = true;
            ended.stream.connectedMillis = 65000;
            ended.createdAt -= 3 * 3600000;
            live = s.state.createSession(bob);
            live.title = "On air";
            live.statusStarted = true;
        }
        Session.setTestUser("100", "Alice Smith", "fbtoken");
        TestSupport.device();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.findViewById(R.id.connect_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the Facebook user (me request) comes back
        Intent main = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity a = first.get();
        ListView list = (ListView) a.findViewById(R.id.pull_to_refresh_view);
        MovieAdapter feed = (MovieAdapter) list.getAdapter();
        TestSupport.await("feed and gallery", () -> feed.getCount() == 3 && a.galleryAdapter.getCount() == 1);

        View row = feed.getView(0, null, list);
        assertEquals("Bob Brown", text(row, R.id.text_name));
        assertEquals("On air", text(row, R.id.text_title));
        assertEquals("live", text(row, R.id.text_duration));
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.text_duration)).getCurrentTextColor());
        assertEquals(View.GONE, row.findViewById(R.id.button_remove).getVisibility());
        row.findViewById(R.id.button_play).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(s.state.movieUrl(live), play.getStringExtra(PlayerActivity.VIDEO_URL));
        assertEquals(false, play.getBooleanExtra(PlayerActivity.IS_VOD, true));
        assertEquals("play_button", EasyTracker.getInstance(a).getHits().get(0).get("&el"));

        row = feed.getView(1, null, list);
        assertEquals(" 1:05", text(row, R.id.text_duration));
        assertEquals("3 hours ago", text(row, R.id.text_date));
        row.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(s.state.movieUrl(ended), share.getStringExtra(Intent.EXTRA_TEXT));

        row = feed.getView(2, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_remove).getVisibility());
        row.findViewById(R.id.button_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await("removed", () -> feed.getCount() == 2 && a.galleryAdapter.getCount() == 0);
        assertTrue(mine.deleted);

        // reopened, the cached rows show before the portal replies
        first.pause().stop().destroy();
        assertEquals(2, Robolectric.buildActivity(MainActivity.class, main).create().get().feedAdapter.getCount());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
