/*
 * Answers Flutter method-channel calls from Dart with app, device, locale and memory details, and
 * stores encrypted key-value strings and shared account lists. onAttachedToEngine must run first:
 * it fills the lateinit context, resolver and channel, builds the encrypted storage and starts a
 * Play Store country observer. onMethodCall then routes each method name to a handler that replies
 * through the given Result. The attached Activity, set by the ActivityAware callbacks, is used
 * only for the screen rotation and for opening app settings. The observer fills playStoreCountry
 * in the background, so store-country requests return null until it reports.
 */
package com.sellerex.id.scid_plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Surface
import android.view.WindowManager

import com.sellerex.id.scid_plugin.platform_interface.SharedAccountStorage
import com.sellerex.id.scid_plugin.platform_interface.SharedDataWhitelist

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result

import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlatformInterfacePlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  private lateinit var channel: MethodChannel
  private lateinit var contentResolver: ContentResolver
  private lateinit var applicationContext: Context

  private var activity: Activity? = null
  /**
   * Left null when construction fails in onAttachedToEngine; getString then returns null and
   * putString reports success without writing anything.
   */
  private var encryptedStorage: EncryptedStorage? = null
  /**
   * Cached after the first read, so later getDeviceId calls skip the settings lookup.
   */
  private var androidId: String? = null

  private var playStoreCountryObserver: PlayStoreCountryObserver? = null
  /**
   * Null until the observer calls back; a failure Result and a null country both reach Dart as
   * null through getOrNull.
   */
  private var playStoreCountry: kotlin.Result<String?>? = null

  private fun getAppVersion(context: Context): String {
    try {
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      val versionCode =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
          } else {
            @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
          }
      return "${packageInfo.versionName}.$versionCode"
    } catch (e: Exception) {
      return "?.?.?"
    }
  }

  /**
   * Returns 0 when no activity is attached. Otherwise it maps the display rotation to 1 for 0°, 2
   * for 180°, 3 for 270° and 4 for 90°, and any other value to 0.
   */
  private fun getRotation(): Int {
    val display =
        if (activity == null) {
          return 0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // On API 30 and above the display comes from the activity itself; older versions fall
          // back to the window manager's default display.
          activity!!.display!!
        } else {
          @Suppress("DEPRECATION")
          (activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }
    return when (display.rotation) {
      Surface.ROTATION_0 -> 1
      Surface.ROTATION_90 -> 4 // android is weird
      Surface.ROTATION_180 -> 2
      Surface.ROTATION_270 -> 3
      else -> 0
    }
  }

  private fun handleGetAppName(result: Result) {
    result.success(
        applicationContext.applicationInfo
            .loadLabel(applicationContext.packageManager)
            .toString())
  }

  private fun handleGetAppStoreCountry(result: Result) {
    result.success(playStoreCountry?.getOrNull())
  }

  private fun handleGetAppVersion(result: Result) {
    result.success(getAppVersion(applicationContext))
  }

  private fun handleGetBundleIdentifier(result: Result) {
    result.success(applicationContext.packageName)
  }

  @SuppressLint("HardwareIds")
  private fun handleGetDeviceId(result: Result) {
    if (androidId == null) {
      androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }
    result.success(androidId)
  }

  private fun handleGetDeviceModel(result: Result) {
    result.success(Build.MODEL)
  }

  private fun handleGetOSCountry(result: Result) {
    val localeList = applicationContext.resources.configuration.locales
    // Only the first configured locale is used, and its region code is returned as a string.
    val primaryLocale = localeList[0]
    result.success("${primaryLocale.country}")
  }

  private fun handleGetSharedAccountKeys(result: Result) {
    val task = SharedDataWhitelist.getInstance(applicationContext).getWhitelistPackages()
        .nullAfter(5_000)
    task.subscribeUiWith(
        /* context = */ applicationContext,
        { packages: List<String>?
          ->
          result.success(packages?.filter { it != this@subscribeUiWith.applicationContext.packageName }
              .orEmpty())
        },
        {
          Log.e("ScidPlugin", "Failed to load shared account keys $it", it)
          result.success(emptyList<String>())
        },
    )
  }

  private fun handleGetSharedAccounts(call: MethodCall, result: Result) {
    // All three arguments are required; a missing one throws here on the calling thread, before
    // any coroutine starts.
    val environment = call.argument<String>("environment")!!
    val scidEnvironment = call.argument<String>("scidEnvironment")!!
    val key = call.argument<String>("key")!!

    // Each call creates a new IO scope that the plugin does not cancel. Replies are switched back
    // to Main because Flutter channel results must be sent on the main thread.
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val accounts = SharedAccountStorage(applicationContext, environment, scidEnvironment)
          .loadSharedAccounts(key)
          .await()
        withContext(Dispatchers.Main) {
          // Each loaded account is turned into a map with jsonMap so it can cross the channel.
          result.success(accounts.map { it.jsonMap() })
        }
      } catch (e: Exception) {
        // Errors are logged and turned into an empty list, so Dart cannot tell a failure from
        // having no accounts.
        Log.e("ScidPlugin", "Failed to load shared accounts $e", e)
        withContext(Dispatchers.Main) {
          result.success(emptyList<Map<String, Any?>>())
        }
      }
    }
  }

  private fun handleGetSimCountry(result: Result) {
    // The safe cast yields null when the telephony service is missing, and that null is what Dart
    // receives.
    val telephonyManager =
        applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    if (telephonyManager != null) {
      result.success(telephonyManager.simCountryIso)
    } else {
      result.success(null)
    }
  }

  private fun handleGetString(call: MethodCall, result: Result) {
    // The call's whole argument is the key string, not a map.
    val key = call.arguments<String>()!!
    val task = task { encryptedStorage?.get(key) }
    task.subscribeUiWith(
        applicationContext,
        { value: String? ->
          result.success(value)
        },
        {
          Log.e("ScidPlugin", "Failed to get string $it", it)
          result.error("Failed to get string", it.message, null)
        },
    )
  }

  private fun handleGetSystemNameAndVersion(result: Result) {
    result.success("Android ${Build.VERSION.RELEASE}")
  }

  private fun handleGetTimeZone(result: Result) {
    result.success(TimeZone.getDefault().id)
  }

  private fun handleGetTotalDeviceMemoryMb(result: Result) {
    try {
      val activityManager =
          applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val memoryInfo = ActivityManager.MemoryInfo()
      activityManager.getMemoryInfo(memoryInfo)
      // Converts bytes to whole mebibytes with integer division, for example 8,000,000,000 /
      // 1,048,576 gives 7629. The product is Int but totalMem is Long, so the result is Long.
      result.success(memoryInfo.totalMem / (1024 * 1024))
    } catch (e: Exception) {
      result.success(null)
    }
  }

  private fun handleGetUiOrientation(result: Result) {
    result.success(getRotation())
  }

  private fun handleOpenAppSettings(result: Result) {
    // With no attached activity nothing is launched, yet the call still reports success.
    activity?.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity!!.packageName, null),
        )
    )
    result.success(null)
  }

  private fun handlePutString(call: MethodCall, result: Result) {
    val key = call.argument<String>("key")!!
    // Only the key is required; value may be null and is passed to the storage as is.
    val value = call.argument<String>("value")

    val task = task { encryptedStorage?.put(key, value) }
    task.subscribeUiWith(
        applicationContext,
        { _: Unit? ->
          result.success(null)
        },
        {
          Log.e("ScidPlugin", "Failed to put string $it", it)
          result.error("Failed to put string", it.message, null)
        },
    )
  }

  private fun handleSetSharedAccounts(call: MethodCall, result: Result) {
    val environment = call.argument<String>("environment")!!
    val scidEnvironment = call.argument<String>("scidEnvironment")!!
    // A missing accounts argument saves an empty list. Each entry is converted with
    // IdAccount.fromMap, and a failure in that step becomes a channel error.
    val accounts = call.argument<List<Map<String, String>>>("accounts")

    CoroutineScope(Dispatchers.IO).launch {
      try {
        val storage = SharedAccountStorage(applicationContext, environment, scidEnvironment)
        storage.saveAccounts(accounts?.map { IdAccount.fromMap(it) } ?: emptyList())
        withContext(Dispatchers.Main) {
          result.success(null)
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          result.error("Failed to save shared accounts", e.message, null)
        }
      }
    }
  }

  private fun handleUpdateAndroidWhitelist(call: MethodCall, result: Result) {
    val whitelist = SharedDataWhitelist.getInstance(applicationContext)
    // The whole argument map is passed to the whitelist, and success is reported as soon as update
    // returns.
    @Suppress("UNCHECKED_CAST") val newWhitelist = call.arguments as Map<String, String>
    whitelist.update(newWhitelist)
    result.success(null)
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // Assigned first because the storage and the observer below both need the application context.
    this.applicationContext = flutterPluginBinding.applicationContext
    this.contentResolver = flutterPluginBinding.applicationContext.contentResolver
    // A storage failure is logged and does not stop the plugin from attaching; storage handlers
    // then run without storage.
    this.encryptedStorage =
        try {
          EncryptedStorage(applicationContext, "com.sellerex.id.scid_plugin.ScidPlugin")
        } catch (e: Exception) {
          Log.e("ScidPlugin", "Failed to create encrypted storage $e", e)
          null
        }
    this.channel =
        MethodChannel(flutterPluginBinding.binaryMessenger, "com.sellerex.id.ScidPlugin.platform_interface")
    channel.setMethodCallHandler(this)

    // The callbacks overwrite playStoreCountry with each report. onError drops the given message
    // and stores a generic failure.
    playStoreCountryObserver =
        PlayStoreCountryObserver(
            applicationContext,
            object : PlayStoreCountryCallback {
              override fun onCountryRetrieved(country: String?) {
                playStoreCountry = kotlin.Result.success(country)
              }

              override fun onError(errorMessage: String) {
                playStoreCountry = kotlin.Result.failure(Exception("Failed to get appstore country"))
              }
            },
        )
  }

  /**
   * Stops the observer and clears the handler so no further calls reach this instance. The channel
   * and context fields are left as they are.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    playStoreCountryObserver?.disconnect()
    playStoreCountryObserver = null
    channel.setMethodCallHandler(null)
  }

  /**
   * Unknown method names get notImplemented, which Dart sees as a MissingPluginException.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getAppName" -> handleGetAppName(result)
      "getAppStoreCountry" -> handleGetAppStoreCountry(result)
      "getAppVersion" -> handleGetAppVersion(result)
      "getBundleIdentifier" -> handleGetBundleIdentifier(result)
      "getDeviceId" -> handleGetDeviceId(result)
      "getDeviceModel" -> handleGetDeviceModel(result)
      "getOSCountry" -> handleGetOSCountry(result)
      "getSharedAccountKeys" -> handleGetSharedAccountKeys(result)
      "getSharedAccounts" -> handleGetSharedAccounts(call, result)
      "getSimCountry" -> handleGetSimCountry(result)
      "getString" -> handleGetString(call, result)
      "getSystemNameAndVersion" -> handleGetSystemNameAndVersion(result)
      "getTimeZone" -> handleGetTimeZone(result)
      "getTotalDeviceMemoryMb" -> handleGetTotalDeviceMemoryMb(result)
      "getUiOrientation" -> handleGetUiOrientation(result)
      "openAppSettings" -> handleOpenAppSettings(result)
      "putString" -> handlePutString(call, result)
      "setSharedAccounts" -> handleSetSharedAccounts(call, result)
      "updateAndroidWhitelist" -> handleUpdateAndroidWhitelist(call, result)
      else -> result.notImplemented()
    }
  }

  // --- ActivityAware ---

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  /**
   * A configuration change is handled like a full detach, so getUiOrientation returns 0 and
   * openAppSettings does nothing until the activity is reattached.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    activity = null
  }
}
