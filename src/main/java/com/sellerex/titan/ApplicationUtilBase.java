/*
 * Static helpers that let the game read device, locale, memory and app details and start Android
 * actions such as opening URLs, copying and pasting text, keeping the screen on and locking
 * orientation. Most methods reach the platform through the single GameApp.getInstance() object,
 * and screen or clipboard work is posted with runOnUiThread; pasteString blocks its caller until
 * that posted task returns. Static fields cache the Android ID and the total memory figure, and
 * hold one reusable Debug.MemoryInfo. Many failures are caught, passed to
 * GameApp.debuggerException and turned into an empty string, zero or false rather than thrown.
 */
package com.sellerex.titan;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import io.sentry.instrumentation.file.SentryFileReader;

import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

public class ApplicationUtilBase {
    public static final String PREFERENCES_OLD = "storage";

    public static final String PREFERENCES_NEW = "storage_new";

    // Sentinel meaning the total memory has not been read yet
    public static int totalMemory = -267522035;
    /**
     * Filled on the first getAndroidID call that gets a non-null value from Settings.Secure; while
     * it stays null, each call repeats the lookup.
     */
    public static String m_cachedAndroidId;
    /**
     * Reused by getResidentMemoryInMB so each call refills the same object instead of allocating a
     * new one.
     */
    public static Debug.MemoryInfo memInfo;

    /**
     * @return empty string
     */
    public static String getOpenUDID() {
        return "";
    }

    /**
     * @return Package name for this app
     */
    public static String getBundleID() {
        return GameApp.getInstance().getPackageName();
    }
    
