package io.flutter.plugins;

import com.sellerex.id.scid_plugin.ScidPlugin;
import com.sellerex.social.social_plugin.SocialPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with an engine; Flutter's engine calls it when it is made.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new ScidPlugin());
        flutterEngine.getPlugins().add(new SocialPlugin());
    }
}
