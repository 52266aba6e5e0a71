/*
 * Flutter embedding stand-in (Flutter is not served): attaches the engine's activity-aware plugins
 * to an activity and forwards the activity's results to the listeners they registered.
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

    public ActivityPluginBinding binding() {
        return binding;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener l : binding == null ? java.util.List.<PluginRegistry.ActivityResultListener>of() : binding.activityResultListeners) {
            handled |= l.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (PluginRegistry.RequestPermissionsResultListener l : binding == null ? java.util.List.<PluginRegistry.RequestPermissionsResultListener>of() : binding.permissionListeners) {
            handled |= l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return handled;
    }

    public void onUserLeaveHint() {
        if (binding != null) {
            for (PluginRegistry.UserLeaveHintListener l : binding.userLeaveHintListeners) {
                l.onUserLeaveHint();
            }
        }
    }
}
