/*
 * Drives GameApp through Robolectric and checks its device-facing calls: encrypted key-value
 * storage with migration from an older store, device and locale information, the store page and
 * URL intents, clipboard, vibration, window controls, lifecycle forwarding to the engine, app
 * reload, and the network and thermal monitors. Before each test, androidx.startup's static
 * instance is cleared, the Android ID is set and its cache emptied, and the startup provider is
 * set up before the activity. The EngineLog rule captures the engine's printed calls so tests can
 * count them by name. Default locale and time zone are saved when the test object is built and
 * restored after each test, because one test changes them.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Jobs 3, 5, 6, 7, 8, 9 and 24: lifecycle, store page, device calls, storage, device info, reload, monitors. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Rule
    public final EngineLog engine = new EngineLog();

    private ActivityController<GameApp> controller;
    private GameApp game;
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() throws ReflectiveOperationException {
        // Each test is a new process to Android; androidx.startup keeps what it ran in a static.
        java.lang.reflect.Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        // With the static cleared, the provider set up below starts its initializers again instead
        // of finding them already run.
        initializer.set(null, null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Clears the cached ID so getAndroidID reads the value just written rather than one kept
        // from an earlier test.
        ApplicationUtilBase.m_cachedAndroidId = null;
        // Android starts the app's providers before its activities, androidx.startup's among them.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.game.androidx-startup");
        // setup() takes the activity through create, start, resume and visible, so every test
        // begins with a resumed game.
        controller = Robolectric.buildActivity(GameApp.class).setup();
        game = controller.get();
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        // Runs tasks posted to the main looper; calls that post UI work need this before their
        // effect is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyValuesAreStoredEncryptedAndBackedUp() {
        ApplicationUtilBase.storeKeyValue("player", "Ada Lovelace");
        assertEquals("Ada Lovelace", ApplicationUtilBase.getKeyValue("player"));
        SharedPreferences raw = game.getSharedPreferences("storage_new", Context.MODE_PRIVATE);
        // The store holds something, yet the next line checks that neither the key nor the value
        // appears in plain text.
        assertFalse(raw.getAll().isEmpty());
        assertFalse(raw.getAll().toString().contains("Ada") || raw.getAll().toString().contains("player"));
        // A write marks the data changed for Android backup.
        assertTrue(shadowOf(new BackupManager(game)).isDataChanged());

        // A value only the old store holds moves into the new store when read.
        game.securePreferencesOld.put("legacy", "42");
        // A missing key reads as an empty string, not null, in the new store.
        assertEquals("", game.securePreferencesNew.getString("legacy"));
        // Reading through getKeyValue falls back to the old store and copies the value across, as
        // the next assert shows.
        assertEquals("42", ApplicationUtilBase.getKeyValue("legacy"));
        assertEquals("42", game.securePreferencesNew.getString("legacy"));

        ApplicationUtilBase.removeKeyValue("player");
        assertEquals("", ApplicationUtilBase.getKeyValue("player"));
        // Removal also clears the key from the old store, so a later read cannot migrate it back.
        assertEquals("", game.securePreferencesOld.getString("player"));
    }

    @Test
    public void deviceInfoReadsTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        // With pt-BR, getPreferredLanguage gives the joined tag and getLocaleCountry the region.
        Locale.setDefault(new Locale("pt", "BR"));
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("br");
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);

        assertEquals("com.example.game", ApplicationUtilBase.getBundleID());
        assertEquals("18.647.8", ApplicationUtilBase.getAppVersion());
        assertEquals("a1b2c3d4e5f60718", ApplicationUtilBase.getAndroidID());
        assertEquals("pt-BR", ApplicationUtilBase.getPreferredLanguage());
        assertEquals("America/Sao_Paulo", ApplicationUtilBase.getTimeZoneID());
        assertEquals("BR", ApplicationUtilBase.getLocaleCountry());
        Locale.setDefault(new Locale("es", "419"));
        // A numeric region yields an empty country.
        assertEquals("", ApplicationUtilBase.getLocaleCountry());
        // The SIM country was set as lower-case "br" and comes back upper case, independent of the
        // locale.
        assertEquals("BR", NetworkInfo.getSimCountryIso(context));
        assertEquals("production", ApplicationUtilBase.getServerEnvironment());
        assertEquals("examplegame-s2", game.getBuildConfigFromGame("LINK_SCHEME"));
        assertFalse(GameApp.isFeatureEnabled("anything"));
        assertEquals("example-game-play-client-id", game.getGooglePlayClientID());
        assertTrue(ApplicationUtilBase.getTotalMemory() > 0);
        assertEquals(PowerManager.THERMAL_STATUS_MODERATE, ThermalMonitor.getCurrentThermalStatus(context));
        assertFalse(GameApp.isEmulator());
        String id = ApplicationUtil.getAdvertiserIDBlocking();
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, id.length());
        // Once the blocking call has fetched the ID, the non-blocking getter returns the same
        // value.
        assertEquals(id, ApplicationUtil.getAdvertiserID());
        assertTrue(ApplicationUtil.getAdvertiserTrackingEnabled());
        // The cache with free space wins; without any, there is none.
        assertEquals(null, GameApp.getBestCacheDir(context));
    }

    @Test
    public void storePageOpensOneAtATimeAndUrlsOpenTheirApps() {
        // Each showStorePage callback result is appended in the order it arrives.
        List<Boolean> results = new ArrayList<>();
        // Nothing can open the store page: that call completes once, with false.
        shadowOf(game.getApplication()).checkActivities(true);
        game.showStorePage("com.example.other", "game", results::add);
        shadowOf(game.getApplication()).checkActivities(false);
        // The second call starts the store page and waits for its result; the third, made while
        // that one is pending, reports false at once, which gives the two falses asserted below.
        game.showStorePage("com.example.other", "game", results::add);
        game.showStorePage("com.example.other", "game", results::add);
        assertEquals(List.of(false, false), results);
        Intent store = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("com.android.vending", store.getPackage());
        // The data ends with the package id and the referrer as query parameters.
        assertTrue(store.getDataString().endsWith("id=com.example.other&referrer=game"));
        // Even a cancelled result completes the pending call, with true.
        shadowOf(game).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(false, false, true), results);

        ApplicationUtilBase.openURL("https://example.com/news");
        ApplicationUtilBase.openURL("mailto:support@example.com");
        ApplicationUtilBase.openURL("market://play.google.com/store/apps/details?id=com.example.other");
        ApplicationUtilBase.openURL("settings://android.settings.WIFI_SETTINGS");
        ApplicationUtilBase.openURL("example.com");
        List<String> opened = new ArrayList<>();
        // getNextStartedActivity hands back the newest first; inserting at index 0 restores launch
        // order, so the store page from above ends up at index 0.
        for (Intent i; (i = shadowOf(game).getNextStartedActivity()) != null; ) {
            opened.add(0, i.getAction() + " " + i.getDataString());
        }
        opened.remove(0); // the store page
        assertEquals(List.of(Intent.ACTION_VIEW + " https://example.com/news", Intent.ACTION_VIEW + " mailto:support@example.com",
                Intent.ACTION_VIEW + " market://details?id=com.example.other", "android.settings.WIFI_SETTINGS null",
                Intent.ACTION_VIEW + " http://example.com"), opened);

        ApplicationUtilBase.copyString("gem code 1234");
        // The copy is posted to the main thread, so the paste only sees it after the idle.
        idle();
        assertEquals("gem code 1234", ApplicationUtilBase.pasteString());
        GameApp.vibrateDevice();
        // vibrateDevice is static and reaches the vibrator without an activity argument.
        assertTrue(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        ApplicationUtilBase.setKeepScreenOn(true);
        idle();
        // Keep-screen-on is applied to the game's view by posted work, hence the idle before the
        // check.
        assertTrue(game.getView().getKeepScreenOn());
    }

    @Test
    public void viewAndDisplayControlsReachTheWindow() {
        game.setFixedSize(160, 235);
        // Two setSafeMargins calls by this point, counting those made during setup.
        assertEquals(2, engine.count("GameApp.setSafeMargins"));
        GameApp.setDisplayMode(GameApp.getCurrentDisplayMode().getModeId());
        idle();
        // Choosing the current mode id ends up as the window's preferredDisplayModeId once the
        // posted work runs.
        assertEquals(GameApp.getCurrentDisplayMode().getModeId(), game.getWindow().getAttributes().preferredDisplayModeId);
        // The engine's stand-in allows no rotation, so the orientation is left as it is.
        int orientation = game.getRequestedOrientation();
        ApplicationUtilBase.setRequestedOrientation();
        idle();
        assertEquals(orientation, game.getRequestedOrientation());
    }

    @Test
    public void lifecycleReachesTheEngineAndReloadRestarts() {
        // Pause then stop takes the app out of the foreground.
        controller.pause().stop();
        assertFalse(TitanApplication.isInForeground());
        controller.restart().start().resume();
        assertTrue(TitanApplication.isInForeground());
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        controller.configurationChange(new Configuration(game.getResources().getConfiguration()));
        controller.windowFocusChanged(false).windowFocusChanged(true);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        game.onMultiWindowModeChanged(true, game.getResources().getConfiguration());
        game.onPictureInPictureModeChanged(true, game.getResources().getConfiguration());
        // The configuration change, multi-window and picture-in-picture calls each reach
        // nOnConfigurationChanged, hence at least three.
        assertTrue(engine.count("GameApp.nOnConfigurationChanged") >= 3);
        game.onBackPressed();
        for (String call : new String[]{"nOnPause", "nOnStop", "nOnAppStop", "nOnRestart", "nOnAppStart",
                "nOnTrimMemory", "nOnConfigurationChanged", "nOnWindowFocusChanged", "nOnKeyDownEvent",
                "nOnKeyUpEvent", "backButtonPressed"}) {
            // Each name must appear at least once; the name is the failure message.
            assertTrue(call, engine.count("GameApp." + call) > 0);
        }
        // The engine's back stub answers false: not handled, so the game finishes.
        assertTrue(game.isFinishing());

        // Reload, in Android's order: the old instance pauses, the new one starts, then the old one
        // stops and is destroyed. The engine's last calls stay the new instance's.
        GameApp.reloadApp();
        // Reload starts the activity's own intent again; the lines below replay Android's
        // lifecycle order by hand.
        Intent relaunch = shadowOf(game).getNextStartedActivity();
        assertEquals(game.getIntent(), relaunch);
        controller.pause();
        // The new activity is fully set up before the old one stops, so its resume comes after the
        // old pause.
        ActivityController<GameApp> reloaded = Robolectric.buildActivity(GameApp.class, relaunch).setup();
        controller.stop().destroy();
        List<String> lifecycle = engine.lines().stream().filter(l -> l.startsWith("GameApp.nOn")).toList();
        // The last engine lifecycle call is the new instance's resume, so the old instance's stop
        // and destroy did not reach the engine after it.
        assertEquals("GameApp.nOnResume()", lifecycle.get(lifecycle.size() - 1));
        // Destroying the old instance while the new one is up sends no nOnDestroy.
        assertEquals(0, engine.count("GameApp.nOnDestroy"));
        reloaded.pause().stop().destroy();
        // Only the last instance's destroy reaches the engine.
        assertEquals(1, engine.count("GameApp.nOnDestroy"));
    }

    @Test
    public void monitorsFollowTheNetworkAndTheThermalStatus() {
        Context context = RuntimeEnvironment.getApplication();
        // The listener is set when androidx.startup runs the network initializer through the
        // provider set up in start().
        NetworkInfo.ActiveNetworkListener listener = NetworkInfo.getInstance().listener;
        assertTrue("started by androidx.startup", listener != null);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        LinkProperties withRoute = new LinkProperties();
        withRoute.addRoute(new RouteInfo(new android.net.IpPrefix("0.0.0.0/0"), null, null));
        // Every callback brings its own Network object for the same network.
        listener.onCapabilitiesChanged(ShadowNetwork.newInstance(7), wifi);
        listener.onLinkPropertiesChanged(ShadowNetwork.newInstance(7), withRoute);
        // Wi-Fi counts once it has both capabilities and the default route, matched by network id
        // 7 even though the two callbacks bring different objects.
        assertEquals(NetworkInfo.TRANSPORT_WIFI, NetworkInfo.getNetworkTransportType());
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        listener.onCapabilitiesChanged(ShadowNetwork.newInstance(8), cellular);
        // Cellular without a default route does not replace Wi-Fi.
        assertEquals(NetworkInfo.TRANSPORT_WIFI, NetworkInfo.getNetworkTransportType());
        // Wi-Fi gives up the default route: the default is cleared, even for a new object.
        listener.onLinkPropertiesChanged(ShadowNetwork.newInstance(7), new LinkProperties());
        listener.onLinkPropertiesChanged(ShadowNetwork.newInstance(8), withRoute);
        listener.onLost(ShadowNetwork.newInstance(7));
        // Once Wi-Fi has dropped its route, cellular has gained it and Wi-Fi is lost, cellular is
        // reported.
        assertEquals(NetworkInfo.TRANSPORT_CELLULAR, NetworkInfo.getNetworkTransportType());
        listener.onLinkPropertiesChanged(ShadowNetwork.newInstance(8), new LinkProperties());
        // With no network holding a default route, the type is none.
        assertEquals(NetworkInfo.TRANSPORT_NONE, NetworkInfo.getNetworkTransportType());

        ThermalMonitor thermal = ThermalMonitor.getInstance();
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        thermal.startSession(context, "battle");
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // The session records the status at its start and the highest status seen until it ends.
        ThermalMonitor.SessionResult result = thermal.endSession(context, "battle");
        assertTrue(result.success);
        assertEquals(PowerManager.THERMAL_STATUS_NONE, result.statusAtStart);
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, result.maxStatus);
        // A second end for the same name fails because the session is already closed.
        assertFalse(thermal.endSession(context, "battle").success);
        thermal.initThermalPrediction(context, 1, 1);
        // The prediction status reads initialized straight after the init call.
        assertEquals(ThermalMonitor.THERMAL_PREDICTION_INITIALIZED, thermal.getThermalPredictionStatus());
        thermal.deinitThermalPrediction();
    }
}
