/*
 * Starts a local HTTP receiver, points the app's Sentry DSN at it through the manifest metadata,
 * and runs the app's native library loading again so the new settings are read. It then sends
 * breadcrumbs, an event with an attachment, an exception and two transactions, and flushes. Each
 * request body is stored, gunzipped when its Content-Encoding says gzip, and the test asserts on
 * the joined text. The @After hook closes Sentry before stopping the receiver, so the SDK is done
 * sending before the port goes away.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import io.sentry.Breadcrumb;
import io.sentry.ITransaction;
import io.sentry.Sentry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/** Job 23: what SentryTitan reports reaches Sentry's server, here a receiver on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    /**
     * Copy-on-write, because the receiver's handler thread appends while the test thread later
     * reads; each element is one request body.
     */
    private final List<String> envelopes = new CopyOnWriteArrayList<>();
    private HttpServer receiver;

    @After
    public void stop() {
        Sentry.close();
        receiver.stop(0);
    }

    @Test
    public void breadcrumbsEventsAndExceptionsReachSentry() throws Exception {
        // Port 0 lets the OS choose a free port; the DSN built below reads it back from
        // getAddress().
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            envelopes.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // The app's settings for this run: its DSN names the receiver, and every trace is kept.
        TitanApplication app = (TitanApplication) RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.game").applicationInfo.metaData;
        metaData.putString("io.sentry.dsn", "http://key@127.0.0.1:" + receiver.getAddress().getPort() + "/1");
        // A rate of 1.0 samples every transaction, so whether one arrives depends only on the drop
        // rule, not on chance.
        metaData.putFloat("io.sentry.traces.sample-rate", 1.0f);
        // Sentry keeps the manifest it read at the app's start: read it anew, as a new process would.
        java.lang.reflect.Method reset = Class.forName("io.sentry.android.core.ContextUtils").getDeclaredMethod("resetInstance");
        reset.setAccessible(true);
        reset.invoke(null);
        // Called after the reset and the metadata edits, so what it sets up sees the receiver's
        // DSN and the sample rate.
        app.loadNativeLibraries();

        Breadcrumb battery = new Breadcrumb("battery");
        battery.setCategory("device.event");
        battery.setData("action", "BATTERY_CHANGED");
        battery.setData("level", 80);
        Sentry.addBreadcrumb(battery);
        // The same breadcrumb is added twice; the count check below expects one copy in the event.
        Sentry.addBreadcrumb(battery);
        SentryTitan.addBreadcrumb("entered the shop", "navigation", SentryTitan.Level.INFO);
        SentryTitan.addEvent("save failed", SentryTitan.Level.ERROR, null,
                new SentryTitan.EventAttachment[]{new SentryTitan.EventBytesAttachment("save.json", "{\"gold\":5}".getBytes())}, "save");
        SentryTitan.addException(new IllegalStateException("broken chest"));
        ITransaction dropped = Sentry.startTransaction("load", "task");
        // This tag marks the transaction to be dropped; the last assertion expects no "load" in
        // any envelope.
        dropped.setTag("supercell-drop-transaction", "1");
        dropped.finish();
        Sentry.startTransaction("battle", "task").finish();
        // Waits up to 10 seconds for queued envelopes to be sent, so the receiver holds them
        // before the asserts run.
        Sentry.flush(10000);

        String all = String.join("\n", envelopes);
        assertTrue(all.contains("\"save failed\""));
        assertTrue(all.contains("save.json") && all.contains("{\"gold\":5}"));
        assertTrue(all.contains("broken chest"));
        assertTrue(all.contains("entered the shop"));
        // The battery breadcrumb passes once, its repeat is dropped; so is the tagged transaction.
        String event = envelopes.stream().filter(e -> e.contains("save failed")).findFirst().get();
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of occurrences: one occurrence gives two pieces, so the result is 1.
        assertEquals(1, event.split("BATTERY_CHANGED", -1).length - 1);
        assertTrue(all.contains("\"battle\""));
        // The quoted names match the JSON string values, not any text that merely contains the
        // word.
        assertFalse(all.contains("\"load\""));
    }
}
