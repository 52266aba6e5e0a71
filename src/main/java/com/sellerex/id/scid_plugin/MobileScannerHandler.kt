/*
 * Connects a Flutter method channel to a MobileScanner for one Activity. It answers "state",
 * "request", "scanSingleCode", "start" and "stop" calls, and sends barcodes, errors and rotation
 * changes back as name/data events through BarcodeHandler. The constructor registers the channel
 * handler, creates the scanner and calls its onCreate, and subscribes to application-wide activity
 * lifecycle callbacks, which it filters to its own activity to drive the scanner. A permission
 * request keeps its Result until the activity next resumes. dispose reverses the registrations,
 * destroys the scanner and fails any pending request.
 */
package com.sellerex.id.scid_plugin

import android.Manifest.permission
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry

class MobileScannerHandler(private val activity: Activity, private val barcodeHandler: BarcodeHandler, binaryMessenger: BinaryMessenger, textureRegistry: TextureRegistry) : MethodCallHandler, Application.ActivityLifecycleCallbacks {

  private var methodChannel: MethodChannel? = null
  /**
   * Set at construction and cleared only by dispose, and every use goes through ?., so after
   * dispose scanner calls do nothing.
   */
  private var mobileScanner: MobileScanner?

  private val callback: (String) -> Unit = { barcode: String ->
      barcodeHandler.publishEvent(mapOf("name" to "barcode", "data" to barcode))
  }

  /**
   * Each event callback wraps its value in a map with "name" and "data" keys and hands it to
   * barcodeHandler.publishEvent.
   */
  private val errorCallback: (String) -> Unit = { error: String ->
    barcodeHandler.publishEvent(mapOf("name" to "error", "data" to error))
  }

  private val rotationStateCallback: (Int) -> Unit = { rotation: Int ->
    barcodeHandler.publishEvent(mapOf("name" to "rotation", "data" to rotation))
  }

  /**
   * Property initializers run in declaration order, so the three callbacks above already exist
   * when the scanner is built here.
   */
  init {
    methodChannel = MethodChannel(binaryMessenger, "com.sellerex.id.ScidPlugin.mobile_scanner/method").apply {
      setMethodCallHandler(this@MobileScannerHandler)
    }

    mobileScanner = MobileScanner(activity, textureRegistry, rotationStateCallback, callback, errorCallback).apply {
      onCreate()
    }

    // This receives callbacks for every activity in the application, so each override compares
    // against this.activity. dispose must unregister it, or the application keeps this handler
    // reachable.
    activity.application.registerActivityLifecycleCallbacks(this)
  }

  /**
   * A non-null value means one permission request is in flight. It is cleared in onActivityResumed
   * or dispose.
   */
  private var requestedCameraAccess: Result? = null

  /**
   * Returns true only when the device has a camera feature and the app's own package info lists
   * the CAMERA permission. Otherwise, including when the lookup throws NameNotFoundException, it
   * returns false.
   */
  private fun canShowScanCode(context: Context): Boolean {
    val packageManager = context.packageManager

    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      return false
    }

    try {
      val info = packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
      // requestedPermissions is null when the app declares none, which falls through to false.
      info.requestedPermissions?.forEach {
        if (it == permission.CAMERA) {
          return true
        }
      }
    } catch (e: PackageManager.NameNotFoundException) {
      // In case packageManager.getPackageInfo actually fails...
    }

