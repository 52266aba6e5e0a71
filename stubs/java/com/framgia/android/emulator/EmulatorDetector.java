/*
 * Stand-in for the framgia emulator detector library, which is not served. It checks the build
 * properties that emulators are known by, on its own thread, and reports the result to the
 * listener; the telephony check is left out, as GameApp turns it off.
 */
package com.framgia.android.emulator;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public final class EmulatorDetector {
    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private static final String[] MARKERS = {"generic", "emulator", "sdk_gphone", "google_sdk",
            "android sdk built for", "genymotion", "goldfish", "ranchu", "vbox"};

    private boolean checkTelephony;
    private boolean debug;

    private EmulatorDetector() {
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector();
    }

    public EmulatorDetector setCheckTelephony(boolean checkTelephony) {
        this.checkTelephony = checkTelephony;
        return this;
    }

    public EmulatorDetector setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public Thread detect(final OnEmulatorDetectorListener listener) {
        Thread thread = new Thread(() -> {
            boolean emulator = isEmulator();
            if (debug) {
                Log.d("EmulatorDetector", "emulator: " + emulator);
            }
            if (listener != null) {
                listener.onResult(emulator);
            }
        }, "EmulatorDetector");
        thread.start();
        return thread;
    }

    private static boolean isEmulator() {
        String props = (Build.FINGERPRINT + " " + Build.MODEL + " " + Build.MANUFACTURER + " "
                + Build.BRAND + " " + Build.DEVICE + " " + Build.PRODUCT + " " + Build.HARDWARE)
                .toLowerCase(Locale.US);
        for (String marker : MARKERS) {
            if (props.contains(marker)) {
                return true;
            }
        }
        return false;
    }
}
