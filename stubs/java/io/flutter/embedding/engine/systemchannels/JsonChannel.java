/*
 * Flutter embedding stand-in (Flutter is not served): the engine's JSON system channels, which
 * send their messages to Dart as UTF-8 JSON.
 */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

class JsonChannel {
    final DartExecutor dartExecutor;
    final String name;

    JsonChannel(DartExecutor dartExecutor, String name) {
        this.dartExecutor = dartExecutor;
        this.name = name;
    }

    void send(String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        dartExecutor.send(name, buffer);
    }
}