    return false
  }

  /**
   * The no-camera check comes first, so a device without a camera reports 1 even if the permission
   * was granted.
   */
  private fun getCameraPermissionStatus(): Int {
    return when {
      !canShowScanCode(activity) -> NO_CAMERA
      ContextCompat.checkSelfPermission(activity,
        permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> PERMISSION_GRANTED
      else -> PERMISSION_NOT_GRANTED
    }
  }

  private fun requestCameraAccess(result: Result) {
    // A second request while one is pending fails at once, and the first Result stays pending.
    if (requestedCameraAccess != null) {
      result.error("CameraPermissionsRequestOngoing", "Another request is ongoing and multiple requests cannot be handled at once.", null)
      return
    }

    requestedCameraAccess = result
    // The grant is not read from a permission result callback here. onActivityResumed answers the
    // stored Result from a fresh permission check.
    ActivityCompat.requestPermissions(activity, arrayOf(permission.CAMERA), 0)
  }

  private fun scanSingleCode(result: Result) {
    mobileScanner?.scanSingleCode()
    // Replies right away, without waiting for a code to be scanned.
    result.success(null)
  }

  private fun start(call: MethodCall, result: Result) {
    // Sizes must arrive as Doubles and are truncated, so width 320.7 and height 240.0 give
    // Size(320, 240). If either is missing or not a Double, the whole size is null.
    val viewFinderSize = call.argument<Map<String, Any>>("viewFinderSize")?.let {
      val width = (it["width"] as? Double)?.toInt()
      val height = (it["height"] as? Double)?.toInt()
      when {
        width == null || height == null -> null
        else -> Size(width, height)
      }
    }
    val scanWindowSize = call.argument<Map<String, Any>>("scanWindowSize")?.let {
      val width = (it["width"] as? Double)?.toInt()
      val height = (it["height"] as? Double)?.toInt()
      when {
        width == null || height == null -> null
        else -> Size(width, height)
      }
    }

    // Both outcomes are posted to the main looper, so the Result is answered on the main thread
    // whatever thread MobileScanner calls back on.
    mobileScanner?.start(viewFinderSize, scanWindowSize, {
      val startParameters = it
        Handler(Looper.getMainLooper()).post {
        result.success(mapOf(
          "textureId" to startParameters.id,
          "rotation" to startParameters.rotation,
          "size" to mapOf(
            "width" to startParameters.width,
            "height" to startParameters.height
          )
        ))
      }
    }, { error ->
      Handler(Looper.getMainLooper()).post {
        val code = "MobileScanner"
        // Every error uses the code "MobileScanner"; only the message depends on the error type,
        // with a generic text for unlisted types.
        val message = when (error) {
          is AlreadyStarted -> "Called start() while already started"
          is CameraError -> "Error occurred when setting up camera!"
          is NoCamera -> "No camera found or failed to open camera!"
          else -> "Unknown error occurred."
        }
        result.error(code, message, null)
      }
    })

  }

  /**
   * AlreadyStopped is treated as success, so calling stop twice does not fail on the Dart side.
   * Other exceptions are not caught.
   */
  private fun stop(result: Result) {
    try {
      mobileScanner?.stop()
      result.success(null)
    } catch (e: AlreadyStopped) {
      result.success(null)
    }
  }

  /**
   * Unregisters listeners before destroying the scanner, so no lifecycle callback reaches it
   * afterwards.
   */
  fun dispose() {
    activity.application.unregisterActivityLifecycleCallbacks(this)

    methodChannel?.setMethodCallHandler(null)
    methodChannel = null

    mobileScanner?.onDestroy()
    mobileScanner = null

    // Fails the pending permission Result so its caller still gets an answer.
    requestedCameraAccess?.error("MobileScanner", "Plugin disposed before responding.", null)
    requestedCameraAccess = null
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    if (activity == this.activity) {
      mobileScanner?.onCreate()
    }
  }

  /**
   * The scanner is destroyed but kept, so a later onActivityCreated for the same activity calls
   * onCreate on the same instance again.
   */
  override fun onActivityDestroyed(activity: Activity) {
    if (activity == this.activity) {
      mobileScanner?.onDestroy()
    }
  }

  override fun onActivityPaused(activity: Activity) {
    if (activity == this.activity) {
      mobileScanner?.onPause()
    }
  }

  override fun onActivityResumed(activity: Activity) {
    if (activity == this.activity) {
      // Reads and clears the field before replying, so a new request can start. Any resume answers
      // a pending request with true or false, not only the one after the dialog.
      val result = requestedCameraAccess
      requestedCameraAccess = null
      result?.success(ContextCompat.checkSelfPermission(activity, permission.CAMERA) == PackageManager.PERMISSION_GRANTED)

      mobileScanner?.onResume()
    }
  }

  /**
   * No state is saved.
   */
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
  }

  override fun onActivityStarted(activity: Activity) {
    if (activity == this.activity) {
      mobileScanner?.onStart()
    }
  }

  override fun onActivityStopped(activity: Activity) {
    if (activity == this.activity) {
      mobileScanner?.onStop()
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Covers calls that arrive after dispose cleared the scanner.
    if (mobileScanner == null) {
      result.error("MobileScanner", "Called ${call.method} before initializing.", null)
      return
    }

    when (call.method) {
      "state" -> result.success(getCameraPermissionStatus())
      "request" -> requestCameraAccess(result)
      "scanSingleCode" -> scanSingleCode(result)
      "start" -> start(call, result)
      "stop" -> stop(result)
      else -> result.notImplemented()
    }
  }

  companion object {
    /**
     * These are the integers the "state" call returns.
     */
    private const val NO_CAMERA = 1
    private const val PERMISSION_GRANTED = 3
    private const val PERMISSION_NOT_GRANTED = 0
  }
}
