/* Flutter embedding stand-in (Flutter is not served): the stylus handwriting channel. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

public class ScribeChannel extends JsonChannel {
    public ScribeChannel(DartExecutor dartExecutor) {
        super(dartExecutor, "flutter/scribe");
    }
}
