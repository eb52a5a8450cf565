package renlario.client.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import renlario.client.application.AppSettings;
import renlario.client.application.MediaClip;
import renlario.client.application.MediaClipManager;
import renlario.client.commmanager.HttpTransport;
import renlario.client.commmanager.Request;
import renlario.client.protocol.responsecontainers.ResponseObject_FeedItem;
import renlario.client.protocol.snapshot.ByteTimestamp;
import streame.client.TestSupport;
import streame.servers.StubServers;
import streame.servers.StubState;

/** Issue 4: requests built and replies parsed by RequestManager, as the app sends them, against the portal. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    /** What MainApp's queue does with a request: build, send, and parse the reply. */
    static String roundTrip(int type) {
        Intent i = new Intent();
        i.putExtra("Request type", (byte) type);
        Request r = new Request();
        r.url = RequestManager.buildRequestUrl(type, i);
        r.postData = RequestManager.buildRequestBody(i);
        new HttpTransport().send(r);
        assertTrue("request " + type + " failed", r.success);
        return (String) r.response;
    }

    @Test
    public void signInSessionStatusAndFeedRoundTrips() throws Exception {
        StubServers servers = TestSupport.servers();
        StubState.Account account = servers.state.newAccount("dan", "pw");
        AppSettings settings = AppSettings.getInstance();
        settings.userAuthToken1 = account.authToken1;
        settings.userAuthToken2 = account.authToken2;

        assertEquals("0", RequestManager.parseResponse(4, roundTrip(4))); // its securedPortalAddress serves the rest

        MediaClipManager mcm = MediaClipManager.getInstance();
        assertEquals("0", RequestManager.parseResponse(5, roundTrip(5)));
        String sid = mcm.pendingServerIp; // the names are shifted by one, end to end
        assertEquals(String.valueOf(servers.getVideoPort()), mcm.pendingSessionId);

        AppSettings.storagePath = RuntimeEnvironment.getApplication().getCacheDir() + "/";
        MediaClip clip = new MediaClip("clip-1", false);
        clip.sessionId = sid;
        clip.broadcastStatus.add(new ByteTimestamp((byte) 1, System.currentTimeMillis()));
        mcm.currentClip = clip;
        assertEquals("0", RequestManager.parseResponse(7, roundTrip(7)));
        assertEquals(1, servers.state.session(sid).statusEvents.size());

        ArrayList<?> feed = (ArrayList<?>) RequestManager.parseFeedItems(25, roundTrip(25));
        assertEquals(1, feed.size());
        assertEquals(Integer.parseInt(sid), ((ResponseObject_FeedItem) feed.get(0)).id);

        // a refused token and replies that are not the portal's take the error paths
        settings.userAuthToken2 = "wrong";
        assertEquals("802", RequestManager.parseResponse(5, roundTrip(5)));
        assertEquals("-1", RequestManager.parseResponse(4, "<html>502 Bad Gateway</html>"));
        assertNull(RequestManager.parseFeedItems(25, "<html>502 Bad Gateway</html>"));
    }
}
