/*
 * Stand-in for Braze's logger (the Braze SDK is not served): logs to Android's log under a tag
 * made from the class name.
 */
package com.braze.support;

import android.util.Log;

public final class BrazeLogger {
    private BrazeLogger() {
    }

    public static String getBrazeLogTag(Class<?> type) {
        return "Braze." + type.getSimpleName();
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
