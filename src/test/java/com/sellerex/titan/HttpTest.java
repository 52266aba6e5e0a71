/*
 * Runs an HTTP server on a free loopback port with one handler per case (plain, gzip, Brotli, 404,
 * a slow two-part body, an echoing POST and a level file) and checks the engine's HTTP layer
 * against it. Two paths are tested: ScHTTP client transactions, polled until they leave
 * WAITING_RESPONSE and RECEIVING_BODY, and NativeHTTPClientManager requests, whose finished
 * connections collect in manager.finished until the game's beforeLogicCallback hands them to the
 * engine. The release latch holds the slow response open until a test or stop() opens it; stop()
 * opens it before stopping the server so no handler stays blocked.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** Job 17: the engine's HTTP against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @Rule
    public final EngineLog engine = new EngineLog();

    private HttpServer server;
    private String base;
    /**
     * A count of 1 opens on the first countDown and stays open, so counting down twice does no
     * harm.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private GameApp game;

    private static void send(HttpExchange exchange, int code, byte[] body, String encoding) throws IOException {
        if (encoding != null) {
            exchange.getResponseHeaders().add("Content-Encoding", encoding);
        }
        // Sends Content-Length as the body length, so the client sees a fixed-size body.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Before
    public void start() throws IOException {
        game = Robolectric.buildActivity(GameApp.class).setup().get();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plain", e -> send(e, 200, "plain body".getBytes(), null));
        server.createContext("/gzip", e -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write("gzip body".getBytes());
            }
            send(e, 200, zipped.toByteArray(), "gzip");
        });
        // Serves a Brotli file from the test resources; the test expects it to decode to a known
        // sentence.
        server.createContext("/brotli", e -> send(e, 200, getClass().getResourceAsStream("/body.br").readAllBytes(), "br"));
        server.createContext("/missing", e -> send(e, 404, "no such chest".getBytes(), null));
        server.createContext("/slow", e -> {
            // Length 0 selects chunked transfer, so the first part can be flushed before the rest
            // exists.
            e.sendResponseHeaders(200, 0);
            OutputStream out = e.getResponseBody();
            out.write("first part".getBytes());
            out.flush();
            try {
                // Waits at most 5 seconds, so the handler still finishes if nothing releases it.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            out.write("second part".getBytes());
            out.close();
        });
        // Echoes the method, the two headers and the body, so the client side can check what it
        // sent.
        server.createContext("/post", e -> send(e, 200, (e.getRequestMethod() + " " + e.getRequestHeaders().getFirst("X-timestamp")
                + " " + e.getRequestHeaders().getFirst("X-Game") + " " + new String(e.getRequestBody().readAllBytes())).getBytes(), null));
        server.createContext("/level", e -> send(e, 200, "level data".getBytes(), null));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Releasing first lets a blocked slow handler return before the server stops.
        release.countDown();
        server.stop(0);
    }

    private static ScHTTP.Transaction await(ScHTTP.Transaction tx) throws InterruptedException {
        // Polls every 10 ms, at most 500 times (about 5 seconds), while the transaction is in
        // either in-flight state, then returns it in whatever state it reached.
        for (int i = 0; i < 500 && (tx.getState() == ScHTTP.State.WAITING_RESPONSE || tx.getState() == ScHTTP.State.RECEIVING_BODY); i++) {
            Thread.sleep(10);
        }
        return tx;
    }

    private static String body(ScHTTP.Transaction tx) {
        // Sizes the buffer to the bytes available now, after await has let the transfer end, and
        // reads them in one call.
        ByteBuffer buffer = ByteBuffer.allocate(tx.getBody().available());
        tx.getBody().read(buffer);
        return new String(buffer.array(), StandardCharsets.UTF_8);
    }

    @Test
    public void transactionsDecodeBodiesAndKeepErrorBodies() throws Exception {
        ScHTTP.Client client = NativeHTTPClientManager.getInstance().createClient("ExampleGame/18", 5000, false, true);
        ScHTTP.Transaction plain = await(client.startTransaction(new ScHTTP.Request("GET", base + "/plain", new String[0], new String[0], null)));
        assertEquals(ScHTTP.State.COMPLETED, plain.getState());
        assertEquals("plain body", body(plain));
        ScHTTP.Transaction gzip = await(client.startTransaction(new ScHTTP.Request("GET", base + "/gzip", new String[0], new String[0], null)));
        assertEquals("gzip body", body(gzip));
        // A decoded body drops the Content-Encoding header, since it no longer describes the
        // bytes.
        assertFalse(gzip.getResponse().headers.getFields().containsKey("Content-Encoding"));
        ScHTTP.Transaction brotli = await(client.startTransaction(new ScHTTP.Request("GET", base + "/brotli", new String[0], new String[0], null)));
        assertEquals("Brotli body from the game server", body(brotli));
        // Asked for gzip itself: the raw bytes come through.
        ScHTTP.Transaction raw = await(client.startTransaction(new ScHTTP.Request("GET", base + "/gzip", new String[]{"Accept-Encoding"}, new String[]{"gzip"}, null)));
        // 0x1f is the first byte of the gzip format, which shows the body was left compressed.
        assertEquals(0x1f, raw.getBody().getReadBuffer().get(0) & 0xff);
        ScHTTP.Transaction missing = await(client.startTransaction(new ScHTTP.Request("GET", base + "/missing", new String[0], new String[0], null)));
        assertEquals(404, missing.getResponse().statusCode);
        assertEquals("no such chest", body(missing));
        // An unsupported scheme ends in the FAILED state instead of throwing from
        // startTransaction.
        ScHTTP.Transaction failed = await(client.startTransaction(new ScHTTP.Request("GET", "ftp://127.0.0.1/x", new String[0], new String[0], null)));
        assertEquals(ScHTTP.State.FAILED, failed.getState());
    }

    @Test
    public void abortedTransactionFails() throws Exception {
        ScHTTP.Client client = NativeHTTPClientManager.getInstance().createClient("ExampleGame/18", 5000, false, true);
        ScHTTP.Transaction slow = client.startTransaction(new ScHTTP.Request("GET", base + "/slow", new String[0], new String[0], null));
        // Waits until the headers have arrived, so the abort lands while the server is held on the
        // latch mid-body.
        for (int i = 0; i < 500 && slow.getState() == ScHTTP.State.WAITING_RESPONSE; i++) {
            Thread.sleep(10);
        }
        slow.abort();
        // Released only after the abort, so the body cannot complete first.
        release.countDown();
        assertEquals(ScHTTP.State.FAILED, await(slow).getState());
    }

    @Test
    public void connectionsReachTheEngineOnItsNextFrame() throws Exception {
        NativeHTTPClientManager manager = NativeHTTPClientManager.getInstance();
        File good = new File(game.getFilesDir(), "level.bin");
        File bad = new File(game.getFilesDir(), "bad.bin");
        String sha1 = "7a0a1e5b4d1f2b7f58a6e1b0a92c1b6f5d6c4a33";
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest("level data".getBytes())) {
            hex.append(String.format("%02x", b & 0xff));
        }
        // Each call returns an integer tag, used below to find its finished connection; the second
        // argument is sent as the X-timestamp header, as the /post echo shows.
        int get = manager.get(base + "/plain", "1700000000", "", "");
        int post = manager.post(base + "/post", "score=7".getBytes(), "1700000001", new String[]{"X-Game"}, new String[]{"example"});
        // The digest is given in upper case and the download still succeeds, so the comparison
        // ignores case.
        int download = manager.get(base + "/level", "", hex.toString().toUpperCase(), good.getPath());
        // This fixed digest is expected not to match; the file must then be left absent.
        int wrong = manager.get(base + "/level", "", sha1, bad.getPath());
        int notFound = manager.get(base + "/missing", "", "", "");
        // Stops once five connections have finished or after about 5 seconds, idling the main
        // looper between polls.
        for (int i = 0; i < 500 && manager.finished.size() < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, manager.finished.size());
        // Sized by notFound, the last tag issued, so each tag up to it has a slot.
        NativeHTTPConnection[] byTag = new NativeHTTPConnection[notFound + 1];
        for (NativeHTTPConnection c : manager.finished) {
            byTag[c.tag] = c;
        }
        assertArrayEquals("plain body".getBytes(), byTag[get].getReceivedData());
        assertEquals("POST 1700000001 example score=7", new String(byTag[post].getReceivedData()));
        assertEquals(NativeHTTPConnection.Status.OK, byTag[download].getStatus());
        assertEquals("level data", Files.readString(good.toPath()));
        assertEquals(NativeHTTPConnection.Status.FAILED, byTag[wrong].getStatus());
        assertFalse(bad.exists());
        assertEquals(NativeHTTPConnection.Status.FAILED, byTag[notFound].getStatus());

        // Hands the finished connections to the engine, which empties the list.
        game.beforeLogicCallback();
        assertTrue(manager.finished.isEmpty());
        assertEquals(5, engine.count("NativeHTTPClientManager.connectionFinished"));
        // The 404 reaches the engine as its tag followed by 3, 0 and null.
        assertTrue(engine.lines().contains("NativeHTTPClientManager.connectionFinished(" + notFound + ", 3, 0, null)"));
    }
}
