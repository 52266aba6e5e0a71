/*
 * Calls the two plugins' method channels the way Dart would, on a device whose values setup fixes:
 * sv-SE locale, ANDROID_ID, model, time zone, memory, display rotation and an installed store
 * package. Setup then opens the panel, which attaches the engine and its plugins to the activity;
 * tests talk to the plugins only through the DartExecutor. call() encodes a method call, keeps
 * idling the main looper until a reply arrives and decodes it, and error() turns an error envelope
 * into its code. Beyond device values, the tests cover key-value storage, shared accounts read
 * through a content provider behind a certificate whitelist, the push permission and the QR
 * scanner. restore puts back the time zone and the system property after each test.
 */
package com.sellerex.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sellerex.id.scid_plugin.platform_interface.SharedDataContentProvider;
import com.sellerex.titan.GameApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

/** Jobs 28 to 31: the SCID and social plugin channels, shared accounts, and the QR scanner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sv-rSE")
public class PluginsTest {
    /**
     * Each plugin answers on its own channel name; the scanner channels add suffixes to the
     * plugin's name.
     */
    private static final String SCID = "com.sellerex.id.ScidPlugin.platform_interface";
    private static final String SOCIAL = "com.sellerex.social.SocialPlugin.platform_interface";
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    /**
     * Read when the test instance is made, before start changes the default, so restore can put
     * back the zone the test began with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private GameApp game;
    private DartExecutor dart;

    @Before
    public void start() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The value that getDeviceId must return.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The device: its model, time zone, memory and rotation. On a device an activity's context
        // has a display; Robolectric's has one with this setting.
        ShadowBuild.setModel("Pixel 8");
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 6 << 30 is 6442450944 bytes; divided by 1024 * 1024 it gives 6144, the value
        // getTotalDeviceMemoryMb must return.
        memory.totalMem = 6L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The rotation that getUiOrientation is later asserted against.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        System.setProperty("robolectric.createActivityContexts", "true");
        game = Robolectric.buildActivity(GameApp.class).setup().get();
        // A device with Google Play, whose store country the SCID plugin asks for.
        PackageInfo play = new PackageInfo();
        // Installed and enabled so the plugin finds a store app on the device.
        play.packageName = "com.android.vending";
        play.applicationInfo = new android.content.pm.ApplicationInfo();
        play.applicationInfo.packageName = play.packageName;
        play.applicationInfo.enabled = true;
        shadowOf(game.getPackageManager()).installPackage(play);
        FlutterSupport support = new FlutterSupport(1L, game);
        idle();
        // Opening the panel attaches the engine, and so the plugins, to the activity.
        support.setWindowVisibility(true, new float[0]);
        idle();
        // Read only after the panel is open, from the engine that now holds the attached plugins.
        dart = support.engine.getDartExecutor();
    }

    @After
    public void restore() {
        // Cleared so that activity contexts made by later tests in the same JVM don't pick up this
        // setting.
        System.clearProperty("robolectric.createActivityContexts");
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A method call as Dart makes it; the result, or the error as StandardMethodCodec.FlutterException. */
    private Object call(String channel, String method, Object arguments) throws InterruptedException {
        ByteBuffer[] answer = new ByteBuffer[1];
        boolean[] answered = new boolean[1];
        // The call goes in as the standard codec encodes it, so the plugins decode it as they
        // would in the app.
        dart.messageFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, arguments)), reply -> {
            answer[0] = reply;
            answered[0] = true;
        });
        // Up to 500 rounds of a 10 ms sleep and an idle, about five seconds, so replies that
        // arrive off the main thread and go through the main looper are still seen; with none, the
        // assert fails the test.
        for (int i = 0; i < 500 && !answered[0]; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(method + " answered", answered[0]);
        // A null reply is how an unhandled method answers, so it maps to the text "not
        // implemented"; decodeEnvelope returns the result or throws FlutterException for an error
        // envelope.
        return answer[0] == null ? "not implemented" : CODEC.decodeEnvelope(answer[0]);
    }

    private String error(String channel, String method, Object arguments) throws InterruptedException {
        try {
            call(channel, method, arguments);
            // Thrown only on success; it is an AssertionError, so the catch below lets it pass
            // through.
            throw new AssertionError(method + " succeeded");
        } catch (StandardMethodCodec.FlutterException e) {
            return e.code;
        }
    }

    /** The device values that both plugins answer alike, as the set-up above gives them. */
    private void assertDeviceValues(String channel) throws InterruptedException {
        // Every value follows from setup or from the build, so both plugins must give identical
        // answers.
        assertEquals("Example Game", call(channel, "getAppName", null));
        assertEquals("18.647.8.3721", call(channel, "getAppVersion", null));
        assertEquals("com.example.game", call(channel, "getBundleIdentifier", null));
        assertEquals("0123456789abcdef", call(channel, "getDeviceId", null));
        assertEquals("Pixel 8", call(channel, "getDeviceModel", null));
        // The country comes from the sv-rSE qualifier on the class.
        assertEquals("SE", call(channel, "getOSCountry", null));
        assertEquals("Android 15", call(channel, "getSystemNameAndVersion", null));
        assertEquals("Europe/Stockholm", call(channel, "getTimeZone", null));
        // Compared as a long because the codec may decode the number as Integer or Long.
        assertEquals(6144L, ((Number) call(channel, "getTotalDeviceMemoryMb", null)).longValue());
        assertEquals(4, call(channel, "getUiOrientation", null));
    }

    @Test
    public void scidChannelAnswersWithTheDevicesValues() throws Exception {
        // The SIM country is set in lower case and the answer is lowered before comparing, so
        // either case passes.
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("se");
        assertDeviceValues(SCID);
        assertEquals("se", String.valueOf(call(SCID, "getSimCountry", null)).toLowerCase());
        call(SCID, "openAppSettings", null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
        // The store country is asserted as "US", while the locale and SIM set here say Sweden.
        assertEquals("US", call(SCID, "getAppStoreCountry", null));
        // A putString then getString round trip; a method with no handler gives the null reply,
        // and getString with a null key gives an error with code "error".
        call(SCID, "putString", Map.of("key", "lastLogin", "value", "2026-12-16"));
        assertEquals("2026-12-16", call(SCID, "getString", "lastLogin"));
        assertEquals("not implemented", call(SCID, "noSuchMethod", null));
        assertEquals("error", error(SCID, "getString", null));
    }

    @Test
    public void sharedAccountsAreSavedReadAndGuardedByTheWhitelist() throws Exception {
        // Two accounts in order; reading them back must keep that order, so index 1 is acc-2.
        List<Map<String, String>> accounts = List.of(
                Map.of("accountId", "acc-1", "email", "ada@example.com", "scidToken", "t1"),
                Map.of("accountId", "acc-2", "email", "grace@example.com", "scidToken", "t2"));
        call(SCID, "setSharedAccounts", Map.of("environment", "prod", "scidEnvironment", "prod", "accounts", accounts));
        // The read takes the same environments and the bundle identifier as its key.
        List<?> read = (List<?>) call(SCID, "getSharedAccounts", Map.of("environment", "prod", "scidEnvironment", "prod", "key", "com.example.game"));
        assertEquals(2, read.size());
        assertEquals("acc-2", ((Map<?, ?>) read.get(1)).get("accountId"));

        // Another game reads them through the provider once Dart's whitelist names its certificate.
        SharedDataContentProvider provider = Robolectric.setupContentProvider(SharedDataContentProvider.class, "com.example.game.id.shareddata");
        shadowOf(provider).setCallingPackage("com.example.puzzle");
        byte[] certificate = "example-puzzle-release-certificate".getBytes();
        PackageInfo puzzle = new PackageInfo();
        puzzle.packageName = "com.example.puzzle";
        puzzle.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(puzzle.signingInfo).setSignatures(new Signature[]{new Signature(certificate)});
        shadowOf(game.getPackageManager()).installPackage(puzzle);
        Uri accountsUri = new Uri.Builder().scheme("content").authority("com.example.game.id.shareddata")
                .appendPath("data").appendPath(com.sellerex.id.scid_plugin.SharedDataStorage.Companion.getKeySharedAccounts("prod"))
                .appendQueryParameter("env", "prod").build();
        try {
            provider.query(accountsUri, null, null, null, null);
            fail("refused");
        } catch (SecurityException expected) {
            // The certificate is on no whitelist.
        }
        // SHA-256 of the signature bytes as 32 upper-case hex pairs joined by colons, 95
        // characters; bytes 0x0A then 0xFF would start "0A:FF".
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        // Maps the calling package to that fingerprint, after which the same query returns a row.
        call(SCID, "updateAndroidWhitelist", Map.of("com.example.puzzle", fingerprint.toString()));
        try (Cursor cursor = provider.query(accountsUri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The stored accounts come back in the shared_accounts_value column and hold the
            // second account's email.
            assertTrue(cursor.getString(cursor.getColumnIndex("shared_accounts_value")).contains("grace@example.com"));
        }
        // The MIME type is a single item under the provider's authority.
        assertEquals("vnd.android.cursor.item/vnd.com.example.game.id.shareddata", provider.getType(accountsUri));
        // The key list holds the whitelisted package names.
        assertEquals(List.of("com.example.puzzle"), call(SCID, "getSharedAccountKeys", null));
    }

    @Test
    public void socialChannelAnswersAndAsksForThePushPermission() throws Exception {
        assertDeviceValues(SOCIAL);
        call(SOCIAL, "openAppSettings", null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

        // Denied, the status must be 0; granted first, the request must give the status read next,
        // which is not 0.
        shadowOf(game).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(0, call(SOCIAL, "getPushNotificationsPermissionStatus", null));
        shadowOf(game).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Object granted = call(SOCIAL, "requestPushNotificationsPermission", null);
        assertEquals(call(SOCIAL, "getPushNotificationsPermissionStatus", null), granted);
        assertFalse(granted.equals(0));
    }

    @Test
    public void scannersReadAQrCodeFromTheCameraOnce() throws Exception {
        // The camera feature and permission must both be present before the scanner will start.
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(game).grantPermissions(Manifest.permission.CAMERA);
        // A phone's sensor lies at 90 degrees; the code sits at the left of the 400x240 frame.
        BitMatrix code = new QRCodeWriter().encode("JOIN-CLAN-4711", BarcodeFormat.QR_CODE, 240, 240);
        // A white 400x240 frame with the 240x240 code drawn pixel by pixel into its left part,
        // black where the matrix is set.
        Bitmap picture = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFFFFFFF);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                picture.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File image = new File(game.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The frame's path and a sensor rotation of 90 go to ProcessCameraProvider through its
        // preferences file; commit writes them before the scanner starts.
        game.getSharedPreferences(ProcessCameraProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("image", image.getPath()).putInt("sensor_rotation", 90).commit();

        for (String plugin : new String[]{"com.sellerex.id.ScidPlugin", "com.sellerex.social.SocialPlugin"}) {
            String scanner = plugin + ".mobile_scanner/method";
            // The state each scanner reports before it is started.
            assertEquals(3, call(scanner, "state", null));
            List<Object> events = new ArrayList<>();
            // Events are decoded as envelopes and collected; the "listen" call subscribes so the
            // scanner has a sink to send into.
            dart.setDartMessageHandler(plugin + ".mobile_scanner/event", (message, reply) -> events.add(CODEC.decodeEnvelope(message)));
            call(plugin + ".mobile_scanner/event", "listen", null);

            Map<?, ?> started = (Map<?, ?>) call(scanner, "start", Map.of());
            // The 400x240 frame turned by 90 degrees is 240 wide, which start reports as width
            // 240.0.
            assertEquals(240.0, ((Map<?, ?>) started.get("size")).get("width"));
            // Starting again while running is an error with code "MobileScanner".
            assertEquals("MobileScanner", error(scanner, "start", Map.of()));
            call(scanner, "scanSingleCode", null);
            // Up to 300 rounds, each sleeping 10 ms and moving the looper clock on by 100 ms,
            // until the first event arrives.
            for (int i = 0; i < 300 && events.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            // The camera films on: twenty more frames give no second code.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            // Exactly one barcode event after the extra frames shows that single-code mode stops
            // after its first hit.
            assertEquals(plugin, List.of(Map.of("name", "barcode", "data", "JOIN-CLAN-4711")), events);
            // Stopping twice gives null both times, so a stop while already stopped is accepted.
            assertEquals(null, call(scanner, "stop", null));
            assertEquals(null, call(scanner, "stop", null));
        }
    }
}
