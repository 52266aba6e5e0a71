/* Flutter embedding stand-in (Flutter is not served): the component that owns the engine's activity. */
package io.flutter.embedding.android;

public interface ExclusiveAppComponent<T> {
    void detachFromFlutterEngine();

    T getAppComponent();
}
