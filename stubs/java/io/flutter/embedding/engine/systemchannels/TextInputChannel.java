/* Flutter embedding stand-in (Flutter is not served): the text input channel. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

public class TextInputChannel extends JsonChannel {
    public TextInputChannel(DartExecutor dartExecutor) {
        super(dartExecutor, "flutter/textinput");
    }
}
