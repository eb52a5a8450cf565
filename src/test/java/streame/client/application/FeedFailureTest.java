package streame.client.application;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import renlario.client.application.AppSettings;
import streame.client.TestSupport;
import streame.servers.StubServers;
import streame.servers.StubState;

@RunWith(RobolectricTestRunner.class)
public class FeedFailureTest {
    final List<String> events = new ArrayList<>();

    @Test
    public void refreshBringsNewerItemsAndAFailedRequestKeepsTheCachedRows() throws Exception {
        StubServers s = TestSupport.servers();
        StubState.Account bob;
        synchronized (s.state) {
            bob = s.state.newAccount("bob", "pw");
            s.state.createSession(bob).statusStarted = true;
        }
        TestSupport.device();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.addCallbackHandler(TestSupport.recorder(events));
        a.login("carol", "secret");
        TestSupport.await("feed", () -> a.feedAdapter.getCount() == 1);

        synchronized (s.state) { // Bob starts another broadcast; Carol comes back from hers
            StubState.Session second = s.state.createSession(bob);
            second.statusStarted = true;
            second.createdAt += 2000;
        }
        a.onActivityResult(1, Activity.RESULT_OK, null);
        TestSupport.await("newer item", () -> a.feedAdapter.getCount() == 2);

        ServerSocket gone = new ServerSocket(0); // the portal stops answering
        AppSettings.getInstance().securedPortalAddress = "https://127.0.0.1:" + gone.getLocalPort();
        gone.close();
        events.clear();
        a.onActivityResult(1, Activity.RESULT_OK, null);
        TestSupport.await("failure", () -> events.contains("1007,126") && events.contains("1008,127"));
        assertEquals(2, a.feedAdapter.getCount());
    }
}
