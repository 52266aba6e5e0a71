package com.sellerex.titan;

/**
 * Google services helpers tied to the game activity.
 */
public final class GoogleUtils {
    private GoogleUtils() {
    }

    /** The sign-in client goes with the activity. */
    public static void onDestroy(GameApp gameApp) {
        if (gameApp.mGoogleServiceClient != null) {
            gameApp.mGoogleServiceClient.onStop();
            gameApp.mGoogleServiceClient = null;
        }
    }
}
