/* Flutter embedding stand-in (Flutter is not served): the app's lifecycle state, sent to Dart. */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

public class LifecycleChannel extends JsonChannel {
    public String lastState;

    public LifecycleChannel(DartExecutor dartExecutor) {
        super(dartExecutor, "flutter/lifecycle");
    }

    private void state(String state) {
        lastState = state;
        // Sent quoted as JSON here. Flutter sends this name through a plain string codec, without
        // quotes.
        send("\"AppLifecycleState." + state + "\"");
    }

    public void appIsInactive() {
        state("inactive");
    }

    public void appIsResumed() {
        state("resumed");
    }

    public void appIsPaused() {
        state("paused");
    }

    public void appIsDetached() {
        state("detached");
    }
}
