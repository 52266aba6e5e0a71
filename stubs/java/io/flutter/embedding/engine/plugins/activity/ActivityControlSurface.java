/*
 * Flutter embedding stand-in (Flutter is not served): attaches the engine's activity-aware plugins
 * to an activity.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.android.ExclusiveAppComponent;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class ActivityControlSurface {
    private final PluginRegistry plugins;
    private ExclusiveAppComponent<Activity> component;
    private ActivityPluginBinding binding;
    private boolean detachedForConfigChanges;
    private final java.util.Set<ActivityAware> attached = new java.util.HashSet<>();

    public ActivityControlSurface(PluginRegistry plugins) {
        this.plugins = plugins;
    }

    public void attachToActivity(ExclusiveAppComponent<Activity> appComponent, Lifecycle lifecycle) {
        if (component != null && component != appComponent) {
            component.detachFromFlutterEngine();
        }
        component = appComponent;
        binding = new ActivityPluginBinding(appComponent.getAppComponent(), lifecycle);
        attachPlugins();
        detachedForConfigChanges = false;
    }

    /** Attaches every activity-aware plugin not yet attached. */
    public void attachPlugins() {
        if (binding == null) {
            return;
        }
        for (FlutterPlugin plugin : plugins.all()) {
            if (plugin instanceof ActivityAware && attached.add((ActivityAware) plugin)) {
                if (detachedForConfigChanges) {
                    ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(binding);
                } else {
                    ((ActivityAware) plugin).onAttachedToActivity(binding);
                }
            }
        }
    }

    public void detachFromActivityForConfigChanges() {
        for (ActivityAware plugin : attached) {
            plugin.onDetachedFromActivityForConfigChanges();
        }
        attached.clear();
        detachedForConfigChanges = true;
        binding = null;
        component = null;
    }

    public void detachFromActivity() {
        for (ActivityAware plugin : attached) {
            plugin.onDetachedFromActivity();
        }
        attached.clear();
        binding = null;
        component = null;
    }

    /** No plugin here listens for the activity's results, so there is nothing to hand them to. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Always false here. In Flutter, the result goes to the listeners that plugins add to their
     * activity binding, and true comes back when one handles it.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    /**
     * Empty here. Flutter tells the user-leave-hint listeners that plugins have added.
     */
    public void onUserLeaveHint() {
    }
}
