package com.sellerex.titan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the engine's HTTP connections on a thread pool. Each finished NativeHTTPConnection comes
 * back to the main thread as Message.obj and waits there until the engine's next frame, when
 * updateBeforeFrame hands its result over. ScHTTP clients share the same pool.
 */
public class NativeHTTPClientManager {
    public static NativeHTTPClientManager instance;

    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    public final Vector<NativeHTTPConnection> finished = new Vector<>();
    public final Handler handler;
    public int lastTag;

    /** Made by GameApp on the main thread, whose looper receives the finished connections. */
    public static synchronized NativeHTTPClientManager getInstance() {
        if (instance == null) {
            instance = new NativeHTTPClientManager();
        }
        return instance;
    }

    public NativeHTTPClientManager() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                finished.add((NativeHTTPConnection) message.obj);
            }
        };
    }

    /** Starts a GET; a non-empty targetFileName saves the body there, checked against expectedSha1. */
    public synchronized int get(String url, String timestamp, String expectedSha1, String targetFileName) {
        NativeHTTPConnection connection = new NativeHTTPConnection(handler, expectedSha1, targetFileName);
        connection.prepareGet(url, timestamp);
        return start(connection);
    }

    public synchronized int post(String url, byte[] data, String timestamp, String[] headerNames, String[] headerValues) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; headerNames != null && i < headerNames.length; i++) {
            headers.put(headerNames[i], headerValues[i]);
        }
        NativeHTTPConnection connection = new NativeHTTPConnection(handler, "", "");
        connection.preparePost(url, data, timestamp, headers);
        return start(connection);
    }

    public final int start(NativeHTTPConnection connection) {
        connection.tag = ++lastTag;
        executor.execute(connection);
        return connection.tag;
    }

    public ScHTTP.Client createClient(String userAgent, int connectTimeoutMs, boolean useCache, boolean followRedirects) {
        ScHTTP.Client client = new ScHTTP.Client();
        client.config = new ScHTTP.Config(userAgent, connectTimeoutMs, useCache, followRedirects);
        client.executor = executor;
        return client;
    }

    /** Called by the engine before each logic update. */
    public void updateBeforeFrame() {
        while (!finished.isEmpty()) {
            NativeHTTPConnection c = finished.remove(0);
            connectionFinished(c.tag, c.getStatus().getCode(), c.getResponseCode(), c.getReceivedData());
        }
    }

    public static native void connectionFinished(int tag, int status, int responseCode, byte[] data);
}
