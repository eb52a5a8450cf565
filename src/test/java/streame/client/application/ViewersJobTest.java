package streame.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.net.URL;
import java.net.URLEncoder;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import streame.client.TestSupport;
import streame.servers.StubServers;
import streame.servers.StubState;

/** Issue 12: viewers' feedback, views, likes and location while broadcasting. */
@RunWith(RobolectricTestRunner.class)
public class ViewersJobTest {

    /** The replacement portal's viewer request: a viewer watches, writes and likes. */
    public static void viewer(StubServers s, String sid, String name, String text) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(s.getPortalUrl() + "/viewer?sid=" + sid + "&name=" + name
                + "&like=1&avatar=file%3A%2F%2Fnone.png&text=" + URLEncoder.encode(text, "UTF-8")).openConnection();
        c.setHostnameVerifier((host, session) -> true);
        c.setRequestMethod("POST");
        c.getInputStream().close();
    }

    public static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
    }

    static String text(BroadcastScreen b, int id) {
        return ((TextView) b.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void viewersFeedbackAndLocationDuringABroadcast() throws Exception {
        StubServers s = TestSupport.servers();
        s.state.pollInterval = 1;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = TestSupport.signIn("vic");
        TestSupport.await("signed in", () -> TestSupport.events.contains("1001,0"));
        main.setLocationTracking(true); // the SDK's option; the app itself never turns it on
        BroadcastScreen b = TestSupport.openBroadcastScreen();
        TestSupport.startBroadcast(b);
        TestSupport.awaitFeeding(b, "status", () -> "Broadcasting".equals(text(b, R.id.statusLabel)));
        StubState.Session session = s.state.sessions.values().iterator().next();

        fix(52.5, 13.4);
        viewer(s, session.sid, "Dave", "Nice one");
        LinearLayout rows = b.findViewById(R.id.friendsContainer);
        TestSupport.awaitFeeding(b, "feedback", () -> rows.getChildCount() == 1 && session.lastGps() != null);
        assertEquals("52.5", String.valueOf(session.lastGps().get("lat")));
        View row = rows.getChildAt(0);
        assertEquals("Dave", ((TextView) row.findViewById(R.id.username)).getText().toString());
        assertEquals("Nice one", ((TextView) row.findViewById(R.id.tags)).getText().toString());
        assertEquals("1 viewer", text(b, R.id.countButton));
        assertEquals("1 views", text(b, R.id.totalViews));
        assertEquals("1 likes", text(b, R.id.totalLikes));

        // the count button opens the panel; later polls add only new feedback
        b.countButton.performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.tagsLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        View close = b.findViewById(R.id.expandButton);
        assertTrue(close.getWidth() > close.getPaddingLeft() + close.getPaddingRight()); // more than its padding shows
        assertTrue(row.findViewById(R.id.tags).getWidth() > 0); // the feedback shows
        int polls = session.dataExchanges;
        TestSupport.awaitFeeding(b, "polls", () -> session.dataExchanges >= polls + 2);
        assertEquals(1, rows.getChildCount());
        viewer(s, session.sid, "Erin", "Hello");
        TestSupport.awaitFeeding(b, "second feedback", () -> rows.getChildCount() == 2);
        assertEquals("Erin", ((TextView) rows.getChildAt(1).findViewById(R.id.username)).getText().toString());

        // the close button hides it again
        b.findViewById(R.id.expandButton).performClick();
        assertEquals(View.GONE, b.findViewById(R.id.tagsLayout).getVisibility());
        assertEquals("2 viewers", text(b, R.id.countButton));
        assertEquals("2 likes", text(b, R.id.totalLikes));
    }
}
