/* Flutter embedding stand-in (Flutter is not served; nothing renders): keeps the last trim level. */
package io.flutter.embedding.engine.renderer;

public class FlutterRenderer {
    public int lastTrimLevel = -1;

    public void onTrimMemory(int level) {
        lastTrimLevel = level;
    }
}
