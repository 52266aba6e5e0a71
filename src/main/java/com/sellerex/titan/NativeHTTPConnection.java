/*
 * Performs one HTTP GET or POST as a Runnable and hands itself back through a Handler when
 * finished. A caller sets it up with prepareGet or preparePost, then runs it. run moves status
 * from IDLE to ACTIVE to OK or FAILED and sends a Message whose obj is this connection, so the
 * receiver reads status, responseCode and receivedData from it. A GET either buffers the body in
 * receivedData or, when a target file name was given, streams it to a cache temp file, optionally
 * checks its SHA-1, and moves it into place.
 */
package com.sellerex.titan;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

public class NativeHTTPConnection implements Runnable {

    public enum Method {
        GET,
        POST
    }

    public enum Status {
        UNDEFINED(-1),
        IDLE(0),
        ACTIVE(1),
        OK(2),
        FAILED(3);

        /**
         * Numeric form of the status, with UNDEFINED as -1 and FAILED as 3.
         */
        public final int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Not read by this class; the caller can use it to tell connections apart.
     */
    public int tag;

    /**
     * Empty means no hash check; otherwise it is compared case-insensitively with the hex SHA-1 of
     * the downloaded file.
     */
    public final String expectedSha1;
    /**
     * Empty means a GET keeps the body in memory; otherwise the body is written to this path.
     */
    public final String targetFileName;
    /**
     * Receives the completion Message from run.
     */
    public final Handler handler;

    public String url = "";
    public String timestamp = "";

    public byte[] postData;
    public byte[] receivedData;
    public Method method;
    public Status status = Status.IDLE;
    public Map<String, String> headers = null;
    public int responseCode;

    public NativeHTTPConnection() {
        // new Handler() binds to the looper of the constructing thread, so that thread needs one;
        // this connection downloads to memory with no hash check.
        this(new Handler(), "", "");
    }

    public NativeHTTPConnection(Handler handler, String expectedSha1, String targetFileName) {
        this.handler = handler;
        this.expectedSha1 = expectedSha1;
        this.targetFileName = targetFileName;
    }

    /**
     * Used when renaming the temp file fails; on any error the partly written destination is
     * deleted and false is returned.
     */
    public final boolean copyFile(File src, File dst) {
        try (FileInputStream in = SentryFileInputStream.Factory.create(new FileInputStream(src), src);
             FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(dst), dst)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            Log.e("NativeHTTPConnection", "NativeHTTPConnection.copyFile", e);
            dst.delete();
            return false;
        }
    }

