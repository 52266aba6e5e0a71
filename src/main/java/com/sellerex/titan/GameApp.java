/*
 * Hosts the native game engine inside one Activity and routes platform events into it. onCreate
 * sets up the window, flags and helpers. finishOnCreate then gathers storage paths, display
 * metrics and encrypted preference stores, starts the engine through createGameMain and installs
 * the GL surface view. Most later lifecycle, input, focus, display and configuration callbacks go
 * to static native methods, guarded by isNativeLibraryLoaded. The static instance field is how the
 * static helpers (notifications, display modes, haptics, key-value storage) reach the live
 * activity. Local notifications live in two parallel vectors; alarms are cancelled on resume, and
 * pending ones are re-armed and saved as JSON in plain shared preferences on stop.
 */
package com.sellerex.titan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.framgia.android.emulator.EmulatorDetector;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.fmod.FMOD;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameApp extends Activity {

    public static final int LOG_OUT_REASON_UNKNOWN = 0;
    public static final int LOG_OUT_REASON_USER = 1;
    public static final int LOG_OUT_REASON_AUTH_EXPIRED = 2;
    public static final int LOG_OUT_REASON_SWITCH_USER = 3;
    public static final int LOG_OUT_REASON_LOGIN_TIMEOUT = 4;
    public static final int LOG_OUT_REASON_NOT_IN_WHITE_LIST = 5;
    public static final int LOG_OUT_REASON_ANTI_ADDICTION = 6;
    public static final int LOG_OUT_REASON_CANCEL_QQ_AUTH = 7;
    public static final int LOG_OUT_REASON_CANCEL_WECHAT_AUTH = 8;
    public static final int LOG_OUT_REASON_DENY_WECHAT_AUTH = 9;

    /**
     * Orientation values are distinct powers of two, so they can be OR-ed into one mask; for
     * example Portrait | LandscapeLeft is 1 | 4 = 5.
     */
    public static final int ScreenOrientation_Portrait = 1;
    public static final int ScreenOrientation_PortraitUpsideDown = 2;
    public static final int ScreenOrientation_LandscapeLeft = 4;
    public static final int ScreenOrientation_LandscapeRight = 8;
    /**
     * Seeded from the current time in whole seconds. createNotification pre-increments it, so the
     * first local notification gets seed + 1, and that ID is also the PendingIntent request code.
     */
    public static int notificationIdCounter = (int) (System.currentTimeMillis() / 1000);

    /**
     * Parallel to pendingAlarmTimes: index n of one belongs with index n of the other. Each add,
     * remove and clear of both is done while holding the pendingAlarms monitor, so the two sizes
     * stay equal.
     */
    public static final Vector<PendingAlarm> pendingAlarms = new Vector<>();
    public static final Vector<Long> pendingAlarmTimes = new Vector<>();
    /**
     * Keyed by NotificationData.notificationId. handleNotificationIntent removes the tapped entry.
     * handleResume reports each remaining entry as received-only and then empties the map.
     */
    public static final ConcurrentHashMap<String, NotificationData> displayedNotificationsForCancelTracking = new ConcurrentHashMap<>();

    /**
     * Stays null until finishOnCreate or showReinstallDialog creates it; runOnView, onNewIntent,
     * onBackPressed and setSystemUiVisibility all check for null.
     */
    public GL2JNISurfaceView m_view;
    public Bundle bundle;
    public String mGooglePlayClientID = "";
    public GoogleServiceClient mGoogleServiceClient;
    public Handler mainHandler;

    public WifiManager.WifiLock wifiLock;
    /**
     * Set in onStop and cleared in onStart; isStopped exposes it to
     * queuePushNotificationValueUpdate.
     */
    public boolean stopped;
    /**
     * True from onPause until the end of onStop.
     */
    public boolean paused;
    /**
     * Makes requestFinish idempotent; once set it is never cleared on this instance.
     */
    public boolean finishCalled;
    /**
     * Makes finishOnCreate run at most once per instance.
     */
    public boolean finishOnCreateCalled;

    /**
     * Margins in raw pixels, before setScaledSafeMargins multiplies them by the view's scale.
     */
    public int rawSafeMarginLeft = 0;
    public int rawSafeMarginRight = 0;
    public int rawSafeMarginTop = 0;
    public int rawSafeMarginBottom = 0;

    /**
     * Substituted into the reinstall dialog text. onCreate replaces it from resources unless a
     * deprecated constructor set a non-default name.
     */
    public String appName = "this game";
    public AlarmManager alarmManager;
    public SharedPreferences preferencesTitan = null;
    public boolean firstStart = true;
    /**
     * Set at the start of onCreate. After reloadApp the new activity overwrites it, and onStop and
     * onDestroy compare against it so an old instance leaves the engine alone.
     */
    public static GameApp instance;
    public static PromonTitan promon;
    /**
     * Raw Vector filled by debuggerWarning and debuggerException; getDebuggerExceptions hands out
     * this same object.
     */
    public final Vector debuggerExceptions = new Vector();

    /**
     * -1 means not computed yet; setSystemUiVisibility fills it on first use and then reuses it.
     */
    public int systemUIVisibilityParameters = -1;
    public DisplayManager.DisplayListener displayListener = null;
    /**
     * Set by onStart when focus is lost, so handleResume waits for handleFocusGained instead of
     * running at once.
     */
    public boolean doResumeWhenFocus;
    /**
     * Updated in onWindowFocusChanged only after handleFocusGained has read it.
     */
    public boolean lostFocus;
    public static QuagoManager quago;
    public PurchaseManager purchaseManager;
    /**
     * Created lazily by addActivityEventListener; onRequestPermissionsResult skips the dispatch
     * while it is null.
     */
    public Vector mActivityEventListeners;
    public static final int SHOW_STORE_PAGE_REQUEST_CODE = 990001;
    /**
     * Guards against overlapping store requests: showStorePage claims it with compareAndSet, and
     * only the result listener or the launch failure path releases it.
     */
    public final AtomicBoolean storePageOpen = new AtomicBoolean(false);

    /**
     * Guarded by its own monitor; onActivityResult iterates over a copy, so a listener may remove
     * itself during the callback.
     */
    public final List activityResultListeners = new ArrayList();

    /**
     * -1 means no resource was given; onCreate then looks up the "app_name" string by name.
     */
    public final int appNameResourceId;
    /**
     * Component class for every notification broadcast Intent built in
     * createPendingAlarmForNotification.
     */
    public final Class timeAlarmClass;

    /**
     * Registered on the Application before super.onCreate and removed in onDestroy.
     */
    public final QuagoActivityLifecycleCallbacks lifecycleCallbacks = new QuagoActivityLifecycleCallbacks();
    /**
     * Registered on the Application, so it fires for every activity of the process and forwards
     * each resume and pause to the static QuagoManager hooks.
     */
    public static class QuagoActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { QuagoManager.onResume(); }
        @Override public void onActivityPaused(Activity activity) { QuagoManager.onPause(); }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /**
     * Uses TimeAlarm as the notification receiver and no resource ID, through the (Class, Class)
     * constructor that passes -1.
     */
    public GameApp() {
        this(TimeAlarm.class, null);
    }

    public GameApp(int appNameResourceId, Class<?> timeAlarmClass) {
        this(appNameResourceId, timeAlarmClass, null);
    }

    /**
     * The constructors that set the two final fields all end here; otherClass is not stored.
     */
    public GameApp(int appNameResourceId, Class<?> timeAlarmClass, Class<?> otherClass) {
        this.appNameResourceId = appNameResourceId;
        this.timeAlarmClass = timeAlarmClass;
    }

    /**
     * Passing -1 makes onCreate fall back to the "app_name" string resource.
     */
    public GameApp(Class<?> timeAlarmClass, Class<?> otherClass) {
        this(-1, timeAlarmClass, otherClass);
    }

    @Deprecated
    public GameApp(String appName, Class<?> timeAlarmClass) {
        this(appName, timeAlarmClass, null);
    }

    @Deprecated
    public GameApp(String appName, Class<?> timeAlarmClass, Class<?> otherClass) {
        this(-1, timeAlarmClass, otherClass);
        this.appName = appName;
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface ShowStorePageListener {
        void onCompletion(boolean success);
    }

    public interface ActivityEventListener {
        void onRequestPermissionsResult(int requestCode,
                               String[] permissions, int[] grantResults);
    }

    /**
     * Not synchronized as a whole; the Vector makes each single add thread-safe, and adding the
     * same listener twice makes it receive each callback twice.
     */
    public void addActivityEventListener(ActivityEventListener listener) {
        if (mActivityEventListeners == null) {
            mActivityEventListeners = new Vector();
        }

        mActivityEventListeners.add(listener);
    }

    /**
     * Warns and returns if no listener was ever added; a null listener is ignored.
     */
    public void removeActivityEventListener(ActivityEventListener listener) {
        if (mActivityEventListeners == null) {
            Log.w("GameApp", "Cannot remove activity event listener from empty list.");
            return;
        }
        if (listener != null)
            mActivityEventListeners.remove(listener);
    }

    /**
     * Duplicates are allowed and each copy is called once per result.
     */
    public void addActivityResultListener(OnActivityResultListener listener) {
        synchronized (activityResultListeners) {
            activityResultListeners.add(listener);
        }
    }

    public void removeActivityResultListener(OnActivityResultListener listener) {
        synchronized (activityResultListeners) {
            activityResultListeners.remove(listener);
        }
    }

    /**
     * Opens the store page for the package ID in store through the Play Store app, for a result.
     * At most one request is in flight: a second call while one is open completes with false right
     * away.
     */
    public void showStorePage(String store, String referrer, final ShowStorePageListener listener) {
        if (storePageOpen.compareAndSet(false, true)) {
            PackageManager pm = getPackageManager();
            Uri uri;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.android.vending");

            // First tries the short URI form. Only if an activity in the store package resolves it
            // are the overlay and callerId extras added.
            uri = Uri.parse("https://play.google.com/d?id=" + store + "&referrer=" + referrer);
            intent.setData(uri);

            if (intent.resolveActivity(pm) != null) {
                intent.putExtra("overlay", true);
                intent.putExtra("callerId", getPackageName());
            } else {
                // The fallback keeps the package restriction, so when the store app is absent
                // startActivityForResult throws and the catch below reports failure.
                uri = Uri.parse("https://play.google.com/store/apps/details?id=" + store + "&referrer=" + referrer);
                intent.setData(uri);
            }

            final GameApp owner = this;
            final OnActivityResultListener resultListener = new OnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Reacts only to its own request code; any resultCode counts as success, so
                    // the listener gets true even when the user backs out.
                    if (requestCode == SHOW_STORE_PAGE_REQUEST_CODE) {
                        owner.removeActivityResultListener(this);
                        owner.storePageOpen.set(false);

                        listener.onCompletion(true);
                    }
                }
            };
            // Registered before launch so the listener is already in the list when
            // onActivityResult dispatches the result.
            this.addActivityResultListener(resultListener);

            try {
                startActivityForResult(intent, SHOW_STORE_PAGE_REQUEST_CODE);

            } catch (ActivityNotFoundException e) {
                // Undoes the registration and releases the flag so a later call can try again.
                removeActivityResultListener(resultListener);
                storePageOpen.set(false);
                listener.onCompletion(false);
            }
        } else {
            // Another store request is still open.
            listener.onCompletion(false);
        }
    }

    /**
     * Does nothing in this class; testDeviceIntegrity reaches it through the current instance, so
     * a subclass override receives the nonce.
     */
    public void checkDeviceIntegrity(byte[] nonce) {

    }

    /**
     * No-op when no activity instance exists yet.
     */
    public static void testDeviceIntegrity(final byte[] nonce) {
        if (getInstance() != null) {
            getInstance().checkDeviceIntegrity(nonce);
        }
    }

    public static native void dialogDismissed(final int dialogId, final int buttonIndex);
    public static native void handleObservation(int observationCode);
    public static native void logDebuggerException(String stackTrace);
    public static native void handleDeeplinkURL(final String url);
    public static native void nOnMouseHoverEvent(final float x, final float y);
    public static native void nOnMouseEvent(final float x, final float y);
    public static native boolean backButtonPressed(); // returns false when the back press is not handled
    public static native void nOnKeyUpEvent(final int keyCode,final int utfCode);
    public static native void nOnKeyDownEvent(final int keyCode,final int utfCode);
    public static native void nOnTouchEvent(final int x, final int y, final int action, final int pointerId);
    public static native void nOnTrimMemory(final int level);
    public static native void nOnRestart();
    public static native void nOnStart();
    public static native void nOnResume();
    public static native void nOnPause();
    public static native void nOnStop();
    public static native void nOnDestroy();
    public static native void nOnWindowFocusChanged(final boolean hasFocus);
    public static native void nOnKeyRemap(final long id, final int[] extras1, final int[] extras2, final String btnDevName);
    public static native void setSafeMargins(int bottom, int top, int left, int right);
    public static native boolean isScreenResizeSupported();
    public static native int getAllowedScreenRotations();
    public static native void setPushNotificationValues(int errorCode, String deviceToken, String error);
    public static native void setDeviceVerificationResult(boolean integrityChecked, boolean deviceIsTrusted, String errorMessage);
    public static native void nOnSurfaceCreated(final Surface surface);
    public static native void nOnSurfaceChanged(final Surface surface, final int width, final int height);
    public static native void nOnSurfaceDestroyed(final Surface surface);
    public static native void nOnConfigurationChanged(Configuration newConfig);
    public static native void nOnDisplayChanged(int id);
    public static native void nOnDisplayAdded(int id);
    public static native void nOnDisplayRemoved(int id);
    public static native void nOnApplicationCreate();
    public static native void nOnAppStart();
    public static native void nOnAppStop();
    public static native void nOnCreate();
    public static native void nRunFromUiThread(final long ptr); // Runs a callback posted via runInUiThreadFromCpp
    public static native void nOnActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Receives storage paths, free cache bytes and display metrics collected in finishOnCreate;
     * the returned string is passed on to createPurchaseManager.
     */
    public static native String createGameMain(
            final AssetManager assetManager,
            final String baseDir,
            final String cacheDir,
            final String externalCacheDir,
            final long freeCacheSize,
            final int screenWidth,
            final int screenHeight,
            final int deviceDPI,
            final float ressolutionX,
            final float ressolutionY,
            final int phoneNumberType,
            final String externalFilesDir,
            final Activity gameApp
    );

    public static native void deinit();

    /**
     * Written by the emulator detector callback once detection completes; isEmulator joins the
     * detector thread before reading it.
     */
    public boolean emulator;
    public Thread emulatorDetectorThread;

    /**
     * Runs once: resolves storage paths and the three preference stores first, so they exist even
     * when the native libraries are missing. It then stops at the reinstall dialog or goes on to
     * start FMOD, create the engine, install the view and send nOnCreate.
     */
    public void finishOnCreate() {

        if (finishOnCreateCalled) {
            return;
        }

        finishOnCreateCalled = true;

        Context context = getApplicationContext();

        String baseDir = context.getApplicationInfo().dataDir;
        String cacheDir = context.getCacheDir().getAbsolutePath();
        // getExternalFilesDir returns null when external storage is unavailable; the engine then
        // gets an empty string.
        String externalFilesDir = Optional.ofNullable(context.getExternalFilesDir(null))
                .map(File::getAbsolutePath)
                .orElse("");
        // An unusable cache becomes the pair ("", 0): a null path or one reporting 0 free bytes
        // clears the path and passes freeCacheSize as found.
        String externalCacheDir = getBestCacheDir(this);
        long freeCacheSize = 0;
        if (externalCacheDir != null) {
            freeCacheSize = getAvailableFSBytes(externalCacheDir);
            if (freeCacheSize <= 0) {
                externalCacheDir = "";
            }
        } else {
            externalCacheDir = "";
        }

        // The old store's key is the Android ID, or the upper-cased package name when there is
        // none.
        String key = getGameDataKey(this);
        securePreferencesOld = new SecurePreferences(this, "storage", key, true);

        // Key for the encrypted "localPrefs" store: the Android ID, or else getGameDataKey plus
        // "titan", e.g. "COM.EXAMPLE.GAMEtitan" for package com.example.game.
        key = ApplicationUtilBase.getAndroidID();
        if (key == null || key.isEmpty()) {
            key = getGameDataKey(this) + "titan";
        }

        preferencesTitan = getSharedPreferences("localPrefs-plain", MODE_PRIVATE);
        // One-way migration of saved notifications from the encrypted store into the plain one. It
        // runs only while the plain value is empty, so an existing plain value is never
        // overwritten.
        if (preferencesTitan != null && preferencesTitan.getString("localNotifications", "").isEmpty()){

            securePreferencesTitan = new SecurePreferences(this, "localPrefs", key, true);
            final String notifications = securePreferencesTitan.getString("localNotifications");
            if (!notifications.isEmpty())
            {
                preferencesTitan.edit().putString("localNotifications", notifications).apply();
                // Removing the encrypted copy keeps the migration from importing the same list
                // again on a later start.
                securePreferencesTitan.removeValue("localNotifications");
            }
        }

        // Created before the native check, so getKeyValue and storeKeyValue have both stores even
        // on the reinstall-dialog path.
        createSecurePreferencesNew();

        // Startup stops at the dialog: the rest needs the native libraries, and its buttons finish
        // the activity.
        if (!TitanApplication.nativeLibrariesLoaded) {
            showReinstallDialog(context);
            return;
        }

        { // bring up FMOD
            // FMOD starts before createGameMain and is closed in onDestroy, only by the current
            // instance.
            FMOD.init(this);
        }

        // Called for its side effect of creating the singleton before the engine starts;
        // beforeLogicCallback later updates it every frame.
        NativeHTTPClientManager.getInstance();

        HelpshiftTitan.getNotificationCount();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // densityDpi is the bucketed density, while xdpi and ydpi below are the measured physical
        // densities passed separately.
        final int deviceDpi = metrics.densityDpi;

        final Point physicalSize = new Point();
        // Width and height in pixels of the default display, read once at creation; later changes
        // reach the engine through nOnConfigurationChanged and the display listener.
        display.getSize(physicalSize);

        int displayWidth = physicalSize.x;
        int displayHeight = physicalSize.y;

        final String gameMain = createGameMain(
                context.getAssets(),
                baseDir,
                cacheDir,
                externalCacheDir,
                freeCacheSize,
                displayWidth,
                displayHeight,
                deviceDpi,
                metrics.xdpi,
                metrics.ydpi,
                2,
                externalFilesDir,
                this
        );

        // Overridable factory; the engine's returned string is the only input it gets here.
        purchaseManager = createPurchaseManager(gameMain);

        // Focusable in touch mode so key events reach the view while the game is touched.
        m_view = new GL2JNISurfaceView(context);
        m_view.setFocusable(true);
        m_view.setFocusableInTouchMode(true);

        setContentView(m_view);
        // Must follow setContentView, because setSystemUiVisibility returns early while m_view is
        // null.
        setSystemUiVisibility();
        mGoogleServiceClient = new GoogleServiceClient(this);
        // Needs the view installed first: on P and later it attaches an insets listener to
        // getView().
        applySafeMargins();

        if (GameApp.isNativeLibraryLoaded()) {
            nOnCreate();

            final Intent intent = getIntent();
            // A launch from a tapped notification is reported only after nOnCreate, so the engine
            // exists to receive it.
            if (intentContainsNotificationLaunchExtras(intent)) {
                handleNotificationIntent(intent);
            }
        }
    }

    /**
     * Fallback UI when the native libraries did not load: a bare surface view plus a dialog that
     * cannot be cancelled. Both buttons finish the activity; the negative one first opens this
     * app's system details page.
     */
    public final void showReinstallDialog(Context context) {
        m_view = new GL2JNISurfaceView(context);
        setContentView(m_view);
        // Posted to the view so the dialog is built only after the view is attached to the window.
        m_view.post(new Runnable() {
            @Override
            public void run() {
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the negative button opens the settings page; the positive one just
                        // finishes.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // Open the app details page so the user can uninstall
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", GameApp.getInstance().getPackageName(), null));
                            GameApp.this.startActivity(intent);
                        }
                        GameApp.this.finish();
                    }
                };
                // "{GAME}" in the localized text is replaced with appName, e.g. "{GAME} must be
                // reinstalled" becomes "Foo must be reinstalled" (illustrative text).
                String message = GameApp.this.getResources()
                        .getString(R.string.UnsatisfiedLinkErrorReinstallPromptGooglePlayStore)
                        .replace("{GAME}", GameApp.this.appName);
                AlertDialog.Builder builder = new AlertDialog.Builder(GameApp.this);
                builder.setMessage(message);
                builder.setPositiveButton("OK", clickListener);
                builder.setNegativeButton("Uninstall", clickListener);
                // Not cancellable, so back or an outside touch cannot leave the activity without
                // finishing it.
                builder.setCancelable(false);
                builder.create().show();
            }
        });
    }

    public GL2JNISurfaceView getView() {
        return m_view;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Overridable factory; onActivityResult forwards request 10000004 to it as a
     * PurchaseManagerGoogle.
     */
    public PurchaseManager createPurchaseManager(String gameMain)
    {
        return new PurchaseManagerGoogle(this, gameMain);
    }

    public int requestedOrientation;

    @Override
    public void onCreate(Bundle bundle) {
        // Registered before super.onCreate so the Quago hooks are in place for this activity's own
        // later resume and pause.
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

        super.onCreate(bundle);

        // Set before any helper runs, since everything from here on, finishOnCreate included, may
        // reach the activity through getInstance.
        instance = this;
        mainHandler = new Handler(this.getMainLooper());
        quago = new QuagoManager(this);

        promon = new PromonTitan(this);
        promon.addObserver(this);

        ApplicationUtil.requestAdvertiserInfoOnNewThread();

        // Empty when the resource is missing, as getStringResourceByName returns "".
        this.mGooglePlayClientID = this.getStringResourceByName("googleplay_clientid");
        // A resource ID wins. Otherwise the "app_name" resource is used only while appName is
        // null, empty or the default. If that lookup is empty too, the default comes back.
        if (appNameResourceId != -1)
        {
            this.appName = this.getResources().getString(appNameResourceId);
        }
        else if (this.appName == null || this.appName.isEmpty() || this.appName.equals("this game")) {
            this.appName = this.getStringResourceByName("app_name");
            if (this.appName.isEmpty()) {
                this.appName = "this game";
            }
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // A "NativeDialog" fragment that the framework brought back with a recreated activity
            // is dismissed through NativeDialogManager before anything else runs.
            Fragment dialogFragment = fragmentManager.findFragmentByTag("NativeDialog");
            if (dialogFragment != null && dialogFragment instanceof NativeDialogManager) {
                ((NativeDialogManager)dialogFragment).startupDismiss();
            }
        }

        this.bundle = bundle;
        // Below Android Q the lock is only created here; handleResume acquires it and onStop
        // releases it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            WifiManager wfm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if ( wfm != null ){
                wifiLock = wfm.createWifiLock(WifiManager.WIFI_MODE_FULL, getPackageName());
                try {
                    // Reconnect failures are swallowed so they cannot abort startup.
                    wfm.reconnect();
                } catch (Exception e){

                }
            }
        }

        // Used by the notification helpers through GameApp.instance.alarmManager.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Window currentWindow = getWindow();
        currentWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 28) {
            // Extend window to camera cutouts
            WindowManager.LayoutParams layoutParams = currentWindow.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Translucent navigation lets the content draw under the navigation bar, which the safe
        // margins then account for.
        currentWindow.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Get requested orientation
        requestedOrientation = getRequestedOrientation();
        // Only when the release string is exactly "6.0" and the requested orientation is 7
        // (SCREEN_ORIENTATION_SENSOR_PORTRAIT): it briefly requests 6 (SENSOR_LANDSCAPE) and then
        // restores 7.
        if (Build.VERSION.RELEASE.equals("6.0") && (requestedOrientation == 7)) {
            setRequestedOrientation(6);
            setRequestedOrientation(requestedOrientation);
        }

        // Starts the detector thread before the rest of startup, so detection runs alongside it;
        // isEmulator blocks until it ends.
        checkEmulator();
        finishOnCreate();

        // Deep links go to a native method, so they are skipped on the reinstall path.
        if (!GameApp.isNativeLibraryLoaded()) {
            return;
        }

        String deepLinkUrl = getDeepLinkURL(getIntent());
        handleDeepLink(deepLinkUrl);
    }

    /**
     * Collects screen-edge insets and sends them to the engine. From Android P on it only installs
     * an insets listener. Before P it uses a reflective notch query or a vendor feature flag; with
     * neither it returns without telling the engine anything.
     */
    public final void applySafeMargins() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            applyAndroidPSafeMargins();
            return;
        }

        int rawSafeMarginTopOrLeft = 0;
        int rawSafeMarginBottomOrRight = 0;

        // The second element of the reflected size array is used as the margin on both opposite
        // edges.
        if (hasHuaweiNotchInScreen(getApplicationContext())) {
            int[] ret=getHuaweiNotchSize(getApplicationContext());
            rawSafeMarginTopOrLeft = ret[1];
            rawSafeMarginBottomOrRight = ret[1];

            // Portrait puts the margin on top and bottom, landscape on left and right. With 100 px
            // in portrait: top 100, bottom 100, left 0, right 0.
            if (isPortrait()) {
                rawSafeMarginTop = rawSafeMarginTopOrLeft;
                rawSafeMarginBottom = rawSafeMarginTopOrLeft;
                rawSafeMarginLeft = 0;
                rawSafeMarginRight = 0;
            } else {
                rawSafeMarginLeft = rawSafeMarginTopOrLeft;
                rawSafeMarginRight = rawSafeMarginTopOrLeft;
                rawSafeMarginTop = 0;
                rawSafeMarginBottom = 0;
            }
        } else {
            PackageManager pm = getApplicationContext().getPackageManager();
            // With this vendor feature flag a fixed 100 px margin is used on both edges of the
            // long axis.
            if (pm.hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
                rawSafeMarginTopOrLeft = 100;
                rawSafeMarginBottomOrRight = 100;
            } else {
                // No known notch: no margins are sent and the raw fields stay as they were.
                return;
            }

            if (isPortrait()) {
                rawSafeMarginTop = rawSafeMarginTopOrLeft;
                rawSafeMarginBottom = rawSafeMarginTopOrLeft;
                rawSafeMarginLeft = 0;
                rawSafeMarginRight = 0;
            } else {
                rawSafeMarginLeft = rawSafeMarginTopOrLeft;
                rawSafeMarginRight = rawSafeMarginTopOrLeft;
                rawSafeMarginTop = 0;
                rawSafeMarginBottom = 0;
            }
        }

        // Only reached when one of the two notch checks matched.
        setScaledSafeMargins();
    }

    /**
     * Installs a listener that runs on every insets dispatch, for example after rotation, and
     * resends the margins each time.
     */
    public final void applyAndroidPSafeMargins() {
        getView().setOnApplyWindowInsetsListener((view, windowInsets) -> {
            final DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            // Posted to the view so the fields are written and sent on the UI thread after the
            // listener returns.
            runOnView(() -> {
                // On API 30 and later it uses the union of status-bar and cutout insets. On 28 and
                // 29 only cutout safe insets count; with no cutout the old values are sent again
                // unchanged.
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout());
                    rawSafeMarginBottom = insets.bottom;
                    rawSafeMarginTop = insets.top;
                    rawSafeMarginLeft = insets.left;
                    rawSafeMarginRight = insets.right;
                }
                else if (displayCutout != null) {
                    rawSafeMarginBottom = displayCutout.getSafeInsetBottom();
                    rawSafeMarginTop = displayCutout.getSafeInsetTop();
                    rawSafeMarginLeft = displayCutout.getSafeInsetLeft();
                    rawSafeMarginRight = displayCutout.getSafeInsetRight();
                }
                setScaledSafeMargins();
            });
            // Returned unconsumed, so the rest of the view tree still sees the same insets.
            return windowInsets;
        });
    }

    /**
     * Converts raw pixel margins into view-scaled pixels and sends them in the native order
     * bottom, top, left, right.
     */
    public void setScaledSafeMargins() {
        float scaleX = getView().getScaleX();
        float scaleY = getView().getScaleY();

        // Truncating casts: a raw top of 101 with scaleY 0.5 gives 50.
        setSafeMargins((int) (rawSafeMarginBottom * scaleY),
                (int) (rawSafeMarginTop * scaleY),
                (int) (rawSafeMarginLeft * scaleX),
                (int) (rawSafeMarginRight * scaleX));
    }

    /**
     * Resizes the surface buffer and then resends margins, since the view scale may have changed
     * with it.
     */
    public void setFixedSize(int width, int height) {
        m_view.setFixedSize(width, height);
        setScaledSafeMargins();
    }

    /**
     * Overridable switch: true selects the sticky immersive flag set, false only the
     * layout-fullscreen flag.
     */
    public boolean useImmersiveMode() {
        return true;
    }

    /**
     * True for rotation 0 or 180, which are the display's natural orientation and its upside-down
     * form.
     */
    public boolean isPortrait() {
        final WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        final int rotation = windowManager.getDefaultDisplay().getOrientation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    /**
     * Computes the flag set once and reapplies it on every call; callers use it on focus gain and
     * after volume or back keys.
     */
    public void setSystemUiVisibility()
    {
        if (m_view == null) {
            return;
        }

        if (this.systemUIVisibilityParameters == -1) {
            if (this.useImmersiveMode()) {
                this.systemUIVisibilityParameters = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                this.systemUIVisibilityParameters = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
        }
        m_view.setSystemUiVisibility(this.systemUIVisibilityParameters);
    }

    /**
     * new Handler() binds to the calling thread's looper, so it must be called from a looper
     * thread; onKeyUp calls it on the main thread.
     */
    public void setSystemUiVisibilityDelayed(long delayTimeMS)
    {
        final GameApp owner = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.setSystemUiVisibility();
            }
        }, delayTimeMS);
    }

    @Override
    public void onBackPressed() {
        if (TitanWebView.isInCustomView()) {
            TitanWebView.hideCustomView();
        }
        else {
            if (m_view != null && !backButtonPressed()) {
                finish();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stored first so getIntent, which reloadApp uses, always returns the newest intent even
        // if the rest is skipped.
        setIntent(intent);

        // Without a view the engine never started, so there is nothing to deliver to.
        if (m_view == null || intent == null) {
            return;
        }

        String deepLinkUrl = getDeepLinkURL(intent);
        handleDeepLink(deepLinkUrl);
        if (intentContainsNotificationLaunchExtras(intent)) {
            handleNotificationIntent(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key-down reaches the engine before the default handling, which still runs.
        nOnKeyDownEvent(keyCode, event.getUnicodeChar());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
                keyCode == KeyEvent.KEYCODE_BACK
                ) {
            // Extend the 'immersive mode' time-out when using the volume buttons, as
            // they will make the system bars appear while manipulating the volume.
            setSystemUiVisibility();
            setSystemUiVisibilityDelayed(5000);
        } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Escape asks the engine to handle back but ignores the answer, so unlike the back key
            // it never finishes the activity.
            backButtonPressed();
        }

        // Every key-up is forwarded, volume and back included, after the immersive-mode handling
        // above.
        nOnKeyUpEvent(keyCode, event.getUnicodeChar());

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reinstall path: no engine or purchase manager to pause.
        if (!GameApp.isNativeLibraryLoaded()) {
            return;
        }

        isFinishing();

        // Stays true until the end of onStop.
        paused = true;

        if (null != purchaseManager) {
            purchaseManager.onPause();
        }

        // The engine is paused after the purchase manager.
        nOnPause();
    }

    @Override
    public void onStop() {
        // Native stop runs before the Java-side cleanup and before super.onStop. An instance that a
        // reload replaced stops after the new one resumed, so it no longer tells the engine.
        if (GameApp.isNativeLibraryLoaded() && instance == this) {
            nOnStop();
        }

        stopped = true;
        if (null != mGoogleServiceClient) {
            mGoogleServiceClient.onStop();
        }

        // Releases the lock acquired in handleResume; isHeld avoids releasing one that was never
        // acquired.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        // Saves future alarms. First drops expired entries, then re-arms each remaining alarm with
        // RTC_WAKEUP. Each is written as a JSON object using the same keys as the intent extras,
        // so cancelNotification and cancelAllNotifications can rebuild matching PendingIntents
        // from the JSON later.
        if (preferencesTitan != null) {
            final long now = System.currentTimeMillis();
            removeOutOfDateNotifications(now);
            final AlarmManager mgr = GameApp.instance.alarmManager;
            boolean dataSet = false;
            JSONArray array = new JSONArray();
            synchronized (pendingAlarms) {
                // A count above 490 only raises a warning event; every alarm is still processed.
                if (pendingAlarms.size() > 490) {
                    SentryTitan.addWarningEvent(String.format(Locale.US,"Game has created ridiculous amount of notifications count=%d", pendingAlarms.size()));
                }
                int n = 0;
                for (n=0 ; n<pendingAlarms.size() ; ++n) {
                    final long timeTrigger = pendingAlarmTimes.get(n);
                    if (now < timeTrigger) {
                        final PendingAlarm alarm = pendingAlarms.get(n);
                        try {
                            // Re-arms alarms that handleResume cancelled while the game was in the
                            // foreground.
                            mgr.set(AlarmManager.RTC_WAKEUP, timeTrigger, alarm.pendingIntent);
                        } catch (IllegalStateException e) {
                            // A failed re-arm is reported with the plain preference file attached,
                            // and the entry is still written to JSON below.
                            SentryTitan.addEvent(null, SentryTitan.Level.ERROR, e, new SentryTitan.EventAttachment[]{new SentryTitan.EventFileAttachment(this.getFilesDir().getParent() + "/shared_prefs/localPrefs-plain.xml")}, null);
                        }
                        final JSONObject data = new JSONObject();
                        try {
                            data.putOpt("title", alarm.title);
                            data.putOpt("sound", alarm.sound);
                            data.put("msg", alarm.message);
                            data.put("userId", alarm.userId);
                            data.put("id", alarm.notifId);
                            data.put("imageURL", alarm.imageURL);
                            data.put("channelId", alarm.channelId);
                            data.put("channelName", alarm.channelName);
                            data.put("channelDesc", alarm.channelDescription);
                            data.put("iconResourceName", alarm.iconResourceName);
                            data.put("color", alarm.color);
                            data.put("source", alarm.source.code);
                            array.put(data);
                            dataSet = true;
                        } catch (Exception e) {
                            SentryTitan.addException(e);
                            Log.e("GameApp", "onStop()", e);
                            debuggerException(e);
                        }
                    }
                }
            }
            SharedPreferences.Editor edit;
            // No saved entries removes the key, which also lets finishOnCreate's migration check
            // the encrypted store again on the next start.
            if (dataSet) {
                String json = array.toString();
                edit = preferencesTitan.edit().putString("localNotifications", json);
            } else {
                edit = preferencesTitan.edit().remove("localNotifications");
            }
            edit.apply();
        }
        paused = false;
        super.onStop();
    }

    /**
     * Returns early on an empty list so the clock is read only when there is work.
     */
    public void removeOutOfDateNotifications() {
        if (pendingAlarms.isEmpty()) {
            return;
        }
        final long now = System.currentTimeMillis();
        removeOutOfDateNotifications(now);
    }

    /**
     * Removes every entry whose trigger time is at or before now, from both vectors.
     */
    public void removeOutOfDateNotifications(long now) {
        synchronized (pendingAlarms) {
            int n = 0;
            // Iterates from the end so removing index n leaves the unvisited lower indices
            // unchanged; with three entries where 0 and 2 are expired, 2 goes first, then 0.
            for (n = pendingAlarms.size() - 1 ; n >= 0 ; --n) {
                final long timeTrigger = pendingAlarmTimes.get(n);
                if (now >= timeTrigger) {
                    pendingAlarms.remove(n);
                    pendingAlarmTimes.remove(n);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Listener was registered in onStart; its callbacks would call into the engine.
        if (displayListener != null) {
            ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        }

        // After a reload the new instance runs the engine, so only the current instance tears it down.
        if (GameApp.isNativeLibraryLoaded() && instance == this) {
            // The engine is destroyed before FMOD is closed below.
            nOnDestroy();

            // drop queued posts before closing FMOD
            mainHandler.removeCallbacksAndMessages(null);

            // removeCallbacksAndMessages above only drops messages that target mainHandler,
            // including nRunFromUiThread posts, so none runs after this point.
            FMOD.close();
        }

        if (null != purchaseManager) {
            this.purchaseManager.onDestroy();
        }

        GoogleUtils.onDestroy(this);

    }

    @Override
    public void onRestart() {
        // Native restart goes before super.onRestart, whereas onStart calls super first.
        if (GameApp.isNativeLibraryLoaded()) {
            nOnRestart();
        }
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called by class and method name through ReflectionUtils before the native check, so it
        // also runs on the reinstall path.
        ReflectionUtils.callStaticMethod("com.sellerex.titan.AppUpdater", "checkUpdate", GameApp.class, this);
        if (!GameApp.isNativeLibraryLoaded()) {
            return;
        }
        
        // Cleared before the resume logic so queued push-value updates are accepted again.
        stopped = false;

        // If the window has lost focus, resume only once focus is regained.
        if (this.lostFocus) {
            // Focus is lost (for example a system dialog is showing), so handleFocusGained does
            // the resume when focus comes back.
            this.doResumeWhenFocus = true;

        } else {
            // Perform straight-away
            this.doResumeWhenFocus = false;
            this.lostFocus = false;
            this.handleResume(false);
        }

        // Registered once per instance on the main looper and removed in onDestroy; it forwards
        // display IDs to the engine.
        if (displayListener == null) {
            displayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int i) {
                    nOnDisplayAdded(i);
                }

                @Override
                public void onDisplayChanged(int i) {
                    nOnDisplayChanged(i);
                }

                @Override
                public void onDisplayRemoved(int i) {
                    nOnDisplayRemoved(i);
                }
            };

            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

            dm.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
        }

        nOnStart();
    }

    public void handleFocusGained() {
        // Resumes only when onStart deferred it; clearing doResumeWhenFocus first makes a second
        // focus event a no-op.
        if (this.lostFocus && this.doResumeWhenFocus) {
            this.doResumeWhenFocus = false;

            final GameApp owner = this;
            // onWindowFocusChanged runs on the UI thread, so runOnUiThread runs this at once,
            // before lostFocus is updated.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.handleResume(false);
                }
            });
        }
    }

    /**
     * Shared resume path for onStart and handleFocusGained. With skipOtherSetup true only the
     * Wi-Fi, keyboard, purchase, Helpshift and engine-start steps run; the Google client and
     * notification cleanup are skipped.
     */
    public void handleResume(boolean skipOtherSetup) {
        // Reconnects and acquires the lock created in onCreate; failures from either are ignored.
        WifiManager wfm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wfm != null) {
            try {
                wfm.reconnect();
                if (wifiLock != null && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            }
            catch (Exception e) { /* ignore */ }
        }

        // Hides the keyboard unless the handler reports it as visible.
        if (!(VirtualKeyboardHandler.visible)) {
            VirtualKeyboardHandler.hideKeyboard();
        }

        if (!skipOtherSetup) {
            mGoogleServiceClient.onStart();

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                try {
                    // Notifications still shown and never tapped are reported as received-only,
                    // then the map is emptied and all of this app's status-bar notifications are
                    // removed.
                    for (NotificationData value : displayedNotificationsForCancelTracking.values()) {
                        trackNotificationReceivedOnly(value);
                    }
                    displayedNotificationsForCancelTracking.clear();
                    manager.cancelAll();
                } catch (Exception e) {
                    /* ignore */
                }
            }

            AlarmManager mgr = GameApp.instance.alarmManager;
            synchronized (pendingAlarms) {
                // Cancels each pending alarm while the game runs but keeps it in the vectors, so
                // onStop re-arms it on the way out.
                for (int n = 0 ; n < pendingAlarms.size() ; ++n) {
                    PendingAlarm alarm = pendingAlarms.get(n);
                    mgr.cancel(alarm.pendingIntent);
                    trackNotificationCanceled(alarm);
                }
            }
        }

        // The purchase manager is told after the Google client start and the notification cleanup.
        if (null != purchaseManager) {
            this.purchaseManager.onResume();
        }

        HelpshiftTitan.onResume();

        // Starts the engine only if the view was created, that is only when startup got past the
        // reinstall check.
        if (this.m_view != null) {
            nOnStart();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Forwards the trim level to the engine.
        if (GameApp.isNativeLibraryLoaded()) {
            nOnTrimMemory(level);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Must run before lostFocus is updated below, because it tests the old value to decide
            // whether a deferred resume is pending.
            handleFocusGained();

            setSystemUiVisibility();
        }

        // Recorded for onStart's decision whether to resume now or on the next focus gain.
        this.lostFocus = !hasFocus;

        if (GameApp.isNativeLibraryLoaded()) {
            nOnWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // The view gets the new multi-window state after the framework has handled it.
        m_view.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        m_view.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!GameApp.isNativeLibraryLoaded()) {
            return;
        }

        InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides any soft keyboard on every resume, before the engine resumes.
        methodManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

        nOnResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The engine sees the new configuration before super.onConfigurationChanged.
        if (GameApp.isNativeLibraryLoaded()) {
            nOnConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs on the main looper and measures keyboard height from the view's height. tryLock means a
     * pass that cannot take the lock at once skips the measurement and keeps the old value.
     */
    public final Runnable keyboardHeightRunnable = new Runnable() {
        @Override
        public void run() {
            if (lock.tryLock()) {
                updateKeyboardSize = VirtualKeyboardHandler.getKeyboardSize(m_view.getHeight());
                lock.unlock();
            }
        }
    };

    /**
     * Called once per logic update. While the keyboard is visible it posts a measurement on every
     * fourth call and reports a new height through keyboardSizeChanged when it changes. When
     * hidden it reports 0 once, if a height was measured before, and resets the state.
     */
    public final void updateKeyboardHeight() {
        if (VirtualKeyboardHandler.visible) {
            // The counter cycles 0, 1, 2, 3, 0, so the measurement is posted on calls 1, 5, 9 and
            // so on.
            if (keyboardUpdateCounter == 0) {
                new Handler(getMainLooper()).post(keyboardHeightRunnable);
            }

            if (++keyboardUpdateCounter == 4) {
                keyboardUpdateCounter = 0;
            }

            // prevKeyboardSize starts as NaN, and NaN != x is always true, so the first
            // measurement is always reported. A change shows up at the earliest on the call after
            // the posted measurement runs.
            if (updateKeyboardSize != prevKeyboardSize) {
                prevKeyboardSize = updateKeyboardSize;
                VirtualKeyboardHandler.keyboardSizeChanged(updateKeyboardSize, 0);
            }
            return;
        }
        else if (updateKeyboardSize != 0) {
            // Reports the close only when a nonzero height was measured earlier.
            VirtualKeyboardHandler.keyboardSizeChanged(0, 0);
        }
        prevKeyboardSize = 0;
        updateKeyboardSize = 0;
        keyboardUpdateCounter = 0;
    }
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Returns the oldest store, not the one getKeyValue reads first.
     */
    public SecurePreferences getSecurePreferences()
    {
        return securePreferencesOld;
    }

    /**
     * Encrypted "storage" store keyed by getGameDataKey; storeKeyValue still writes every change
     * here.
     */
    public SecurePreferences securePreferencesOld;
    /**
     * Encrypted "localPrefs" store, opened only when notification migration runs in
     * finishOnCreate, so it may stay null.
     */
    public SecurePreferences securePreferencesTitan;
    /**
     * Encrypted "storage_new" store keyed by a string derived from the package name in
     * createSecurePreferencesNew; getKeyValue reads it first.
     */
    public SecurePreferences securePreferencesNew;

    public static GameApp getInstance() {
        return instance;
    }

    /**
     * Returns null while no activity instance exists.
     */
    public static String getAPKPath() {
        String returnValue = null;

        final GameApp gameApp = getInstance();
        if (gameApp != null) {
            returnValue = gameApp.getApplicationInfo().sourceDir;
        }

        return returnValue;
    }

    /**
     * Turns a notification-tap intent into a "tap" NotificationData and reports it as received. It
     * first drops the ID from cancel tracking, so handleResume will not report the same
     * notification again as received-only.
     */
    public final void handleNotificationIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) return;
        Bundle extras = intent.getExtras();

        String title = extras.getString("title");
        String message = extras.getString("msg");
        String chronosID = extras.getString("chronosPushNotificationId");
        String notificationUniqueID = extras.getString("notificationUniqueId");
        String notifUserId = extras.getString("userId");
        extras.getInt("id", -1);
        // Without a "source" extra the source is inferred: a non-empty Chronos ID means CHRONOS,
        // anything else SERVER.
        int source = extras.getInt("source", NotificationSource.NOT_SET.code);
        if (source == NotificationSource.NOT_SET.code) {
            source = ((chronosID != null && !chronosID.isEmpty()) ? NotificationSource.CHRONOS : NotificationSource.SERVER).code;
        }

        NotificationData data = new NotificationData();
        data.title = title != null ? title : "";
        data.actionId = "tap";
        data.message = message != null ? message : "";
        data.chronosEventId = (chronosID != null && !chronosID.isEmpty()) ? chronosID : "";
        // ID priority: the unique ID extra, then for LOCAL sources the "userId" extra
        // (createPendingAlarmForNotification stores the local ID there), otherwise a fresh random
        // UUID.
        if (notificationUniqueID != null && !notificationUniqueID.isEmpty()) {
            data.notificationId = notificationUniqueID;
        } else if (source == NotificationSource.LOCAL.code && notifUserId != null && !notifUserId.isEmpty()) {
            data.notificationId = notifUserId;
        } else {
            data.notificationId = UUID.randomUUID().toString();
        }

        data.source = source;
        data.channelId = extras.getString("channelId", "");
        data.chronosEventId = chronosID != null ? chronosID : "";
        // Uses the final ID, so a random UUID removes nothing from the map.
        removeDisplayedNotificationFromCancelTracking(data.notificationId);
        trackNotificationReceived(data);
    }

    /**
     * Returns a deep link, or null. The intent's data URI is used without further checks, while a
     * "deeplink" extra must pass TimeAlarm.isAllowedPushDeeplink.
     */
    public final String getDeepLinkURL(Intent intent) {
        if (intent == null) {
            return null;
        }

        // Ignore intents relaunched from the recent tasks history
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return null;
        }
        if (intent.getData() != null) {
            return intent.getData().toString();
        }
        // Reached only without a data URI; an empty or rejected extra gives null.
        final String deepLink = intent.getStringExtra("deeplink");
        if (deepLink != null && !deepLink.isEmpty() && TimeAlarm.isAllowedPushDeeplink(this, Uri.parse(deepLink))) {
            return deepLink;
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (null != this.mGoogleServiceClient) {
            this.mGoogleServiceClient.onActivityResult(requestCode, resultCode, data);
        }

        if (null != purchaseManager) {
            // Request code 10000004 goes to the purchase manager through a cast to
            // PurchaseManagerGoogle, matching what createPurchaseManager returns by default.
            if (requestCode == 10000004) {
                ((PurchaseManagerGoogle) purchaseManager).onActivityResult(requestCode, resultCode, data);
            }
        }

        // Copied under the lock and called outside it, so the store-page listener can remove
        // itself while being called.
        List listeners;
        synchronized (activityResultListeners) {
            listeners = new ArrayList(activityResultListeners);
        }
        for (OnActivityResultListener listener : (List<OnActivityResultListener>) listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }

        // The engine sees every result, including those already handled above.
        if (GameApp.isNativeLibraryLoaded()) {
            nOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mActivityEventListeners != null) {

            // Iterates over a copy, as onActivityResult does, so a listener may remove itself.
            for (ActivityEventListener listener : new ArrayList<ActivityEventListener>(mActivityEventListeners)) {
                listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * True only when BuildConfig has an EnabledFeatures field whose list holds the name. A missing
     * field makes getField throw, which is logged and gives false.
     */
    public static boolean isFeatureEnabled ( final String feature )
    {
        try {
            BuildConfig.class.getField("EnabledFeatures");
            return ((ArrayList) ReflectionUtils.getStaticFieldValue("com.sellerex.titan.BuildConfig", "EnabledFeatures")).contains(feature);
        } catch ( Exception exception )
        {
            Log.w("GameApp","BuildConfig does not have field EnabledFeatures, for checking if '"+feature+"' is enabled.");
        }
        return false;
    }

    /**
     * Class name is the "sc_manifest_package_name" string plus ".BuildConfig", or the runtime
     * package name when that resource is missing.
     */
    public final String getBuildConfigClassName() {
        final String SC_MANIFEST_PACKAGE_NAME = "sc_manifest_package_name";
        String packageName = getStringResourceByName(SC_MANIFEST_PACKAGE_NAME);
        if (packageName.isEmpty()) {
            Log.e("GameApp", SC_MANIFEST_PACKAGE_NAME + " not found from project resources. Please add it for getBuildConfigFromGame() to work. ");
            return getPackageName() + ".BuildConfig";
        }
        return packageName + ".BuildConfig";
    }

    /**
     * Reads a public static field of the game's BuildConfig by name; any failure (class, field or
     * access) is logged and returns null.
     */
    public Object getBuildConfigFromGame(String key) {
        try {
            final String buildConfigClassName = getBuildConfigClassName();
            Class classBuildConfig = Class.forName(buildConfigClassName);
            Field field = classBuildConfig.getField(key);
            // The Class object is passed as receiver, which Field.get ignores for a static field.
            return field.get(classBuildConfig);
        } catch (Exception exception){
            Log.e("GameApp", "Cannot find value for project BuildConfig key: " + key);
            return null;
        }
    }

    public String getGooglePlayClientID() {
        return this.mGooglePlayClientID;
    }

    /**
     * Looks a string resource up by name in this package; a missing name logs and returns "",
     * which callers treat as not set.
     */
    public String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        if (resId == 0) {
            Log.e("GameApp", "GameApp.getStringResourceByName unable to find String with id:");
            Log.e("GameApp", aString);
            return "";
        }

        return getString(resId);
    }

    public int getIntegerResourceByName(String aString) {
        String packageName = getPackageName();
        Resources res = getResources();
        int resID = res.getIdentifier(aString, "integer", packageName);
        // A missing resource returns 0, the same as a resource whose value is 0.
        if (resID == 0) {
            return 0;
        }

        return res.getInteger(resID);
    }

    public String getKLSSO() {
        return "";
    }

    public void tencentLoginDone() {

    }

    /**
     * Null, as getDeepLinkURL returns when there is no link, is ignored.
     */
    public void handleDeepLink(final String deepLink) {
        if (deepLink == null) return;
        GameApp.handleDeeplinkURL(deepLink);
    }

    /**
     * Writes to both the new and the old store, and requests one backup if either changed. Nothing
     * happens before finishOnCreate has created the old store.
     */
    public void storeKeyValue(String key, String value) {
        synchronized (this) {
            if (securePreferencesOld != null) {
                boolean change = this.storeKeyValue(key, value, securePreferencesNew);
                // The non-short-circuit | makes the old store get written even when the new one
                // already changed.
                if (this.storeKeyValue(key, value, securePreferencesOld) | change) {
                    this.requestBackup();
                }
            }
        }
    }

    /**
     * Puts the value if it differs from the stored one; an empty value removes the key instead.
     * Returns whether anything changed: stored "a" with value "" removes the key and returns true.
     */
    public final boolean storeKeyValue(String key, String value, SecurePreferences preferences) {
        synchronized (this) {
            boolean change = false;
            String current = preferences.getString(key);
            if (!current.equals(value)) {
                // Empty means absent in these stores, so an empty string is never stored.
                if (value.isEmpty()) {
                    preferences.removeValue(key);
                } else {
                    preferences.put(key, value);
                }
                change = true;
            }
            return change;
        }
    }

    /**
     * Read-through migration: the new store is read first. On an empty result the old store is
     * read, and a non-empty old value is copied into the new store with a backup request. Returns
     * "" when neither has the key.
     */
    public String getKeyValue(String key) {
        synchronized (this) {
            String value = securePreferencesNew.getString(key);
            if (value.isEmpty()) {
                value = securePreferencesOld.getString(key);
                if (!value.isEmpty()) {
                    securePreferencesNew.put(key, value);
                    this.requestBackup();
                }
            }
            return value;
        }
    }

    /**
     * Schedules one local notification and returns its numeric ID. Returns 0 when the fire time is
     * not in the future; that notification is then set to fire after one second and never enters
     * the pending vectors, so onStop does not save it.
     */
    public static int createNotification(
            final String userId,
            final String messageString,
            final int notificationDelayInSeconds,
            final long notificationTimestampInSeconds,
            final int notificationColor,
            final String titleString,
            final String imageURL,
            final String channelId,
            final String channelName,
            final String channelDescription,
            final String notificationSound,
            final String notificationIconResourceName) {
        // An empty or null caller ID is replaced by a random UUID; it travels as "userId" and
        // becomes the tracking ID.
        final String notificationId = ensureLocalNotificationId(userId);

        // Allow the notification timestamp, if given, to override the delay provided.
        long notificationTimeInMillis = 0;
        // A positive timestamp overrides the delay. Timestamp 0 and delay 60 gives now + 60000 ms;
        // both 0 leaves the time at 0, which takes the immediate path below.
        if (notificationTimestampInSeconds > 0) {
            notificationTimeInMillis = notificationTimestampInSeconds * 1000L;
        } else if (notificationDelayInSeconds > 0) {
            notificationTimeInMillis = System.currentTimeMillis() + (notificationDelayInSeconds * 1000L);
        }

        // Create a new notification ID for this notification.
        int notificationID = GameApp.notificationIdCounter = notificationIdCounter + 1;

        // Cancel any notification already using this ID before creating the new alarm.
        GameApp.cancelNotification(notificationID);

        // Create our PendingIntent using the new notification ID.
        final PendingAlarm alarm = GameApp.createPendingAlarmForNotification(
                notificationId,
                messageString,
                titleString,
                notificationSound,
                notificationID,
                imageURL,
                channelId,
                channelName,
                channelDescription,
                notificationColor,
                notificationIconResourceName,
                NotificationSource.LOCAL);

        // Check if the timestamp has already expired.
        // If so, fire the notification right away.
        final long timeNow = System.currentTimeMillis();
        // Also catches timestamps already in the past, e.g. one 10 s old.
        if (notificationTimeInMillis <= timeNow) {
            // The warning event is sent only for one specific package name.
            if (Objects.equals(GameApp.instance.getPackageName(), "com.sellerex.clashroyale")) {
                SentryTitan.addWarningEvent(String.format(Locale.US,"Alarm fire time is in the past fireTime=%d timeNow=%d id=%s", notificationTimeInMillis, timeNow, notificationId));
            }
            final AlarmManager mgr = GameApp.instance.alarmManager;
            int trackErrorCode = 0;
            // Reported as scheduled before the alarm is set, so a failure below also follows a
            // scheduled event.
            GameApp.trackLocalNotificationScheduled(alarm);
            try {
                // Fires one second from now instead of at the past time.
                mgr.set(AlarmManager.RTC_WAKEUP, timeNow + 1000, alarm.pendingIntent);
                return 0;
            } catch (IllegalStateException e) {
                SentryTitan.addEvent(null, SentryTitan.Level.ERROR, e, new SentryTitan.EventAttachment[]{new SentryTitan.EventFileAttachment(instance.getFilesDir().getParent() + "/shared_prefs/localPrefs-plain.xml")}, null);
                // Delivery-failure codes: 3 for IllegalStateException from the alarm service, 4
                // for any other exception.
                trackErrorCode = 3;
            } catch (Exception e) {
                SentryTitan.addEvent(null, SentryTitan.Level.ERROR, e, null, null);
                trackErrorCode = 4;
            }
            GameApp.trackLocalNotificationDeliveryFailed(alarm, trackErrorCode);
            // Do not add expired notifications to the list for later use.
            return 0;
        }

        // Add the notification to our list of pending notifications.
        synchronized (pendingAlarms) {
            // Both vectors are added to under one lock so their indices stay paired.
            pendingAlarms.add(alarm);
            pendingAlarmTimes.add(notificationTimeInMillis);
        }

        GameApp.trackLocalNotificationScheduled(alarm);
        return notificationID;
    }

    /**
     * Builds the broadcast Intent and the matching PendingAlarm record for one notification. The
     * extra keys are the same as the JSON keys onStop writes, so an alarm rebuilt from saved JSON
     * targets the same broadcast.
     */
    public static PendingAlarm createPendingAlarmForNotification(
            final String notificationId,
            final String messageString,
            final String titleString,
            final String notificationSound,
            final int notificationID,
            final String imageURL,
            final String channelId,
            final String channelName,
            final String channelDescription,
            final int notificationColor,
            final String notificationIconResourceName,
            NotificationSource notificationSource) {
        // Targets timeAlarmClass through GameApp.instance, so it needs a live instance.
        final Intent intent = new Intent(GameApp.instance, GameApp.instance.timeAlarmClass);
        intent.putExtra("msg", messageString);
        intent.putExtra("id", notificationID);
        intent.putExtra("title", titleString);
        intent.putExtra("sound", notificationSound);
        intent.putExtra("userId", notificationId);
        intent.putExtra("imageURL", imageURL);
        intent.putExtra("channelId", channelId);
        intent.putExtra("channelName", channelName);
        intent.putExtra("channelDesc", channelDescription);
        intent.putExtra("color", notificationColor);
        intent.putExtra("iconResourceName", notificationIconResourceName);
        intent.putExtra("source", notificationSource.code);

        PendingAlarm alarm = new PendingAlarm();

        alarm.notifId = notificationID;
        alarm.message = messageString;
        alarm.title = titleString;
        alarm.userId = notificationId;
        alarm.sound = notificationSound;
        alarm.imageURL = imageURL;
        alarm.channelId = channelId;
        alarm.channelName = channelName;
        alarm.channelDescription = channelDescription;
        alarm.color = notificationColor;
        alarm.iconResourceName = notificationIconResourceName;
        alarm.source = notificationSource;

        // FLAG_ONE_SHOT lets the PendingIntent be sent only once, and FLAG_IMMUTABLE stops the
        // receiver side from changing it.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is the numeric notification ID. Intent matching for PendingIntent
        // ignores extras, so a rebuilt alarm with the same ID and target cancels the original.
        alarm.pendingIntent = PendingIntent.getBroadcast(GameApp.instance, notificationID, intent, flags);

        return alarm;
    }

    /**
     * A null or empty ID becomes a new random UUID; any other value is returned unchanged.
     */
    public static String ensureLocalNotificationId(String notificationId) {
        if (notificationId == null || notificationId.isEmpty()) {
            return UUID.randomUUID().toString();
        }

        return notificationId;
    }

    /**
     * Drops the in-memory alarms. It then rebuilds and cancels every alarm listed in the saved
     * JSON, reporting each as cancelled.
     */
    public static void cancelAllNotifications() {
        final AlarmManager alarmManager = GameApp.instance.alarmManager;
        synchronized (pendingAlarms) {
            pendingAlarms.clear();
            pendingAlarmTimes.clear();
        }

        final GameApp instance = GameApp.getInstance();
        // Needs an instance with preferencesTitan set.
        String notifications = instance.preferencesTitan.getString("localNotifications", "");
        if (!notifications.isEmpty()) {
            // The key is removed before parsing, so malformed JSON still leaves no saved list
            // behind.
            instance.preferencesTitan.edit().remove("localNotifications").apply();
            try {
                JSONArray array = new JSONArray(notifications);
                for (int loop = 0; loop < array.length(); ++loop) {
                    final JSONObject data = array.getJSONObject(loop);

                    final String userId = data.getString("userId");
                    final String sound = data.optString("sound");
                    final String title = data.optString("title");
                    final String imageUrl = data.optString("imageURL");
                    final String message = data.getString("msg");
                    final int id = data.getInt("id");
                    final String channelId = data.optString("channelId");
                    final String channelName = data.optString("channelName");
                    final String channelDesc = data.optString("channelDesc");
                    final String iconResourceName = data.optString("iconResourceName");
                    final int color = data.optInt("color");
                    final int source = data.optInt("source", NotificationSource.NOT_SET.code);
                    // Missing optional fields become "" or 0 and an unknown source code becomes
                    // NOT_SET; the ID and target still match, so the cancel below still hits.
                    PendingAlarm alarm = createPendingAlarmForNotification(userId, message, title, sound, id, imageUrl, channelId, channelName, channelDesc, color, iconResourceName, NotificationSource.fromCode(source));
                    if (alarmManager != null) {
                        alarmManager.cancel(alarm.pendingIntent);
                        trackNotificationCanceled(alarm);
                    }
                }
            } catch (Exception e) {
                SentryTitan.addException(e);
                Log.e("GameApp", "GameApp.cancelAllNotifications()", e);
                debuggerException(e);
            }
        }
    }

    /**
     * Removes every alarm with this numeric ID from memory and from the saved JSON, cancelling
     * each with the alarm service and reporting it as cancelled.
     */
    public static void cancelNotification(final int notificationID) {
        synchronized (pendingAlarms) {
            // Walks backwards so removals keep the two vectors' remaining indices paired.
            for (int n = pendingAlarms.size() - 1; n >= 0; --n) {
                final PendingAlarm alarm = pendingAlarms.get(n);
                if (alarm.notifId == notificationID) {
                    final GameApp instance = GameApp.instance;
                    if (instance != null && instance.alarmManager != null) {
                        instance.alarmManager.cancel(alarm.pendingIntent);
                    }
                    trackNotificationCanceled(alarm);
                    pendingAlarms.remove(n);
                    pendingAlarmTimes.remove(n);
                }
            }
        }

        if (GameApp.getInstance() == null || GameApp.getInstance().preferencesTitan == null) {
            return;
        }

        // The saved list is rewritten only when at least one entry matched.
        String notifications = GameApp.getInstance().preferencesTitan.getString("localNotifications", "");
        if (!notifications.isEmpty()) {
            final GameApp instance = GameApp.getInstance();
            final AlarmManager alarmManager = instance.alarmManager;
            try {
                final JSONArray inArray = new JSONArray(notifications);
                final JSONArray outArray = new JSONArray();
                for (int loop = 0; loop < inArray.length(); ++loop) {
                    final JSONObject data = inArray.getJSONObject(loop);

                    final int id = data.getInt("id");
                    // Matching entries are rebuilt only so their PendingIntent can be cancelled;
                    // the rest are copied to outArray unchanged.
                    if (notificationID == id) {
                        final String userId = data.getString("userId");
                        final String title = data.optString("title");
                        final String sound = data.optString("sound");
                        final String imageUrl = data.optString("imageURL");
                        final String message = data.getString("msg");
                        final String channelId = data.optString("channelId");
                        final String channelName = data.optString("channelName");
                        final String channelDesc = data.optString("channelDesc");
                        final String iconResourceName = data.optString("iconResourceName");
                        final int color = data.optInt("color");
                        final int source = data.optInt("source", NotificationSource.NOT_SET.code);
                        PendingAlarm alarm = createPendingAlarmForNotification(userId, message, title, sound, id, imageUrl, channelId, channelName, channelDesc, color, iconResourceName, NotificationSource.fromCode(source));
                        if (alarmManager != null) {
                            alarmManager.cancel(alarm.pendingIntent);
                        }
                        trackNotificationCanceled(alarm);
                    } else {
                        outArray.put(data);
                    }
                }

                final int queuedLength = outArray.length();
                if (queuedLength != inArray.length()) {
                    SharedPreferences.Editor edit;
                    // An emptied list removes the key instead of storing "[]".
                    if (queuedLength == 0) {
                        edit = GameApp.getInstance().preferencesTitan.edit().remove("localNotifications");
                    } else {
                        final String json = outArray.toString();
                        edit = GameApp.getInstance().preferencesTitan.edit().putString("localNotifications", json);
                    }
                    edit.apply();
                }
            } catch (Exception e) {
                SentryTitan.addException(e);
                Log.e("GameApp", "Gameapp.cancelNotification()", e);
                debuggerException(e);
            }
        }
    }

    /**
     * Hands push-registration results to the engine on the UI thread. It drops them while stopped,
     * checking before posting and again when the post runs.
     */
    public static void queuePushNotificationValueUpdate(int errorCode, String deviceToken, String error)
    {
        if (GameApp.getInstance() != null && !GameApp.getInstance().isStopped()) {
            GameApp.getInstance().runOnView(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the activity may stop, or the libraries may be
                    // missing, between posting and running.
                    if (GameApp.getInstance() != null  && GameApp.isNativeLibraryLoaded() && !GameApp.getInstance().isStopped()) {
                        GameApp.setPushNotificationValues(errorCode, deviceToken, error);
                    }
                }
            });
        }
    }

    /**
     * Queues work on the view's message queue, so it runs on the UI thread after the view is
     * attached. With no view the work is dropped and, when native code is loaded, logged to the
     * engine.
     */
    public void runOnView(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (m_view != null) {
            m_view.post(runnable);
            return;
        }
        if (GameApp.isNativeLibraryLoaded()) {
            logDebuggerException("runOnView when view = null, " + runnable.toString());
        }
    }

    /**
     * A null category is ignored; otherwise it is logged and kept in debuggerExceptions.
     */
    public static void debuggerWarning(final String category) {
        if (category != null) {
            Log.w("GameApp", "GameApp.debuggerWarning:");
            Log.w("GameApp", category);
            GameApp.getInstance().debuggerExceptions.add(category);
        }
    }

    /**
     * Stores the full stack trace text; it does nothing when e is null or no instance exists.
     */
    public static void debuggerException(Exception e) {
        if (e != null && instance != null) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            String exception = writer.toString();
            Log.e("GameApp", "debuggerException", e);
            GameApp.getInstance().debuggerExceptions.add(exception);
        }
    }

    /**
     * Blocks until the detector thread finishes. An interrupted or failed join is ignored and the
     * current flag is returned, false if detection has not reported yet.
     */
    public static boolean isEmulator() {
        try {
            GameApp.getInstance().emulatorDetectorThread.join();
        } catch (Exception e) { /* ignore */ }

        return GameApp.getInstance().emulator;
    }

    /**
     * Starts EmulatorDetector with telephony checks and debug output off; the thread it returns is
     * kept for isEmulator to join.
     */
    public final void checkEmulator() {
        emulatorDetectorThread = EmulatorDetector.with(this)
                .setCheckTelephony(false)
                .setDebug(false)
                .detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                    @Override
                    public void onResult(boolean isEmulator) {
                        GameApp.this.emulator = isEmulator;
                    }
                });
    }

    public Vector<String> getDebuggerExceptions() {
        return this.debuggerExceptions;
    }

    /**
     * Free bytes available to the app on the file system holding the path; an invalid path gives
     * 0.
     */
    public static long getAvailableFSBytes(String path) {
        long freeCacheBytes = 0;
        try {
            final StatFs fs = new StatFs(path);
            freeCacheBytes = fs.getAvailableBytes();
        } catch (Exception e) {
            // report no free space
        }
        return freeCacheBytes;
    }

    /**
     * Picks the writable cache directory with the most free space. Internal is preferred once it
     * has at least 1 GiB free. Returns null when no writable directory reports free space.
     */
    public static String getBestCacheDir(Context context) {
        File baseCacheDir = null;
        long totalFreeCacheSpaceBytes = 0;

        File mainCacheDir = context.getCacheDir();
        if (mainCacheDir != null && mainCacheDir.canWrite()) {
            long freeCacheBytes = getAvailableFSBytes(mainCacheDir.toString());
            if (freeCacheBytes > 0) {
                baseCacheDir = mainCacheDir;
                totalFreeCacheSpaceBytes = freeCacheBytes;
            }
        }

        // Look at the external cache dirs when the internal cache is unusable or has less than 1 GiB free
        int min_size = 1 * 1024 * 1024 * 1024;
        // Internal with 500 MB free and an external dir with 8 GB picks external; internal with 2
        // GB skips the external scan.
        if (baseCacheDir == null || totalFreeCacheSpaceBytes < min_size)
        {
            try {
                File[] externalFilesDirs = ContextCompat.getExternalCacheDirs(context);
                for (File externalCacheDir : externalFilesDirs) {
                    if (externalCacheDir != null && externalCacheDir.canWrite()) {
                        long freeCacheBytes = getAvailableFSBytes(externalCacheDir.toString());
                        // Only a strictly larger free count replaces the current pick, so on a tie
                        // the earlier directory stays.
                        if (freeCacheBytes > totalFreeCacheSpaceBytes) {
                            baseCacheDir = externalCacheDir;
                            totalFreeCacheSpaceBytes = freeCacheBytes;
                        }
                    }
                }
            }
            catch (Exception e) {
                // don't fail, just return the best we have
            }
        }

        String externalCacheDir = null;
        if (baseCacheDir != null) {
            externalCacheDir = baseCacheDir.toString();
        }

        return externalCacheDir;
    }

    /**
     * Guards updateKeyboardSize only inside keyboardHeightRunnable.
     */
    public ReentrantLock lock = new ReentrantLock();
    /**
     * Latest measured keyboard height in the units VirtualKeyboardHandler.getKeyboardSize returns.
     */
    public float updateKeyboardSize;
    /**
     * NaN until the first measurement, so the first one always counts as a change.
     */
    public float prevKeyboardSize = Float.NaN;
    /**
     * Ranges 0 to 3; a measurement is posted only at 0.
     */
    public int keyboardUpdateCounter = 0;

    public PurchaseManager getPurchaseManager()
    {
        return purchaseManager;
    }

    /**
     * One scheduled local notification: the fields mirror the broadcast extras and the saved JSON,
     * plus the PendingIntent used to set and cancel it.
     */
    public static class PendingAlarm {
        public String userId = "";
        public String message = "";
        public String title = "";
        public String sound = "";
        public String imageURL = "";
        public String channelId = "";
        public String channelName = "";
        public String channelDescription = "";
        public String iconResourceName = "";
        public String actionId = ""; // Used by notification tracking.
        public String chronosId = ""; // Used by notification tracking.
        public int notifId = 0;
        public int color = 0;
        public NotificationSource source = NotificationSource.NOT_SET;
        public PendingIntent pendingIntent;
    }

    /**
     * Tells the backup service that app data changed; failures are only logged.
     */
    public void requestBackup() {
        try {
            new BackupManager(this).dataChanged();
        } catch (Exception e) {
            Log.e("GameApp", "GameApp.requestBackup", e);
        }
    }

    /**
     * Only the first call finishes; later calls on the same instance return at once.
     */
    public void requestFinish() {
        if (finishCalled) {
            return;
        }
        finishCalled = true;
        finish();
    }

    /**
     * Vibrates for 400 ms when the device has a vibrator; any failure is logged.
     */
    public static void vibrateDevice() {
        try {
            Vibrator v = (Vibrator) GameApp.instance.getSystemService(VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                v.vibrate(400);
            }
        } catch (Exception e) {
            Log.e("GameApp", "GameApp.vibrateDevice()", e);
        }
    }

    /**
     * The Android ID, or the package name in upper case with English locale rules when no ID is
     * available.
     */
    public static String getGameDataKey(Context context) {
        String androidId = ApplicationUtilBase.getAndroidID();
        if (androidId == null || androidId.isEmpty()) {
            androidId = context.getPackageName().toUpperCase(Locale.ENGLISH);
        }
        return androidId;
    }

    /**
     * Derives the "storage_new" key from the package name alone, so it is the same on every
     * install of the same package.
     */
    public final void createSecurePreferencesNew() {
        final String packageName = this.getPackageName();
        // placeholder key
        final int[] key = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        final int keyLenght = key.length;
        String newKey = "";
        // Walks the package name from its last character to its first, so the key has one
        // character per name character, in reverse order.
        for (int i = packageName.length() - 1; i >= 0; --i) {
            int c = packageName.charAt(i);
            // XOR with the key entry at i modulo 24, keep the low five bits (0 to 31), then add
            // 48, giving characters from '0' (48) to 'O' (79).
            c = ((c ^ key[i % keyLenght] ) & 0x1F) + 48;
            newKey += (char) c;
        }
        securePreferencesNew = new SecurePreferences(this, "storage_new", newKey, true);
    }

    /**
     * Finishes this activity once and relaunches with its current intent. The new instance takes
     * over instance, and the old one's onStop and onDestroy then leave the engine alone.
     */
    public static void reloadApp() {
        Log.w("GameApp", "reloadApp");
        GameApp app = GameApp.getInstance();
        app.requestFinish();
        // Uses the intent last stored by onNewIntent's setIntent, so a newer deep link is
        // relaunched too.
        app.startActivity(app.getIntent());
    }

    /**
     * Removes the task and ends the process with status 1.
     */
    public static void killGame() {
        GameApp gameApp = GameApp.getInstance();
        gameApp.finishAndRemoveTask();
        // Ends the process at once, so onStop and onDestroy may not run; alarms not yet saved by
        // an earlier onStop are then not written.
        System.exit(1);
    }

    /**
     * Counts this app's notifications in the status bar; 0 when notifications are disabled for the
     * app.
     */
    public static int getNumberOfActiveNotifications() {
        if (!areNotificationsEnabled()) {
            return 0;
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(GameApp.getInstance());

        // getActiveNotifications is treated as possibly null and then counts as 0.
        List<StatusBarNotification> activeNotifs = notificationManagerCompat.getActiveNotifications();

        if (activeNotifs != null) {
            return activeNotifs.size();
        }
        return 0;
    }

    /**
     * Runs an engine callback on the main thread: the pointer comes back unchanged to
     * nRunFromUiThread.
     */
    public void runInUiThreadFromCpp(final long nativeFunctionPointer)
    {
        // Posted through mainHandler, so onDestroy's removeCallbacksAndMessages drops any post not
        // yet run.
        this.mainHandler.post(() -> GameApp.nRunFromUiThread(nativeFunctionPointer));
    }

    /**
     * Asks a device-vendor utility class, loaded by name through reflection, for the notch size;
     * any failure, such as a missing class, returns {0, 0}.
     */
    public static int[] getHuaweiNotchSize(Context context) {
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // Static method, so the Class object is passed as a receiver that invoke ignores.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        }
        catch(Throwable e) {
            // ignore
        }
        return ret;
    }

    /**
     * Same reflective lookup as getHuaweiNotchSize; any failure gives false.
     */
    public static boolean hasHuaweiNotchInScreen(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        }
        catch(Throwable e) {
            // ignore
        }
        return ret;
    }

    /**
     * Applies a preferred display mode on the UI thread; IDs come from getDisplayModes.
     */
    public static void setDisplayMode(int displayModeId) {
        GameApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = GameApp.getInstance().getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // The window's attributes are copied, changed and set back so the change takes
                // effect.
                lp.preferredDisplayModeId = displayModeId;
                window.setAttributes(lp);
            }
        });
    }

    /**
     * All modes the default display supports, each with its own ID for setDisplayMode.
     */
    public static Display.Mode[] getDisplayModes() {
        GameApp activity = GameApp.getInstance();
        Display display = activity.getWindowManager().getDefaultDisplay();

        return display.getSupportedModes();
    }

    /**
     * The default display's active mode right now.
     */
    public static Display.Mode getCurrentDisplayMode() {
        GameApp activity = GameApp.getInstance();
        Display display = activity.getWindowManager().getDefaultDisplay();

        return display.getMode();
    }

    /**
     * Haptic feedback with FLAG_IGNORE_GLOBAL_SETTING, so it plays even when the user has turned
     * off touch feedback; no-op without an instance.
     */
    public static void hapticFeedback(final int feedbackConstant) {
        if (GameApp.getInstance() != null) {
            GameApp.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameApp.getInstance()
                            .getView()
                            .performHapticFeedback(feedbackConstant, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            });
        }
    }

    /**
     * Only entries with a non-empty ID are kept; the same ID replaces the earlier entry.
     */
    public static void addDisplayedNotificationForCancelTracking(final NotificationData notificationData) {
        if (notificationData != null && notificationData.notificationId != null && !notificationData.notificationId.isEmpty()) {
            displayedNotificationsForCancelTracking.put(notificationData.notificationId, notificationData);
        }
    }

    /**
     * A null ID is ignored, and an unknown ID changes nothing.
     */
    public static void removeDisplayedNotificationFromCancelTracking(String notificationId) {
        if (notificationId != null) {
            displayedNotificationsForCancelTracking.remove(notificationId);
        }
    }

    /**
     * Reads the app-level notification switch through the live instance.
     */
    public static boolean areNotificationsEnabled() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(GameApp.getInstance());
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Any one of the keys "id", "msg" or "title" marks the intent as a notification launch.
     */
    public static boolean intentContainsNotificationLaunchExtras(Intent intent) {
        if (null == intent || null == intent.getExtras()) {
            return false;
        }
        Bundle intentExtras = intent.getExtras();
        return null != intentExtras
                && (intentExtras.containsKey("id") || intentExtras.containsKey("msg") || intentExtras.containsKey("title"));
    }

    /**
     * Reports whether any app is playing music; false without an instance or audio service.
     */
    public static boolean isPlayingUserMusic() {
        if (GameApp.getInstance() == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) GameApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        return audioManager.isMusicActive();
    }

    /**
     * Opens this app's notification settings. Both branches use the same action and differ only in
     * extras: EXTRA_APP_PACKAGE on O and later, "app_package" plus "app_uid" below it.
     */
    static public void openNotificationSettings() {
        Context context = getInstance();

        Intent intent = new Intent();

        final int apiLevel = android.os.Build.VERSION.SDK_INT;

        if (apiLevel >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }

        context.startActivity(intent);
    }

    /**
     * Event record passed to the native tracking calls; source holds a NotificationSource code.
     */
    public static class NotificationData {
        public String title;
        public String message;
        public String actionId;
        public String notificationId;
        public int source;
        public String chronosEventId;
        public String channelId;
        /**
         * Set only on the delivery-failure path: 3 or 4 from createNotification.
         */
        public int deliveryErrorCode;
    }

    /**
     * Skipped for null data or when the native libraries are missing.
     */
    public static void trackNotificationReceivedOnly(final NotificationData notificationData) {
        if (notificationData != null && isNativeLibraryLoaded()) {
            notificationReceivedOnly(notificationData);
        }
    }

    /**
     * Called from handleNotificationIntent, which runs only after the native checks in
     * finishOnCreate or with the view present.
     */
    public static void trackNotificationReceived(final NotificationData notificationData) {
        GameApp.notificationReceived(notificationData);
    }

    /**
     * Native tracking entry points, reached only through the public track helpers.
     */
    private static native void notificationDelivered(final NotificationData notificationData);
    private static native void notificationCanceled(final NotificationData notificationData);
    private static native void notificationReceived(final NotificationData notificationData);
    private static native void notificationReceivedOnly(final NotificationData notificationData);
    private static native void notificationScheduled(final NotificationData notificationData);

    /**
     * Reports a failed immediate delivery as a delivered event with deliveryErrorCode set. Null
     * ID, source, Chronos ID and action ID become "", LOCAL, "" and "".
     */
    public static void trackLocalNotificationDeliveryFailed(final GameApp.PendingAlarm alarm, final int errorCode) {
        if (alarm != null && GameApp.isNativeLibraryLoaded()) {
            GameApp.NotificationData notifData = new GameApp.NotificationData();
            notifData.notificationId = alarm.userId != null ? alarm.userId : "";
            notifData.source = (alarm.source != null ? alarm.source : NotificationSource.LOCAL).code;
            notifData.message = alarm.message;
            notifData.title = alarm.title;
            notifData.channelId = alarm.channelId;
            notifData.chronosEventId = alarm.chronosId != null ? alarm.chronosId : "";
            notifData.actionId = alarm.actionId != null ? alarm.actionId : "";
            // The error code tells this event apart from a normal delivery.
            notifData.deliveryErrorCode = errorCode;
            GameApp.notificationDelivered(notifData);
        }
    }

    /**
     * Same conversion as the delivery-failure helper, without an error code.
     */
    public static void trackLocalNotificationScheduled(final PendingAlarm alarm) {
        if (alarm != null && GameApp.isNativeLibraryLoaded()) {
            NotificationData notifData = new NotificationData();
            notifData.notificationId = alarm.userId != null ? alarm.userId : "";
            notifData.source = (alarm.source != null ? alarm.source : NotificationSource.LOCAL).code;
            notifData.message = alarm.message;
            notifData.title = alarm.title;
            notifData.channelId = alarm.channelId;
            notifData.chronosEventId = alarm.chronosId != null ? alarm.chronosId : "";
            notifData.actionId = alarm.actionId != null ? alarm.actionId : "";
            GameApp.notificationScheduled(notifData);
        }
    }

    /**
     * Skipped for null data or when the native libraries are missing.
     */
    public static void trackNotificationDelivered(final NotificationData notificationData) {
        if (notificationData != null && GameApp.isNativeLibraryLoaded()) {
            GameApp.notificationDelivered(notificationData);
        }
    }

    /**
     * Null data or missing native libraries make this a no-op.
     */
    public static void trackNotificationCanceled(final NotificationData notificationData) {
        if (notificationData != null && GameApp.isNativeLibraryLoaded()) {
            GameApp.notificationCanceled(notificationData);
        }
    }

    /**
     * Converts a PendingAlarm to NotificationData and reports the cancel; the overload above
     * checks whether native code is loaded.
     */
    public static void trackNotificationCanceled(final GameApp.PendingAlarm alarm) {
        NotificationData notifData = new NotificationData();
        // A null ID is replaced by a random UUID, so the cancel event always carries an ID.
        notifData.notificationId = alarm.userId != null ? alarm.userId : UUID.randomUUID().toString();
        notifData.source = alarm.source.code;
        notifData.message = alarm.message;
        notifData.title = alarm.title;
        notifData.actionId = alarm.actionId;
        notifData.chronosEventId = alarm.chronosId;
        notifData.channelId = alarm.channelId;
        GameApp.trackNotificationCanceled(notifData);
    }

    /**
     * Codes stored in intent extras, saved JSON and NotificationData.source; NOT_SET is -1.
     */
    public static enum NotificationSource {
        NOT_SET(-1),
        CHRONOS(1),
        SERVER(2),
        LOCAL(3),
        SOCIAL(4);
        public final int code;
        private NotificationSource(int code) {
            this.code = code;
        }
        /**
         * Any code outside 1 to 4, -1 included, maps to NOT_SET.
         */
        public static NotificationSource fromCode(int code) {
            switch (code) {
                case 1:
                    return CHRONOS;
                case 2:
                    return SERVER;
                case 3:
                    return LOCAL;
                case 4:
                    return SOCIAL;
            }
            return NOT_SET;
        }
    }

    /**
     * Guard used before nearly every native call in this class.
     */
    public static boolean isNativeLibraryLoaded() {
        return TitanApplication.nativeLibrariesLoaded;
    }

    /*
     * Called before each logic update.
     */
    public void beforeLogicCallback() {
        // Purchases are updated first, then HTTP, then the keyboard height.
        final PurchaseManager manager = getPurchaseManager();
        if (manager != null) {
            manager.updateBeforeFrame();
        }

        final NativeHTTPClientManager httpClientManger = NativeHTTPClientManager.getInstance();
        // Same singleton that finishOnCreate created.
        httpClientManger.updateBeforeFrame();

        // Runs the four-call keyboard measuring cycle once per logic update.
        this.updateKeyboardHeight();

    }
}
