/*
 * Application subclass whose onCreate starts Sentry with breadcrumb and transaction filters, loads
 * the fmod native library and then g, and notifies native code once both have loaded. A
 * BackgroundObserver registered for activity lifecycle callbacks reports moves between background
 * and foreground. Its listener updates the static isInForeground flag and forwards the change to
 * GameApp's native stop and start hooks, but only once nativeLibrariesLoaded is set.
 */
package com.sellerex.titan;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.performance.AppStartMetrics;

/**
 * Custom Application class.
 */
public class TitanApplication extends Application {

    /**
     * Created in the constructor, but it receives callbacks only after onCreate registers it.
     */
    public final BackgroundObserver backgroundObserver;

    public static boolean nativeLibrariesLoaded;

    /**
     * volatile, so a write from a lifecycle callback is visible to reads on any thread.
     */
    public static volatile boolean isInForeground;

    public static boolean isInForeground() {
        return isInForeground;
    }

    public TitanApplication() {
        backgroundObserver = new BackgroundObserver(new BackgroundObserver.Listener() {
            @Override
            public void onBackground(@NonNull final Context context) {
                isInForeground = false;
                if (nativeLibrariesLoaded) {
                    GameApp.nOnAppStop();
                }
            }

            @Override
            public void onForeground(@NonNull final Context context) {
                isInForeground = true;
                if (nativeLibrariesLoaded) {
                    GameApp.nOnAppStart();
                }
            }
        });
    }

    public final boolean loadNativeLibraries() {
        boolean loaded;

        // Initialize Sentry SDK before loading native libraries.
        SentryAndroid.init(this, new Sentry.OptionsConfiguration<SentryAndroidOptions>() {
            @Override
            public void configure(@NonNull SentryAndroidOptions options) {
                // A battery-change breadcrumb is kept only when BatteryInfoHash.updateIfNew
                // returns true for the hash of its data. Returning null drops it, and every other
                // breadcrumb passes through unchanged.
                options.setBeforeBreadcrumb((breadcrumb, hint) -> {
                    if ("device.event".equals(breadcrumb.getCategory()) &&
                            "BATTERY_CHANGED".equals(breadcrumb.getData("action"))) {
                        // Drop battery breadcrumbs whose data has not changed
                        if (BatteryInfoHash.updateIfNew(breadcrumb.getData().hashCode())) {
                            return breadcrumb;
                        }

                        return null;
                    }

                    return breadcrumb;
                });
                options.setBeforeSendTransaction((transaction, hint) -> {
                    //remove transactions tagged with "supercell-drop-transaction"
                    if (transaction.getTags().containsKey("supercell-drop-transaction")) {
                        return null;
                    }
                    return transaction;
                });
            }
        });

        // g is loaded only after fmod succeeded, and the result is false if either one fails.
        loaded = loadFmod();

        if (loaded) {
            loaded = loadG();
        }

        return loaded;
    }

    /**
     * Tries fmod and then fmodL; both errors are logged, and only when neither library loads.
     */
    public final boolean loadFmod() {
        try {
            System.loadLibrary("fmod");
            return true;
        } catch (UnsatisfiedLinkError e) {
            try {
                System.loadLibrary("fmodL");
                return true;
            } catch (UnsatisfiedLinkError e2) {
                Log.e("TitanApplication", "UnsatisfiedLinkError loading fmod", e);
                Log.e("TitanApplication", "UnsatisfiedLinkError loading fmodL", e2);

                return false;
            }
        }
    }

    public final boolean loadG() {
        boolean loaded = LibsSideload.loadLibG(this);
        if (!loaded) {
            // LibsSideload failed to load g.so but in some situations it can be loaded from java.library.path.
            try {
                System.loadLibrary("g");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                Log.e("TitanApplication", "UnsatisfiedLinkError libg", e);
            }
        }
        return loaded;
    }

    @Override
    public void onCreate() {
        // The AppStartMetrics calls bracket the whole of onCreate, so the app-start measurement
        // includes library loading.
        AppStartMetrics.onApplicationCreate(this);
        super.onCreate();

        if (loadNativeLibraries()) {
            // Set before the native hooks run, so the lifecycle listener calls into native code
            // from this point on.
            nativeLibrariesLoaded = true;

            // Notify native code that the libraries are loaded
            nOnNativeLibrariesLoaded();

            nOnApplicationCreate();
        }
        // Registered even when loading failed, so isInForeground still tracks the app while the
        // native hooks are skipped.
        registerActivityLifecycleCallbacks(backgroundObserver);
        AppStartMetrics.onApplicationPostCreate(this);
    }

    public static native void nOnNativeLibrariesLoaded();

    public static void nOnApplicationCreate() {
        GameApp.nOnApplicationCreate();
    }
}
