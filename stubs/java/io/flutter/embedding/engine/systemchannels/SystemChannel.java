/* Flutter embedding stand-in (Flutter is not served): system messages to Dart. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

public class SystemChannel extends JsonChannel {
    public SystemChannel(DartExecutor dartExecutor) {
        super(dartExecutor, "flutter/system");
    }

    public void sendMemoryPressureWarning() {
        send("{\"type\":\"memoryPressure\"}");
    }
}
