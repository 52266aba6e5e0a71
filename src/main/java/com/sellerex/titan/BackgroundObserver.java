/*
 * Counts the app's started activities and calls the listener only on the steps between zero and
 * one, passing the application context. It acts only once it is registered with the Application;
 * the other lifecycle callbacks do nothing.
 */
package com.sellerex.titan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Tells when the app comes to the foreground (its first activity starts) and goes to the
 * background (its last started activity stops).
 */
public class BackgroundObserver implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBackground(@NonNull Context context);

        void onForeground(@NonNull Context context);
    }

    public final Listener listener;
    public int startedActivities;

    public BackgroundObserver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Post-increment compares the old value, so only the step from 0 to 1 reports foreground;
        // a second activity starting (1 to 2) is silent.
        if (startedActivities++ == 0) {
            listener.onForeground(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The guard keeps the count from going negative when a stop arrives without a matching
        // start, and no background is reported then.
        if (startedActivities > 0 && --startedActivities == 0) {
            listener.onBackground(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
