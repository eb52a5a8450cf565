package renlario.client.commmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {
    private HttpServer server;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", ex -> {
            byte[] body = "{\"a\":\n\"b\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/missing", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.start();
    }

    @After
    public void stop() { server.stop(0); }

    private Request get(String path) {
        Request r = new Request();
        r.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        new HttpTransport().send(r);
        return r;
    }

    @Test
    public void getJoinsTheBodyLinesAndFailsOnAnythingButOk() {
        Request ok = get("/ok");
        assertTrue(ok.success);
        assertEquals("{\"a\":\"b\"}", ok.response);
        assertFalse(get("/missing").success);
    }
}
