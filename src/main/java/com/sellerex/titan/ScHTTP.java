/*
 * Runs HTTP requests on an executor through HttpURLConnection and exposes their progress for
 * polling. A Client pairs each Request with its Config in a Transaction and hands it to the
 * executor. The Transaction's run opens the connection, sends headers and body, publishes a
 * Response with merged headers, then streams the body, decoding Brotli or gzip when needed, into a
 * byte FIFO. Callers read state, response and body through volatile fields while the worker thread
 * writes them, and they can set an abort flag that stops the body loop.
 */
package com.sellerex.titan;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;

import org.brotli.dec.BrotliInputStream;

public class ScHTTP {

	public static class Config {
		public final String userAgent;
		/**
		 * Used for both the connect and the read timeout in doRun, so a stall of this many
		 * milliseconds between reads also fails the transaction.
		 */
		public final int connectTimeoutMs;
		public final boolean useCache;
		public final boolean followRedirects;

		public Config(String userAgent, int connectTimeoutMs, boolean useCache, boolean followRedirects) {
			this.userAgent = userAgent;
			this.connectTimeoutMs = connectTimeoutMs;
			this.useCache = useCache;
			this.followRedirects = followRedirects;
		}
	}

	public static class Request {
		public final String method;
		public final URI uri;
		public final Headers headers;
		public final byte[] body;

		public Request(String method, String url, String[] headerNames, String[] headerValues, byte[] body)
		{
			this.method = method;
			// URI.create throws IllegalArgumentException on a malformed url, so a bad address
			// fails in this constructor rather than later on the worker thread.
			this.uri = URI.create(url);
			this.headers = new Headers(headerNames, headerValues);
			this.body = body;
		}
	}

	public static class Response {
		public final int statusCode;
		public final String statusMessage;
		public final Headers headers;

		public Response(int statusCode, String statusMessage, Headers headers)
		{
			this.statusCode = statusCode;
			this.statusMessage = statusMessage;
			this.headers = headers;
		}
	}

	/**
	 * A Transaction starts in WAITING_RESPONSE and moves to RECEIVING_BODY once the body FIFO
	 * exists. It ends in COMPLETED or FAILED, and FAILED can be reached from either earlier state.
	 */
	public enum State {
		WAITING_RESPONSE,
		RECEIVING_BODY,
		COMPLETED,
		FAILED,
	}

	public static class Headers {
		public String[] fieldNames;
		public String[] fieldValues;
		public Map<String, String> fields;
		/**
		 * Each name's values are joined with ", ", so a header received twice as a and b becomes
		 * "a, b". The map from HttpURLConnection can carry a null key for the status line, and
		 * that key is kept as a name here.
		 */
		public Headers(Map<String, List<String>> headers) {
			HashMap<String, String> builder = new HashMap<>();
			List<String> names = new ArrayList<>();
			List<String> values = new ArrayList<>();
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				StringBuilder sb = new StringBuilder();
				for (String val : e.getValue()) {
					sb.append(sb.length() == 0 ? "" : ", ");
					sb.append(val);
				}
				builder.put(e.getKey(), sb.toString());
				names.add(e.getKey());
				values.add(sb.toString());
			}
			fieldNames = names.toArray(new String[] {});
			fieldValues = values.toArray(new String[] {});
			fields = Collections.unmodifiableMap(builder);
		}

		/**
		 * The two arrays pair up by index. With a repeated name, the field map keeps the last
		 * value while the arrays keep every pair; for example, names {X, X} with values {1, 2}
		 * give fields X=2.
		 */
		public Headers(String[] names, String[] values) {
			if (names.length != values.length) {
				throw new IllegalArgumentException("Different numbers of field names and values");
			}
			fieldNames = names.clone();
			fieldValues = values.clone();
			HashMap<String, String> builder = new HashMap<>();
			for (int i = 0; i < names.length; i += 1) {
				builder.put(names[i], values[i]);
			}
			fields = Collections.unmodifiableMap(builder);
		}

		/**
		 * Returns copies, so callers can't change the stored arrays through the result.
		 */
		public String[] getFieldNames() {
			return fieldNames.clone();
		}

		public String[] getFieldValues() {
			return fieldValues.clone();
		}

