/* Flutter embedding stand-in (Flutter is not served): platform views, which keep the text input plugin. */
package io.flutter.plugin.platform;

import io.flutter.plugin.editing.TextInputPlugin;

public class PlatformViewsController {
    public TextInputPlugin textInputPlugin;

    public void attachTextInputPlugin(TextInputPlugin plugin) {
        textInputPlugin = plugin;
    }

    public void detachTextInputPlugin() {
        textInputPlugin = null;
    }
}
