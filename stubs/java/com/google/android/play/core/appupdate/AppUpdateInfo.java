/* Stand-in for Play in-app update's AppUpdateInfo (Play Core is not served). */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

public final class AppUpdateInfo {
    private final int availableVersionCode;
    private final int updateAvailability;
    private final int installStatus;

    AppUpdateInfo(int availableVersionCode, int updateAvailability, int installStatus) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int installStatus() {
        return installStatus;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // This gives true for either type even when no update is available, where Play Core
        // answers false.
        return appUpdateType == AppUpdateType.IMMEDIATE || appUpdateType == AppUpdateType.FLEXIBLE;
    }

    @Override
    public String toString() {
        return "AppUpdateInfo{availableVersionCode=" + availableVersionCode + ", updateAvailability="
                + updateAvailability + ", installStatus=" + installStatus + "}";
    }
}
