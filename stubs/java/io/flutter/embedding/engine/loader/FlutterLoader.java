/*
 * Flutter embedding stand-in (Flutter is not served): the loader has no engine library to load, so
 * initialisation completes at once and the completion runs on the given handler.
 */
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Handler;

public class FlutterLoader {
    private boolean started;

    public void startInitialization(Context context) {
        started = true;
    }

    public void ensureInitializationCompleteAsync(Context context, String[] args, Handler handler, Runnable callback) {
        if (!started) {
            throw new IllegalStateException("startInitialization must be called first");
        }
        handler.post(callback);
    }
}
