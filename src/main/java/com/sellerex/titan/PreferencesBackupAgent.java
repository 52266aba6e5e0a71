/*
 * Registers the SharedPreferences files "storage" and "storage_new" with Android backup as one
 * helper under the key "app_prefs". Any exception while creating the helper is logged and not
 * rethrown.
 */
package com.sellerex.titan;

import android.annotation.SuppressLint;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

public class PreferencesBackupAgent extends BackupAgentHelper {

    @SuppressLint("LogNotDebug")
    @Override
    public void onCreate() {
        Log.e("PreferencesBackupAgent", "PreferencesBackupAgent.onCreate");
        try {
            BackupHelper backupHelper = new SharedPreferencesBackupHelper(this, "storage", "storage_new");
            addHelper("app_prefs", backupHelper);
        } catch (Exception ex) {
            Log.e("PreferencesBackupAgent", "", ex);
        }
    }
}
