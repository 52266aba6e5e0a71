/*
 * Stand-in for the Helpshift support SDK (its service can't be had here). Installed with the app's
 * Helpshift keys, it takes Helpshift's push messages and counts them as unread support messages.
 */
package com.helpshift;

import android.content.Context;

import java.util.Map;

public final class Helpshift {
    private static Context context;
    private static int unread;

    private Helpshift() {
    }

    public static synchronized void install(Context appContext, String apiKey, String domain, String appId) {
        if (apiKey == null || apiKey.isEmpty() || domain == null || domain.isEmpty() || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("Helpshift needs an API key, a domain and an app id");
        }
        context = appContext.getApplicationContext();
    }

    public static synchronized void handlePush(Map<String, String> data) {
        if (context != null && "helpshift".equals(data.get("origin"))) {
            unread++;
        }
    }

    public static synchronized int getUnreadMessageCount() {
        return unread;
    }
}
