package com.sellerex.titan;

import com.helpshift.Helpshift;

/**
 * The game's side of Helpshift support: started with the app's Helpshift keys, it keeps the
 * number of unread support messages for the engine.
 */
public class HelpshiftTitan {
    public static volatile boolean started;
    public static volatile int notificationCount;

    public static synchronized void start(String apiKey, String domain, String appId, int flags) {
        if (!started) {
            Helpshift.install(GameApp.getInstance().getApplicationContext(), apiKey, domain, appId);
            started = true;
        }
    }

    public static void requestNotificationCount() {
        if (started) {
            notificationCount = Helpshift.getUnreadMessageCount();
        }
    }

    public static int getNotificationCount() {
        return notificationCount;
    }

    public static void onResume() {
        requestNotificationCount();
    }
}
