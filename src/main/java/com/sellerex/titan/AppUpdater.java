/*
 * Asks Google Play whether a newer build exists and drives the immediate in-app update flow.
 * checkUpdate creates the shared static manager and listener, then requests update info
 * asynchronously. Its success callback starts a new update only when canAskForUpdate allows it,
 * using a timestamp kept in the app's key-value store. Otherwise it completes an already
 * downloaded update or resumes one in progress, and a failure to fetch the info is only logged.
 */
package com.sellerex.titan;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.Objects;

public class AppUpdater {
	private static final String TAG = "AppUpdater";
    
    public static AppUpdateManager mAppUpdateManager;
    public static InstallStateUpdatedListener mInstallStateListener;
    
    public static void checkUpdate(final GameApp gameApp) {
        // Each call replaces the static manager and listener, so the fields always refer to those
        // from the latest checkUpdate.
        mAppUpdateManager = AppUpdateManagerFactory.create(gameApp.getApplicationContext());
        
        // Define listener
        mInstallStateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                Objects.toString(state);
            }
        };

        Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();
        
        // Subscribe to SuccessListener
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
            	appUpdateInfo.updateAvailability();
            	appUpdateInfo.installStatus();
            	appUpdateInfo.toString();

                // A new update is offered only when one is available and Play allows the immediate
                // type for it.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                	try {
                		// Don't ask for update if we have asked for one lately
                		if (canAskForUpdate()) {
                			mAppUpdateManager.registerListener(mInstallStateListener);
                			// 18481 is the request code for the in-app update flow
                			mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, gameApp, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), 18481);
                			// Recorded only after the flow started without throwing, so a failed
                			// start leaves the throttle open for the next check.
                			gameApp.storeKeyValue("LAST_APPUPDATE_REQUESTED", Long.toString(System.currentTimeMillis()));
                		}
                	}
                	catch (Exception e) {
                		Log.e(TAG, "Error starting update", e);
                	}
                }
                else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    // The update has been downloaded; complete it
                	mAppUpdateManager.unregisterListener(mInstallStateListener);
                	mAppUpdateManager.completeUpdate();
                }
                
                // Checked independently of the branches above, not throttled by canAskForUpdate
                // and not recorded in the store, so an update in progress is resumed on every
                // check.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                	// If an in-app update is already running, resume the update.
                	try {
                		mAppUpdateManager.registerListener(mInstallStateListener);
                		mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, gameApp, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), 18481);
                	}
                	catch (IntentSender.SendIntentException e) {
                		Log.e(TAG, "Error resuming update", e);
                	}
                }
            }
        });
        
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e(TAG, "Failure when retrieving AppUpdateInfo", e);
			}
		});
    }
    
    /**
     * Returns true when nothing is stored, when the stored value is not a number, or when more
     * than a day has passed since the stored request.
     */
    public static boolean canAskForUpdate() {
		String lastRequestedStr = GameApp.getInstance().getKeyValue("LAST_APPUPDATE_REQUESTED");
		if (lastRequestedStr.isEmpty()) {
			return true;
		}
		
		long lastRequested;
		try {
			long now = System.currentTimeMillis();
			lastRequested = Long.parseLong(lastRequestedStr);
			// 86,400,000 ms fits in an int before widening to long. Example: stored 1000 and now
			// 86,401,001 give a gap of 86,400,001, so true; a gap of exactly one day gives false.
			long ONE_DAY_MILLISEC = 1000 * 60 * 60 * 24;
			
			// A stored time later than now gives a negative gap and therefore false.
			if ((now - lastRequested) > ONE_DAY_MILLISEC) {
				return true;
			}
		}
		catch (NumberFormatException e) {
			String errorMessage = String.format("APP_UPDATE_REQUESTED_TIME (%s) is in invalid format", lastRequestedStr);
			Log.w(TAG, errorMessage, e);
			// An unparsable value does not block updates; it is treated like having no record.
			return true;
		}
    	
        return false; 
    }
}