    public static boolean canOpenURL(String url) {
        final PackageManager packageManager = GameApp.getInstance().getPackageManager();
        
        if (url.startsWith("fb://")) {
            try {
                PackageInfo pinfo = packageManager.getPackageInfo("com.facebook.katana", 0);
                
                if (pinfo.versionCode >= 3002850) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            
            return false;
        }
        
        // An empty result list, such as for a scheme no installed app handles, yields false.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
        return (list.size() > 0);
    }

    /**
     * Copy a string into the clipboard
     *
     * @param text
     */
    public static void copyString(final String text) {
        final GameApp gameApp = GameApp.getInstance();
        
        // The copy is posted to the UI thread, so this method returns before the clipboard
        // changes; any exception there is reported, not thrown to the caller.
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboard = (ClipboardManager) gameApp.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", text);
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e) {
                    GameApp.debuggerException(e);
                }
            }
        });
    }

    /**
     * Get the Android ID string
     *
     * @return Android ID string
     */
    public static String getAndroidID() {
        // cached
        if (m_cachedAndroidId == null) {
            m_cachedAndroidId = Settings.Secure.getString(GameApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return m_cachedAndroidId;
    }

    /**
     * Get the app version for this Package
     * <p>
     * BEWARE : This uses Context.getPackageName API to get the package name
     * (GameApp is a subclass of Context)
     *
     * @return App Version
     */
    public static String getAppVersion() {
        final Context context = GameApp.getInstance();
        // Stays empty when the package lookup throws, so callers get an empty string rather than
        // an exception.
        String result = "";

        try {
            result = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GameApp.debuggerException(e);
        }

        return result;
    }

    /**
     * No IMEI provided
     *
     * @return empty string
     */
    public static String getIMEI() {
        return "";
    }

    /**
     * Get the preferred language. This is of the string having the format of
     * "language" for a country-less binding, and "language-country" for an
     * international binding. For example, if the locale is China it would
     * return "zh-CN". If it is Taiwan, it would be "zh-TW".
     *
     * @return Language and locale information
     */
    public static String getPreferredLanguage() {
        Locale current = Locale.getDefault();

        String languageCode = current.getLanguage();
        String countryCode = current.getCountry();

        if (!countryCode.isEmpty()) {
            return languageCode + "-" + countryCode;
        }

        return languageCode;
    }

    /**
     * Get the TimeZone for the Default Locale
     *
     * @return TimeZone ID
     */
    public static String getTimeZoneID() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns the default locale's country only when it is exactly two letters, uppercased, e.g.
     * "us" becomes "US"; a numeric region such as "419" or an empty country gives "".
     */
    public static String getLocaleCountry() {
        String countryCode = Locale.getDefault().getCountry();

        if (Pattern.compile("[A-Z]{2}", Pattern.CASE_INSENSITIVE).matcher(countryCode).matches()) {
            countryCode = countryCode.toUpperCase(Locale.ROOT);
        } else {
            countryCode = "";
        }

        return countryCode;
    }

    /**
     * Maps a detail code to one device property. Codes 0x100 to 0x10E read Build fields, and 0x10F
     * to 0x111 read the default display's xdpi, ydpi and density. Code 0x112 gives total memory in
     * bytes and 0x113 the available memory in bytes from ActivityManager. Any other code, or a
     * Build field that is null, returns an empty string.
     */
    public static String getPlatformDetail(int detail) {
        String info = null;
        final GameApp gameApp = GameApp.getInstance();

        switch (detail) {
            case 0x100:
                info = Build.BOARD;
                break;
            case 0x101:
                info = Build.BOOTLOADER;
                break;
            case 0x102:
                info = Build.BRAND;
                break;
            case 0x103:
                info = Build.CPU_ABI;
                break;
            case 0x104:
                info = Build.CPU_ABI2;
                break;
            case 0x105:
                info = Build.DEVICE;
                break;
            case 0x106:
                info = Build.DISPLAY;
                break;
            case 0x107:
                info = Build.FINGERPRINT;
                break;
            case 0x108:
                info = Build.HARDWARE;
                break;
            case 0x109:
                info = Build.MANUFACTURER;
                break;
            case 0x10A:
                info = Build.MODEL;
                break;
            case 0x10B:
                info = Build.PRODUCT;
                break;
            case 0x10C:
                info = Build.TAGS;
                break;
            case 0x10D:
                info = Build.TYPE;
                break;
            case 0x10E:
                info = Build.VERSION.RELEASE;
                break;
            case 0x10F:
                DisplayMetrics metrics = new DisplayMetrics();
                gameApp.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                info = String.valueOf(metrics.xdpi);
                break;
            case 0x110:
                DisplayMetrics metrics1 = new DisplayMetrics();
                gameApp.getWindowManager().getDefaultDisplay().getMetrics(metrics1);
                info = String.valueOf(metrics1.ydpi);
                break;
            case 0x111:
                DisplayMetrics metrics2 = new DisplayMetrics();
                gameApp.getWindowManager().getDefaultDisplay().getMetrics(metrics2);
                info = String.valueOf(metrics2.density);
                break;
            case 0x112:
                // getTotalMemory is in megabytes, so multiplying by 0x100000 (1024 × 1024) as a
                // long gives bytes without int overflow: 3808 MB becomes 3,992,977,408.
                info = String.valueOf(getTotalMemory() * 0x100000L);
                break;
            case 0x113:
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                ((ActivityManager) gameApp.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
                info = String.valueOf(memoryInfo.availMem);
                break;
        }

        if (info == null) {
            info = "";
        }

        return info;
    }

    /**
     * Reads the first line of /proc/meminfo once and caches it in megabytes. For example,
     * "MemTotal:  3900000 kB" splits on whitespace to give "3900000", and shifting right by 10
     * divides by 1024 to give 3808. Any read or parse failure caches 0, which is then returned
     * without retrying.
     */
    public static int getTotalMemory() {
        if (totalMemory == -267522035) {
            try {
                BufferedReader reader = new BufferedReader(new SentryFileReader("/proc/meminfo"), 8192);
                totalMemory = Integer.parseInt(reader.readLine().split("\\s+")[1]) >> 10;
                reader.close();
            } catch (Exception ioe) {
                totalMemory = 0;
                GameApp.debuggerException(ioe);
            }
        }

        return totalMemory;
    }

    public static int getResidentMemoryInMB() {
        if (memInfo == null) {
            memInfo = new Debug.MemoryInfo();
        }
        Debug.getMemoryInfo(memInfo);
        // Total PSS is in kilobytes; dividing by 1024 truncates to whole megabytes, e.g. 204800
        // becomes 200.
        return memInfo.getTotalPss() / 1024;
    }

    public static void openMarketURL() {
        String marketIndent = "market://details?id=";
        openMarketURLImplementation(marketIndent + GameApp.getInstance().getPackageName());
    }

    /**
     * The argument is a full URI despite its name; a missing handler is reported, not thrown.
     */
    public static void openMarketURLImplementation(String header) {
        Context context = GameApp.getInstance();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(header)));
        } catch (ActivityNotFoundException exception) {
            GameApp.debuggerException(exception);
        }
    }

    /**
     * Chooses how to launch by the URL's prefix; the url must be non-null.
     */
    public static void openURL(String url) {
        Context context = GameApp.getInstance();
        Intent intent;
        if (url.startsWith("https://") || url.startsWith("http://") || url.startsWith("market://")) {
            url = url.replace("market://play.google.com/store/apps/details?id=", "market://details?id=");

            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                GameApp.debuggerException(exception);
            }
        } else if (url.startsWith("mailto:")) {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                // Falls back to a chooser over ACTION_SENDTO for the same mailto URI; an exception
                // from this second start is not caught here.
                Uri emailUri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(emailUri);
                context.startActivity(Intent.createChooser(intent, "Send email"));
            }
        } else if (url.startsWith("settings://")) {
            try {
                int index = url.indexOf("settings://") + "settings://".length();
                String settingsAction = url.substring(index);
                intent = new Intent(settingsAction);
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                GameApp.debuggerException(exception);
            }
        } else if (url.startsWith("fb://")) {
            // Unlike the other branches, there is no catch here, so an ActivityNotFoundException
            // reaches the caller.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } else {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                GameApp.debuggerException(exception);
            }
        }
    }

    public static String getKeyValue(String key) {
        return GameApp.getInstance().getKeyValue(key);
    }

    /**
     * A null value is stored as an empty string; a null key, or no GameApp instance, stores
     * nothing.
     */
    public static void storeKeyValue(String key, String value) {
        if (value == null) {
            value = "";
        }

        final GameApp gameApp = GameApp.getInstance();

        if (key != null && gameApp != null) {
            gameApp.storeKeyValue(key, value);
        }
    }

    /**
     * Removal stores an empty string under the key rather than deleting the entry.
     */
    public static void removeKeyValue(String key) {
        storeKeyValue(key, "");
    }

    public static void setKeepScreenOn(final boolean keepOn) {
        final GameApp gameApp = GameApp.getInstance();
        // The view is read on the calling thread; when there is no view yet, the call does
        // nothing.
        final GL2JNISurfaceView surfaceView = gameApp.getView();

        if (surfaceView == null) {
            return;
        }
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceView.setKeepScreenOn(keepOn);
            }
        });

    }

    /**
     * True when the device reports either the low-latency or the pro audio feature; false when
     * there is no GameApp instance.
     */
    public static boolean isLowLatencyDevice() {
        if (GameApp.getInstance() != null) {
            boolean hasLowLatencyHardware = GameApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
            boolean hasProHardware = GameApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);

            if (hasLowLatencyHardware || hasProHardware) {
                return true;
            }
        }
        return false;
    }

    public static void setRequestedOrientation() {
        final GameApp gameApp = GameApp.getInstance();

        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Bits 0x1 and 0x2 count as portrait and 0x4 and 0x8 as landscape. The orientation
                // changes only when the mask falls in one group: 0x3 locks to sensor portrait and
                // 0xC to sensor landscape, while 0x5 or 0 leaves the current setting.
                int orientation = GameApp.getAllowedScreenRotations();
                boolean portrait = (orientation & (0x1 | 0x2)) != 0;
                boolean landScape = (orientation & (0x4 | 0x8)) != 0;

                if (portrait && !landScape) {
                    gameApp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                if (landScape && !portrait) {
                    gameApp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        });
    }

    public static boolean isAmazonDeviceMessagingSupported() {
        return false;
    }

    /**
     * Returns the game's SERVER_ENVIRONMENT build setting, or an empty string when there is no
     * GameApp instance.
     */
    public static String getServerEnvironment() {
        if (GameApp.getInstance() != null) {
            return (String) GameApp.getInstance().getBuildConfigFromGame("SERVER_ENVIRONMENT");
        }
        return "";
    }

    /**
     * Reads the clipboard's first item as text on the UI thread and blocks the caller until that
     * task finishes. An empty clipboard, an item without text, or any failure gives an empty
     * string.
     */
    public static String pasteString() {
        final GameApp gameApp = GameApp.getInstance();
        FutureTask<String> futureTask = new FutureTask<>(new Callable<String>() {
            public String call() {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) gameApp.getSystemService(Context.CLIPBOARD_SERVICE);

                    if (!clipboardManager.hasPrimaryClip() || clipboardManager.getPrimaryClip().getItemCount() <= 0) {
                        return "";
                    }

                    // A non-text item makes getText return null; the exception that follows is
                    // caught below and turned into an empty string.
                    String value = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();

                    try {
                        value.getBytes("UTF-8");
                        return value;
                    } catch (UnsupportedEncodingException e) {
                        Log.e("ApplicationUtil", "UTF-8 encoding not found.");
                        return "";
                    }

                } catch (Exception e) {
                    GameApp.debuggerException(e);
                    return "";
                }
            }
        });

        gameApp.runOnUiThread(futureTask);

        String result = "";

        try {
            // Waits with no timeout; an interruption or a task failure is logged, and the empty
            // string is returned.
            result = futureTask.get();
        } catch (Exception ex) {
            Log.w("ApplicationUtil", "Error getting paste string data", ex);
        }

        return result;
    }
}
