/* Flutter embedding stand-in (Flutter is not served): the activity that plugins are attached to. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final Lifecycle lifecycle;
    final List<PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();
    final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    final List<PluginRegistry.UserLeaveHintListener> userLeaveHintListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity, Lifecycle lifecycle) {
        this.activity = activity;
        this.lifecycle = lifecycle;
    }

    public Activity getActivity() {
        return activity;
    }

    public Object getLifecycle() {
        return lifecycle;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.remove(listener);
    }

    public void addOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener) {
        userLeaveHintListeners.add(listener);
    }
}
