package renlario.client.application;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import renlario.client.commmanager.IResponseHandler;
import renlario.client.protocol.RequestManager;
import renlario.client.protocol.responsecontainers.ResponseObject_MapMovie;
import streame.client.TestSupport;
import streame.client.application.MainActivity;
import streame.servers.Json;
import streame.servers.StubServers;
import streame.servers.StubState;

@RunWith(RobolectricTestRunner.class)
public class MapAreaTest {
    final List<String> events = new ArrayList<>();
    final List<String> replies = new ArrayList<>();
    StubServers s;

    /** Signs in as the given user; Bob has broadcast from two places north of lat. */
    StubState.Account signIn(String user, int lat) throws Exception {
        s = TestSupport.servers();
        TestSupport.device();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.addCallbackHandler(TestSupport.recorder(events));
        a.login(user, "secret");
        TestSupport.await("sign-in", () -> events.contains("1001,0"));
        synchronized (s.state) {
            StubState.Account bob = s.state.newAccount("bob" + user, "pw");
            bob.firstName = "Bob";
            session(bob, "Harbour", lat + ".10", "34.80");
            session(bob, "Market", lat + ".20", "34.90");
            return s.state.accountByName(user);
        }
    }

    StubState.Session session(StubState.Account owner, String title, String lat, String lng) {
        StubState.Session x = s.state.createSession(owner);
        x.title = title;
        x.statusStarted = true;
        x.positions.add(Json.obj("gps", Json.obj("lat", lat, "long", lng)));
        return x;
    }

    /** Asks for the box as a hosting application does and parses the reply in its handler. */
    String requestMapArea(double swLat, double neLat, double swLng, double neLng, boolean meOnly) throws Exception {
        replies.clear();
        IResponseHandler handler = (action, requestId, r) -> {
            synchronized (replies) {
                replies.add(r.success ? RequestManager.parseResponse(action, (String) r.response) : "failed");
            }
        };
        Utils.requestMapArea(handler, swLat, neLat, swLng, neLng, meOnly);
        TestSupport.await("map reply", () -> { synchronized (replies) { return !replies.isEmpty(); } });
        return replies.get(0);
    }

    @Test
    public void severalMoviesInTheBoxLandInTheCacheById() throws Exception {
        signIn("erin", 32);
        Utils.clearHashtable();
        assertEquals("0", requestMapArea(32.0, 32.5, 34.5, 35.0, false));
        assertEquals(2, Utils.getHashtable().size());
        List<String> titles = new ArrayList<>();
        for (Object o : Utils.getHashtable().values()) {
            ResponseObject_MapMovie m = (ResponseObject_MapMovie) o;
            titles.add(m.title + " " + m.lat + "," + m.lng + " " + m.username);
            assertEquals(s.state.movieUrl(s.state.session(m.id)), m.directLink);
        }
        titles.sort(null);
        assertEquals("[Harbour 32.1,34.8 Bob, Market 32.2,34.9 Bob]", titles.toString());
    }

    @Test
    public void oneMovieOnlyTheUsersOwnAndAnEmptyBox() throws Exception {
        StubState.Account me = signIn("fred", 40);
        String mine;
        synchronized (s.state) {
            mine = session(me, "Mine", "40.15", "34.85").sid;
        }
        Utils.clearHashtable();
        assertEquals("0", requestMapArea(40.0, 40.5, 34.5, 35.0, true));
        assertEquals(1, Utils.getHashtable().size());
        assertEquals("Mine", ((ResponseObject_MapMovie) Utils.getHashtable().get(mine)).title);

        assertEquals("0", requestMapArea(-10, -9, 10, 11, false));
        assertEquals(1, Utils.getHashtable().size());
    }
}
