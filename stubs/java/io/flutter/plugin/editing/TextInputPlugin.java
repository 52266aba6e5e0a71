/* Flutter embedding stand-in (Flutter is not served): text input for a Flutter view. */
package io.flutter.plugin.editing;

import android.view.View;

import io.flutter.embedding.engine.systemchannels.ScribeChannel;
import io.flutter.embedding.engine.systemchannels.TextInputChannel;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

public class TextInputPlugin {
    public final View view;
    public final TextInputChannel textInputChannel;
    public final ScribeChannel scribeChannel;

    public TextInputPlugin(View view, TextInputChannel textInputChannel, ScribeChannel scribeChannel,
                           PlatformViewsController platformViewsController, PlatformViewsController2 platformViewsController2) {
        // Both controllers go unused here. Flutter's plugin attaches itself to each one and
        // handles calls on the text input channel.
        this.view = view;
        this.textInputChannel = textInputChannel;
        this.scribeChannel = scribeChannel;
    }
}
