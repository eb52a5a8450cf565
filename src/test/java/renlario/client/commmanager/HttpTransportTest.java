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
        server.createContext("/missing", ex -> {
            ex.sendResponseHeaders(404, 9);
            ex.getResponseBody().write("not found".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() { server.stop(0); }

    private final HttpTransport transport = new HttpTransport(); // one for every request, as MainApp has it

    private Request get(String path) {
        Request r = new Request();
        r.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        transport.send(r);
        return r;
    }

    @Test
    public void getJoinsTheBodyLinesAndFailsOnAnythingButOk() {
        Request ok = get("/ok");
        assertTrue(ok.success);
        assertEquals("{\"a\":\"b\"}", ok.response);
        assertFalse(get("/missing").success);
    }

    @Test
    public void errorAnswersGiveTheirConnectionsBack() throws Exception {
        Request[] last = new Request[1];
        Thread requests = new Thread(() -> {
            for (int i = 0; i < 3; i++) get("/missing");
            last[0] = get("/ok");
        });
        requests.start();
        requests.join(10000);
        assertFalse("requests wait for a pooled connection", requests.isAlive());
        assertTrue(last[0].success);
    }
}
