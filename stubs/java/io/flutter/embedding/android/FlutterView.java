/*
 * Flutter embedding stand-in (Flutter is not served; nothing renders): a plain view holding its
 * render surface, attached to at most one engine. Detaching twice is harmless, as in Flutter.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.editing.TextInputPlugin;

public class FlutterView extends FrameLayout {
    private FlutterEngine flutterEngine;
    /** Set by the app's panel, as Flutter's view holds it. */
    private TextInputPlugin textInputPlugin;

    public FlutterView(Context context, FlutterTextureView textureView) {
        super(context);
        addView(textureView);
    }

    public void attachToFlutterEngine(FlutterEngine engine) {
        if (flutterEngine != null) {
            detachFromFlutterEngine();
        }
        flutterEngine = engine;
    }

    public void detachFromFlutterEngine() {
        flutterEngine = null;
    }
}
