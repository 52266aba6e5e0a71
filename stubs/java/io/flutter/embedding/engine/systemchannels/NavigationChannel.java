/* Flutter embedding stand-in (Flutter is not served): navigation requests to Dart. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

public class NavigationChannel extends JsonChannel {
    public NavigationChannel(DartExecutor dartExecutor) {
        super(dartExecutor, "flutter/navigation");
    }

    public void popRoute() {
        send("{\"method\":\"popRoute\",\"args\":null}");
    }
}