    /**
     * Returns null if SHA-1 is unavailable, which doGet treats as a failed hash check.
     */
    public final MessageDigest createDigest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            GameApp.debuggerException(e);
            return null;
        }
    }

    /**
     * Returns false on a hash mismatch or a failed move, and throws IOException on network or file
     * errors, which run turns into FAILED.
     */
    public final boolean doGet() throws IOException {
        boolean succes = true;

        HttpURLConnection connection = createHttpUrlConnection(url);
        try {
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // getInputStream throws for HTTP error statuses of 400 and above, so those end as an
            // IOException before responseCode is stored.
            InputStream input = new BufferedInputStream(connection.getInputStream());
            responseCode = connection.getResponseCode();

            if (targetFileName.isEmpty()) {
                receivedData = readBytes(input);
            } else {
                MessageDigest digest = null;
                File targetFile = null;
                // Always true in this branch and cleared only after a successful rename, so the
                // temp file is deleted after a hash failure or a copy fallback, but not once it
                // has become the target.
                boolean copy = !targetFileName.isEmpty();

                if (!expectedSha1.isEmpty()) {
                    digest = createDigest();
                }

                // The body goes to a temp file first, so the target path is not touched until the
                // whole body has arrived and passed the hash check.
                File file = File.createTempFile("download", ".tmp", GameApp.getInstance().getCacheDir());

                FileOutputStream output = null;
                try {
                    output = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);

                    byte[] data = new byte[1024];
                    int count;
                    while ((count = input.read(data, 0, data.length)) != -1) {
                        output.write(data, 0, count);
                        if (digest != null) {
                            digest.update(data, 0, count);
                        }
                    }
                } catch (IOException e) {
                    // A download that breaks off leaves no partial temp file behind.
                    file.delete();
                    throw e;
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }

                if (!expectedSha1.isEmpty()) {
                    try {
                        byte[] digestBytes = digest != null ? digest.digest() : null;
                        if (digestBytes == null) {
                            Log.e("NativeHTTPConnection", "NativeHTTPConnection.doGet error creating SHA1");
                            succes = false; // no hash available, the file is rejected
                        } else {
                            // Each of the 20 digest bytes becomes two lowercase hex digits, giving
                            // 40 characters; for example, byte -1 masks to 255 and prints as ff.
                            StringBuilder builder = new StringBuilder(40);
                            for (byte b : digestBytes) {
                                builder.append(String.format("%02x", b & 0xff));
                            }

                            if (!builder.toString().equalsIgnoreCase(expectedSha1)) {
                                Log.e("NativeHTTPConnection", "NativeHTTPConnection.doGet sha1 hashes of file don't match:");
                                Log.e("NativeHTTPConnection", targetFileName);
                                succes = false;
                            } else {
                                succes = true;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("NativeHTTPConnection", "NativeHTTPConnection.doGet Problem getting file hash", e);
                        GameApp.debuggerException(e);
                        succes = false; // no hash available, the file is rejected
                    }
                }

                if (succes) {
                    targetFile = new File(targetFileName);
                    // renameTo moves the temp file into place; if it fails, the bytes are copied
                    // instead.
                    if (!file.renameTo(targetFile)) {
                        Log.e("NativeHTTPConnection", "NativeHTTPConnection.doGet Couldn't rename temp file");

                        if (!copyFile(file, targetFile)) {
                            Log.e("NativeHTTPConnection", "NativeHTTPConnection.doGet Couldn't 'rename' the file by copying it either");
                            succes = false;
                        }
                    } else {
                        copy = false;
                    }
                }

                if (copy && !file.delete()) {
                    Log.w("NativeHTTPConnection", "NativeHTTPConnection.doGet Was unable to delete temp file");
                }
            }

            return succes;
        } finally {
            connection.disconnect();
        }
    }

    public final boolean doPost() throws IOException {
        HttpURLConnection connection = createConnectionForPost(url);
        try {
            connection.setRequestProperty("X-timestamp", timestamp);
            // Sends a Content-Length of postData.length without buffering, so postData must be set
            // and exactly that many bytes must be written.
            connection.setFixedLengthStreamingMode(postData.length);

            // Applied after X-timestamp, so a map entry with that key replaces it; all properties
            // must be set before getOutputStream connects.
            if (headers != null && !headers.isEmpty()) {
                Set<String> headerKeys = headers.keySet();
                for (String key : headerKeys) {
                    String value = headers.get(key);
                    connection.setRequestProperty(key, value);
                }
            }

            OutputStream output = new BufferedOutputStream(connection.getOutputStream());
            output.write(postData);
            output.close();

            InputStream input = new BufferedInputStream(connection.getInputStream());
            // responseCode is read after the body, because error statuses already throw from
            // getInputStream.
            receivedData = readBytes(input);
            input.close();
            responseCode = connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
        // True whenever no exception was thrown.
        return true;
    }

    public String getExpectedSha1() {
        return expectedSha1;
    }

    public Method getMethod() {
        return method;
    }

    public byte[] getReceivedData() {
        return receivedData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Clears postData but leaves any headers from an earlier preparePost, which only doPost uses.
     */
    public void prepareGet(String url, String timestamp) {
        this.method = Method.GET;
        this.url = url;
        postData = null;
        this.timestamp = timestamp;
    }

    public void preparePost(String url, byte[] data, String timestamp, Map<String, String> headers) {
        method = Method.POST;
        this.url = url;
        postData = data;
        this.timestamp = timestamp;

        // An empty map is stored as null, so doPost skips the header loop.
        if (headers != null && headers.size() > 0) {
            this.headers = headers;
        } else {
            this.headers = null;
        }
    }

    /**
     * A ByteArrayInputStream reports all remaining bytes through available(), so one read copies
     * it; other streams are drained in 1024-byte chunks until read returns -1.
     */
    public final byte[] readBytes(InputStream input) throws IOException {
        if (input instanceof ByteArrayInputStream) {
            int size = input.available();
            byte[] data = new byte[size];
            input.read(data, 0, size);
            return data;
        } else {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data, 0, data.length)) != -1) {
                byteArrayOutputStream.write(data, 0, count);
            }
            return byteArrayOutputStream.toByteArray();
        }
    }

    @Override
    public void run() {
        boolean ok = false;
        status = Status.ACTIVE;
        if (method == Method.GET) {
            try {
                ok = doGet();
            } catch (IOException e) {
                // After an exception ok stays false, so the status below becomes FAILED.
                GameApp.debuggerException(e);
            }

            if (!ok) {
                status = Status.FAILED;
                Log.w("NativeHTTPConnection", "NativeHTTPConnection.run get/download FAIL");
            } else {
                status = Status.OK;
            }
        } else if (method == Method.POST) {
            try {
                ok = doPost();
            } catch (IOException e) {
                Log.w("NativeHTTPConnection", "NativeHTTPConnection.run POST IOException", e);
            }

            if (!ok) {
                status = Status.FAILED;
                Log.w("NativeHTTPConnection", "NativeHTTPConnection.run POST FAIL");
            } else {
                status = Status.OK;
            }
        } else {
            status = Status.FAILED;
        }

        Message message = new Message();
        message.obj = this;
        handler.sendMessage(message);
    }

    public static HttpURLConnection createConnectionForPost(String uri) throws IOException {
        HttpURLConnection connection = createHttpUrlConnection(uri);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        // Form-encoded content type for every POST; a Content-Type entry in the headers map, set
        // later in doPost, replaces it.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        return connection;
    }

    public static HttpURLConnection createHttpUrlConnection(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Connect timeout of 15 seconds, given in milliseconds.
        connection.setConnectTimeout(15000);
        connection.setRequestProperty("charset", "utf-8");
        // Asks the server to close the connection after the response instead of keeping it alive.
        connection.setRequestProperty("Connection", "close");
        return connection;
    }
}
