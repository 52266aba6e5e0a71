/*
 * Flutter embedding stand-in (Flutter is not served): the engine's plugins. A plugin added is
 * attached to the engine, and to its activity when there is one.
 */
package io.flutter.embedding.engine.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginRegistry {
    final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Runnable attachToActivity;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding, Runnable attachToActivity) {
        this.binding = binding;
        this.attachToActivity = attachToActivity;
    }

    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(binding);
        attachToActivity.run();
    }

    public Iterable<FlutterPlugin> all() {
        return plugins.values();
    }

    public void removeAll() {
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
