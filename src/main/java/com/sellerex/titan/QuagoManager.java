package com.sellerex.titan;

/**
 * Keeps the game activity's session for the Quago behaviour analytics, which follow whether the
 * game is resumed. Quago's SDK is not part of this app, so nothing is sent.
 */
public class QuagoManager {
    public static QuagoManager instance;
    public static boolean resumed;

    public final GameApp gameApp;

    public QuagoManager(GameApp gameApp) {
        this.gameApp = gameApp;
        instance = this;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }
}
