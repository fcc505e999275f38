/*
 * Tests RapidHttpClient's choice of underlying client and the behaviour of postWithRetry against a
 * local server. The server counts requests and acts on the path: /flaky drops the first two
 * connections, /slow waits 1.5 s, /error answers 500, and every answer echoes the request body
 * after "pong:". The post helper resets the counter first, so a test can read how many requests
 * one call made. Each case runs for both the default and the OkHttp client.
 */
package rapid.agent.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rapid.agent.sdk.core.config.SdkConfig;
import com.rapid.agent.sdk.core.exception.HttpException;
import com.rapid.agent.sdk.core.exception.HttpTimeoutException;
import com.rapid.agent.sdk.core.http.DefaultHttpApi;
import com.rapid.agent.sdk.core.http.OkHttpApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import rapid.agent.config.RapidHttpClient.HttpClientType;

@RunWith(RobolectricTestRunner.class)
public class RapidHttpClientTest {
    private static final HttpClientType[] CLIENTS = {HttpClientType.Default, HttpClientType.OkHttp};
    /**
     * Updated from the server's handler threads and read from the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        SdkConfig.commonConfig.clear();
        SdkConfig.commonConfig.put("HRI", 10L);
        // Port 0 lets the system pick a free loopback port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            int request = requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/flaky") && request <= 2) {
                // The first two requests lose their connection without an answer.
                throw new IOException("connection dropped");
            }
            if (path.equals("/slow")) {
                try {
                    // The test expects this delay to make the post fail with a timeout.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = ("pong:" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        SdkConfig.commonConfig.clear();
    }

    private String post(HttpClientType type, String path) throws IOException {
        requests.set(0);
        RapidHttpClient client = new RapidHttpClient(type, 1000, 300, false, true, true);
        return client.postWithRetry(client.primaryClient, base + path, null, "ping");
    }

    @Test
    public void clientTypeIsChosen() {
        // OkHttp is the default type. PCT builds on the default client and gets an OkHttp fallback
        // only when PFB is 1 in the shared config at construction.
        assertEquals(HttpClientType.OkHttp, RapidHttpClient.defaultHttpClient);
        assertTrue(new RapidHttpClient(HttpClientType.OkHttp).primaryClient instanceof OkHttpApi);
        assertTrue(new RapidHttpClient(HttpClientType.Default).primaryClient instanceof DefaultHttpApi);
        RapidHttpClient pct = new RapidHttpClient(HttpClientType.PCT);
        assertTrue(pct.primaryClient instanceof DefaultHttpApi);
        assertNull(pct.pctFallbackClient);
        SdkConfig.commonConfig.put("PFB", 1L);
        assertTrue(new RapidHttpClient(HttpClientType.PCT).pctFallbackClient instanceof OkHttpApi);
    }

    @Test
    public void postReturnsBody() throws IOException {
        for (HttpClientType type : CLIENTS) {
            assertEquals("pong:ping", post(type, "/ok"));
        }
    }

    @Test
    public void plainFailureIsRetried() throws IOException {
        // With HRC at 3, the two dropped connections are expected to be retried until the third
        // request answers.
        SdkConfig.commonConfig.put("HRC", 3L);
        for (HttpClientType type : CLIENTS) {
            assertEquals(type.name(), "pong:ping", post(type, "/flaky"));
        }
    }

    @Test
    public void httpErrorAndTimeoutStopAtOnce() {
        // An error status and a timeout must each end the call after a single request, throwing an
        // IOException whose cause is HttpException or HttpTimeoutException respectively.
        for (HttpClientType type : CLIENTS) {
            for (String path : new String[]{"/error", "/slow"}) {
                try {
                    post(type, path);
                    fail(type + path);
                } catch (IOException ex) {
                    Class<?> expected = path.equals("/error") ? HttpException.class : HttpTimeoutException.class;
                    assertTrue(type + path + ex, expected.isInstance(ex.getCause()));
                }
                assertEquals(type + path, 1, requests.get());
            }
        }
    }
}
