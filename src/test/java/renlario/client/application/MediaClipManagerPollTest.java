package renlario.client.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import streame.client.TestSupport;
import streame.client.application.BroadcastScreen;
import streame.client.application.MainActivity;
import streame.client.application.ViewersJobTest;
import streame.servers.StubServers;
import streame.servers.StubState;

/** Issue 12: the DataExchange poll's rules: the last feedback id, and retrying a failed poll up to the limit. */
@RunWith(RobolectricTestRunner.class)
public class MediaClipManagerPollTest {

    @Test
    public void pollsAskOnlyForNewFeedbackAndKeepFixesUntilTheRetryLimit() throws Exception {
        StubServers s = TestSupport.servers();
        s.state.pollInterval = 1;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = TestSupport.signIn("rex");
        TestSupport.await("signed in", () -> TestSupport.events.contains("1001,0"));
        main.setLocationTracking(true);
        BroadcastScreen b = TestSupport.openBroadcastScreen();
        TestSupport.startBroadcast(b);
        MediaClip clip = MediaClipManager.getInstance().currentClip;
        StubState.Session session = s.state.sessions.values().iterator().next();

        // last id: each poll asks only for the feedback after the last one it got
        ViewersJobTest.viewer(s, session.sid, "Dave", "one");
        ViewersJobTest.viewer(s, session.sid, "Erin", "two");
        TestSupport.awaitFeeding(b, "feedback", () -> clip.getLastFeedbackId() == 2);
        int polls = session.dataExchanges;
        TestSupport.awaitFeeding(b, "polls", () -> session.dataExchanges >= polls + 2);
        assertEquals(2, clip.getFeedbacks().size());

        // a failed poll keeps the fixes for the next one
        StubState.Account owner = session.owner;
        session.owner = s.state.newAccount("someone", "else");
        ViewersJobTest.fix(1.5, 2.5);
        TestSupport.awaitFeeding(b, "two failed polls", () -> clip.retryCounts[4] >= 2);
        session.owner = owner;
        TestSupport.awaitFeeding(b, "fix after retry", () -> session.lastGps() != null);
        assertEquals("1.5", String.valueOf(session.lastGps().get("lat")));

        // after the limit (10 failed polls) they are given up
        session.owner = s.state.newAccount("someone2", "else");
        ViewersJobTest.fix(3.5, 4.5);
        TestSupport.awaitFeeding(b, "limit", () -> clip.retryCounts[4] >= 10);
        TestSupport.awaitFeeding(b, "given up", () -> clip.retryCounts[4] < 10);
        session.owner = owner;
        int done = session.dataExchanges;
        TestSupport.awaitFeeding(b, "next poll", () -> session.dataExchanges > done);
        assertEquals("1.5", String.valueOf(session.lastGps().get("lat")));
    }
}
