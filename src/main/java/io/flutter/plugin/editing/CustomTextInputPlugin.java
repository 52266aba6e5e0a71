package io.flutter.plugin.editing;

import android.view.View;

import io.flutter.embedding.engine.systemchannels.ScribeChannel;
import io.flutter.embedding.engine.systemchannels.TextInputChannel;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

/**
 * Text input for the Flutter view of the panel window, made with the engine's text-input, scribe
 * and platform-views parts.
 */
public class CustomTextInputPlugin extends TextInputPlugin {
    public CustomTextInputPlugin(View view, TextInputChannel textInputChannel, ScribeChannel scribeChannel,
                                 PlatformViewsController platformViewsController,
                                 PlatformViewsController2 platformViewsController2) {
        super(view, textInputChannel, scribeChannel, platformViewsController, platformViewsController2);
    }
}