		public Map< String, String > getFields() {
			return fields;
		}
	}

	/**
	 * Both fields must be set before startTransaction is called. The call returns at once, and the
	 * request runs on the executor.
	 */
	public static class Client {
		public Config config;
		public ExecutorService executor;

		public Transaction startTransaction(Request request) {
			Transaction tx = new Transaction(config, request);
			executor.execute(tx);
			return tx;
		}
	}

	public static class Transaction implements Runnable {
		public final Config config;
		public final Request request;

		/**
		 * body is assigned before state becomes RECEIVING_BODY. Since both fields are volatile, a
		 * reader that sees RECEIVING_BODY or a later state also sees a non-null body.
		 */
		public volatile ByteFIFO body = null;
		public volatile Response response = null;
		public volatile State state = State.WAITING_RESPONSE;
		/**
		 * Only processInput reads this flag, so an abort takes effect after the next chunk
		 * arrives, not while connecting or waiting for headers.
		 */
		public volatile boolean aborted = false;

		public Transaction(Config config, Request request) {
			this.config = config;
			this.request = request;
		}

		public void abort() {
			aborted = true;
		}

		public ByteSource getBody() {
			return body;
		}
		public Response getResponse() {
			return response;
		}
		public State getState() {
			return state;
		}

		/**
		 * The encoding name must match exactly and case-sensitively. A stacked value such as
		 * "gzip, br", or any other scheme, throws, and run turns that into FAILED.
		 */
		public final InputStream decompressInput(InputStream input, String contentEncoding) throws IOException {
			if (contentEncoding == null) {
				return input;
			} else if (contentEncoding.equals("br")) {
				return new BrotliInputStream(input);
			} else if (contentEncoding.equals("gzip")) {
				return new GZIPInputStream(input);
			} else {
				throw new IOException("Unsupported Content-Encoding: " + contentEncoding);
			}
		}

		public final void doRun(HttpURLConnection connection) throws IOException {
			connection.setRequestMethod(request.method);
			connection.setRequestProperty("User-Agent", config.userAgent);
			connection.setConnectTimeout(config.connectTimeoutMs);
			connection.setReadTimeout(config.connectTimeoutMs);
			connection.setUseCaches(config.useCache);
			connection.setInstanceFollowRedirects(config.followRedirects);

			for (Map.Entry<String, String> requestProperty : request.headers.getFields().entrySet()) {
				connection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
			}

			// Only when the caller set no Accept-Encoding does this code ask for br or gzip and
			// decode the body itself. Otherwise the body is passed through as received, with its
			// Content-Encoding header kept.
			boolean autoAcceptEncoding = connection.getRequestProperty("Accept-Encoding") == null;
			if (autoAcceptEncoding) {
				connection.setRequestProperty("Accept-Encoding", "br, gzip");
			}

			// An empty body is treated like no body, so no output stream is opened.
			if (request.body != null && request.body.length > 0) {
				connection.setDoOutput(true);
				try (OutputStream output = connection.getOutputStream()) {
					output.write(request.body);
				}
			}

			// Reading the header fields makes the connection send the request and wait for the
			// response headers.
			Map<String, List<String>> headerFields = connection.getHeaderFields();
			if (autoAcceptEncoding) {
				// The body is decoded here, so the encoding header no longer applies to it
				Map<String, List<String>> filteredFields = new HashMap<>(headerFields);
				for (String headerField : headerFields.keySet()) {
					if (headerField != null && headerField.equalsIgnoreCase("Content-Encoding")) {
						filteredFields.remove(headerField);
					}
				}
				headerFields = filteredFields;
			}
			// Response is published before the body FIFO exists, so callers can inspect it while
			// the state is still WAITING_RESPONSE.
			this.response = new Response(connection.getResponseCode(), connection.getResponseMessage(), new Headers(headerFields));
			// The error stream is non-null only for an error status that carries a body, so
			// failure bodies are read like success bodies. Without an error stream, getInputStream
			// throws for an error status, and run marks the transaction FAILED.
			InputStream iStream = connection.getErrorStream();
			if (iStream == null) {
				iStream = connection.getInputStream();
			}

			try (InputStream input = iStream) {
				body = new ByteFIFO();
				state = State.RECEIVING_BODY;

				if (autoAcceptEncoding) {
					// Content-Encoding is read from the connection, not from the response headers,
					// because it was removed from those above.
					try (InputStream sInput = decompressInput(input, connection.getHeaderField("Content-Encoding"))) {
						processInput(sInput);
					}
				} else {
					processInput(input);
				}

				// An abort has already set FAILED, which stays.
				if (state != State.FAILED) {
					state = State.COMPLETED;
				}
			}
		}

		public final void processInput(InputStream input) throws IOException {
			ReadableByteChannel channel = Channels.newChannel(input);
			// Reads arrive in chunks of at most 16384 bytes in one reused direct buffer.
			ByteBuffer buffer = ByteBuffer.allocateDirect(16384);
			while (true) {
				int readTotal = channel.read(buffer);
				if (readTotal == -1) {
					break;
				}
				// The flag is checked after each successful read, so the chunk just read is
				// dropped and the FIFO keeps only the earlier chunks.
				if (aborted) {
					Log.e("ScHTTP", "Aborted before completion");
					state = State.FAILED;
					return;
				}
				buffer.position();
				// flip limits the buffer to the bytes just read for the FIFO write, and clear
				// resets it for the next read.
				body.write((ByteBuffer)buffer.flip());
				buffer.clear();
			}
		}

		@Override
		public void run() {
			try {
				URL url = request.uri.toURL();
				URLConnection connection = url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				doRun(httpConnection);
			} catch (Exception e) {
				Log.e("ScHTTP", "HTTP download failed: " + e, e);
				state = State.FAILED;
			}
		}
	}
}
