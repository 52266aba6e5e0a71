/*
 * Answers Dart method-channel calls with device, app, locale, memory, orientation and
 * notification-permission details, sending a reply from each handler. onAttachedToEngine must run
 * first, because it sets the lateinit context, resolver and channel that the handlers read. The
 * bound Activity is needed for the permission dialog, the settings screen and the rotation value.
 * A permission request is the only call not answered at once: its Result is held in
 * requestedPushNotificationsPermission and completed in onActivityResumed after the dialog closes.
 * If the activity or engine detaches while it is still held, it is completed with an error
 * instead.
 */
package com.sellerex.social.social_plugin

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.provider.Settings.Secure
import android.view.Surface
import android.view.WindowManager

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.TimeZone

class PlatformInterfacePlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    Application.ActivityLifecycleCallbacks {
    /**
     * Created in onAttachedToEngine; onDetachedFromEngine removes its handler so no further calls
     * reach this instance.
     */
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    private lateinit var contentResolver: ContentResolver
    /**
     * Holds at most one waiting permission request; it is set to null before or as it is answered,
     * so each Result is completed once.
     */
    private var requestedPushNotificationsPermission: Result? = null
    /**
     * Non-null only between onAttachedToActivity and onDetachedFromActivity; without it, handlers
     * return an error, skip the action or fall back to 0.
     */
    private var activity: Activity? = null
    /**
     * Filled on the first getDeviceId call and reused afterwards; a null lookup is tried again on
     * the next call.
     */
    private var androidId: String? = null

    companion object {
        /**
         * Passed to requestPermissions; the outcome is found by checking the status again in
         * onActivityResumed rather than by matching this code.
         */
        private const val pushNotificationsPermissionRequestCode = 0
        private const val channelName = "com.sellerex.social.SocialPlugin.platform_interface"
    }

    fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val buildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                // versionCode is deprecated, so it is read only below API 28, where
                // longVersionCode does not exist.
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            "${packageInfo.versionName}.$buildNumber"
        } catch (_: Exception) {
            "?.?.?"
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        contentResolver = flutterPluginBinding.applicationContext.contentResolver
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, channelName)
        channel.setMethodCallHandler(this)
    }

    /**
     * Completes a waiting permission request with an error so the Dart caller does not wait
     * forever.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        requestedPushNotificationsPermission?.error(
            "PushNotificationsPermission",
            "Plugin detached before the push notifications permission request completed.",
            null,
        )
        requestedPushNotificationsPermission = null
        channel.setMethodCallHandler(null)
    }

    /**
     * Each method name maps to one handler; any name not listed gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getDeviceId" -> handleGetDeviceId(result)
            "getSystemNameAndVersion" -> handleGetSystemNameAndVersion(result)
            "getAppVersion" -> handleGetAppVersion(result)
            "getBundleIdentifier" -> handleGetBundleIdentifier(result)
            "getDeviceModel" -> handleGetDeviceModel(result)
            "getAppName" -> handleGetAppName(result)
            "getTimeZone" -> handleGetTimeZone(result)
            "getPushNotificationsPermissionStatus" ->
                handleGetPushNotificationsPermissionStatus(result)

            "requestPushNotificationsPermission" ->
                handleRequestPushNotificationsPermission(result)

            "getTotalDeviceMemoryMb" -> handleGetTotalDeviceMemoryMb(result)
            "getOSCountry" -> handleGetOSCountry(result)
            "openAppSettings" -> handleOpenAppSettings(result)
            "getUiOrientation" -> handleGetUiOrientation(result)
            else -> result.notImplemented()
        }
    }

    fun handleGetDeviceId(result: Result) {
        if (androidId == null) {
            androidId = Secure.getString(contentResolver, Secure.ANDROID_ID)
        }
        result.success(androidId)
    }

    fun handleGetSystemNameAndVersion(result: Result) {
        result.success("Android ${Build.VERSION.RELEASE}")
    }

    fun handleGetAppVersion(result: Result) {
        result.success(getAppVersion(applicationContext))
    }

    fun handleGetBundleIdentifier(result: Result) {
        result.success(applicationContext.packageName)
    }

    fun handleGetDeviceModel(result: Result) {
        result.success(Build.MODEL)
    }

    /**
     * The label comes from the manifest through the package manager, so a string-resource label is
     * resolved to its text.
     */
    fun handleGetAppName(result: Result) {
        val appName =
            applicationContext.applicationInfo.loadLabel(applicationContext.packageManager)
                .toString()
        result.success(appName)
    }

    fun handleGetTimeZone(result: Result) {
        result.success(TimeZone.getDefault().id)
    }

    fun handleGetPushNotificationsPermissionStatus(result: Result) {
        result.success(getPushNotificationsPermissionStatusValue())
    }

    /**
     * Below API 33 there is no runtime notification permission, so the current status is returned
     * without an Activity or a dialog.
     */
    fun handleRequestPushNotificationsPermission(result: Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.success(getPushNotificationsPermissionStatusValue())
            return
        }

        val activity = activity
        if (activity == null) {
            result.error(
                "PushNotificationsPermission",
                "Unable to request push notifications permission without an active Activity.",
                null,
            )
            return
        }

        // A dialog is shown only for status 0; an existing grant (2) or a block or rationale case
        // (1) is returned at once.
        val currentStatus = getPushNotificationsPermissionStatusValue()
        if (currentStatus != 0) {
            result.success(currentStatus)
            return
        }

        // A second request while one is waiting gets an error; the stored Result is not replaced.
        if (requestedPushNotificationsPermission != null) {
            result.error(
                "PushNotificationsPermissionRequestOngoing",
                "Another push notifications permission request is already in progress.",
                null,
            )
            return
        }

        // Answered in onActivityResumed once the permission dialog closes.
        requestedPushNotificationsPermission = result
        // The dialog pauses the activity, and the activity resumes when the dialog closes; that
        // resume is what answers the stored Result.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            pushNotificationsPermissionRequestCode,
        )
    }

    fun handleGetTotalDeviceMemoryMb(result: Result) {
        try {
            val activityManager =
                applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // totalMem is in bytes and Long division truncates, e.g. 8,589,934,592 / 1,048,576 =
            // 8192.
            result.success(memoryInfo.totalMem / (1024 * 1024))
        } catch (_: Exception) {
            // Any failure reading memory info sends null instead of an error.
            result.success(null)
        }
    }

    fun handleGetOSCountry(result: Result) {
        val configuration = applicationContext.resources.configuration
        // Uses the country of the first locale in the app's current configuration.
        val country = configuration.locales[0]!!.country.toString()
        result.success(country)
    }

    fun handleOpenAppSettings(result: Result) {
        // Without an Activity nothing is opened, but success is still sent.
        activity?.let { activity ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // A package URI aims the settings screen at this app's details page.
                data = Uri.fromParts("package", activity.packageName, null)
            }
            activity.startActivity(intent)
        }
        result.success(null)
    }

    fun handleGetUiOrientation(result: Result) {
        result.success(getRotation())
    }

    // 2: enabled and granted, 1: blocked or rationale may be shown, 0: not yet requested.
    fun getPushNotificationsPermissionStatusValue(): Int {
        // Below API 33, only the system notification switch decides the result. From API 33 on, a
        // grant with notifications switched off gives 1, and a missing grant gives 0 or 1
        // depending on the rationale check.
        val notificationsEnabled = NotificationManagerCompat.from(applicationContext)
            .areNotificationsEnabled()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return if (notificationsEnabled) 2 else 1
        }

        val granted = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted && notificationsEnabled) return 2
        if (granted) return 1

        // The rationale check needs an Activity; "== true" turns the null from a missing Activity
        // into false, so that case yields 0.
        val shouldShowRationale = activity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(
                it,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        } == true
        if (shouldShowRationale) return 1
        return 0
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Registering on the Application reports resumes of every activity, so onActivityResumed
        // filters for the bound one.
        binding.activity.application?.registerActivityLifecycleCallbacks(this)
    }

    /**
     * A configuration change is handled as a full detach: a waiting request gets an error and the
     * callbacks are unregistered, and reattaching registers them again.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        // Unregisters before activity is cleared, because the Application is reached through it.
        activity?.application?.unregisterActivityLifecycleCallbacks(this)
        requestedPushNotificationsPermission?.error(
            "PushNotificationsPermission",
            "Activity detached before the push notifications permission request completed.",
            null,
        )
        requestedPushNotificationsPermission = null
        activity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        // Resumes of other activities are ignored, and a resume with no waiting request does
        // nothing.
        if (activity != this.activity) return
        val result = requestedPushNotificationsPermission ?: return
        requestedPushNotificationsPermission = null
        // The status is read fresh rather than taken from the dialog's answer, so it reflects both
        // the grant and the notification switch.
        result.success(getPushNotificationsPermissionStatusValue())
    }

    // Maps the display rotation to the orientation value sent over the channel.
    fun getRotation(): Int {
        // With no bound Activity the result is 0, the same as an unknown rotation.
        val activity = activity ?: return 0
        val display =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 the display comes from the Activity; older versions use the
                // deprecated WindowManager default display.
                activity.display!!
            } else {
                @Suppress("DEPRECATION")
                (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                    .defaultDisplay
            }
        return when (display.rotation) {
            Surface.ROTATION_0 -> 1
            // The mapping is ROTATION_0 → 1, ROTATION_180 → 2, ROTATION_270 → 3 and ROTATION_90 →
            // 4, e.g. a phone turned to ROTATION_90 sends 4.
            Surface.ROTATION_90 -> 4
            Surface.ROTATION_180 -> 2
            Surface.ROTATION_270 -> 3
            else -> 0
        }
    }
}
