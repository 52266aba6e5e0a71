/*
 * Stand-in for Play in-app update's AppUpdateManager (Play Core talks to Google Play and is not
 * served). Its settings are the preferences file "play_app_update": "availableVersionCode" (an
 * update is available when it is above the installed version code; none by default) and
 * "installStatus". The update flow is Play's screen, started for result.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    public static final String PREFERENCES = "play_app_update";
    public static final String ACTION_UPDATE = "com.google.android.play.core.appupdate.UPDATE";

    private final Context context;
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int available = settings.getInt("availableVersionCode", 0);
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            int availability = available > installed ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
            return Tasks.forResult(new AppUpdateInfo(available, availability, settings.getInt("installStatus", InstallStatus.UNKNOWN)));
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(e);
        }
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, Activity activity, AppUpdateOptions options, int requestCode)
            throws IntentSender.SendIntentException {
        // This stub checks only the availability and never the update type in options, where Play
        // Core also returns false when that type is not allowed.
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                && info.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            return false;
        }
        activity.startActivityForResult(new Intent(ACTION_UPDATE)
                .putExtra("availableVersionCode", info.availableVersionCode())
                .putExtra("appUpdateType", options.appUpdateType), requestCode);
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(new InstallState(InstallStatus.PENDING));
        }
        return true;
    }

    public Task<Void> completeUpdate() {
        // This stub only tells listeners INSTALLING, while Play Core installs the downloaded
        // update and restarts the app.
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(new InstallState(InstallStatus.INSTALLING));
        }
        return Tasks.forResult(null);
    }
}
