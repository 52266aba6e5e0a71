/*
 * Bridges a Flutter method channel to one MobileScanner that is tied to a single Activity.
 * Construction opens the channel, creates the scanner, calls its onCreate and registers for
 * application-wide lifecycle callbacks. Each callback passes on only the owning activity's events,
 * forwarding them to the scanner. Method calls are dispatched to private helpers, while scanner
 * output leaves through the BarcodeHandler as maps with "name" and "data" keys. A pending
 * permission request is parked until the activity resumes, and dispose undoes the registration,
 * releases the scanner and fails any request still waiting.
 */
package com.sellerex.social.social_plugin

import android.Manifest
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

import com.sellerex.id.scid_plugin.AlreadyStarted
import com.sellerex.id.scid_plugin.AlreadyStopped
import com.sellerex.id.scid_plugin.BarcodeHandler
import com.sellerex.id.scid_plugin.CameraError
import com.sellerex.id.scid_plugin.MobileScanner
import com.sellerex.id.scid_plugin.NoCamera
import com.sellerex.social.social_plugin.mobile_scanner.objects.MobileScannerStartParameters

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry

class MobileScannerHandler(
    private val activity: Activity,
    private val barcodeHandler: BarcodeHandler,
    binaryMessenger: BinaryMessenger,
    textureRegistry: TextureRegistry,
) : MethodCallHandler, Application.ActivityLifecycleCallbacks {
    /**
     * Assigned in init and cleared by dispose; while it is null, onMethodCall rejects every call.
     */
    private var mobileScanner: MobileScanner?
    private var methodChannel: MethodChannel? = null

    /// Sends a barcode event.
    private val callback: (String) -> Unit =
        { data -> barcodeHandler.publishEvent(mapOf("name" to "barcode", "data" to data)) }


    /// Sends a barcode error event.
    private val errorCallback: (String) -> Unit =
        { data -> barcodeHandler.publishEvent(mapOf("name" to "error", "data" to data)) }


    /// Sends a rotation state event.
    private val rotationStateCallback: (Int) -> Unit =
        { rotation -> barcodeHandler.publishEvent(mapOf("name" to "rotation", "data" to rotation)) }

    /**
     * The reply of the single in-flight "request" call; it is answered in onActivityResumed or
     * failed in dispose, then reset to null.
     */
    private var requestedCameraAccess: Result? = null

    /// Checks whether the device has a camera and the app declares the camera permission.
    private fun canShowScanCode(context: Context): Boolean {
        val manager = context.packageManager

        // Without a camera feature, the package lookup below is skipped entirely.
        if (!manager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return false
        }


        try {
            val info = manager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            )
            // A null list means the app declares no permissions at all, which counts as not
            // declaring the camera permission.
            val permissions = info.requestedPermissions ?: return false

            for (p in permissions) {
                if (Manifest.permission.CAMERA == p) {
                    return true
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }


        return false
    }


    /**
     * The lifecycle callbacks are unregistered first so that no further events reach the scanner
     * while it is being destroyed.
     */
    fun dispose() {
        activity.application.unregisterActivityLifecycleCallbacks(this)

        methodChannel?.setMethodCallHandler(null)

        methodChannel = null

        mobileScanner?.onDestroy()

        mobileScanner = null

        // A Flutter result must be answered, so a request still waiting gets an error here instead
        // of never completing on the Dart side.
        requestedCameraAccess?.error(
            "MobileScanner",
            "Plugin disposed before responding.",
            null
        )

        requestedCameraAccess = null
    }

    /// Return permission code.
    ///
    /// 0 - permission is not granted
    /// 1 - no camera or the permission is not declared
    /// 3 - permission is granted
    private fun getCameraPermissionStatus(): Int {
        // If this device does not show a ScanCode button, let's return 1 as permission is denied automatically.
        if (!canShowScanCode(activity)) {
            // Returned without checking the runtime grant; the three codes are 0, 1 and 3, and 2
            // is never produced.
            return 1
        }


        val status = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)

        if (status == PackageManager.PERMISSION_GRANTED) {
            return 3
        }

        return 0
    }


    /**
     * Property initializers and init blocks run in declaration order, so the three callback
     * lambdas already exist when MobileScanner receives them.
     */
    init {
        methodChannel =
            MethodChannel(
                binaryMessenger,
                "com.sellerex.social.SocialPlugin.mobile_scanner/method"
            )

        methodChannel!!.setMethodCallHandler(this)

        mobileScanner =
            MobileScanner(
                activity,
                textureRegistry,
                rotationStateCallback,
                callback,
                errorCallback
            )

        // The lifecycle callbacks are registered only afterwards, so the scanner's first onCreate
        // is invoked here directly.
        mobileScanner!!.onCreate()

        activity.application.registerActivityLifecycleCallbacks(this)
    }


    override fun onActivityCreated(
        createdActivity: Activity,
        savedInstanceState: Bundle?,
    ) {
        // Registration is on the Application, so these callbacks fire for every activity; the
        // identity check keeps other activities from driving the scanner.
        if (createdActivity != activity) {
            return
        }

        mobileScanner?.onCreate()
    }

    override fun onActivityDestroyed(destroyedActivity: Activity) {
        if (destroyedActivity != activity) {
            return
        }

        mobileScanner?.onDestroy()
    }

    override fun onActivityPaused(pausedActivity: Activity) {
        if (pausedActivity != activity) {
            return
        }

        mobileScanner?.onPause()
    }

    override fun onActivityResumed(resumedActivity: Activity) {
        if (resumedActivity != activity) {
            return
        }

        // Copying and clearing the field before replying lets a new request start and guarantees
        // this result is answered only once.
        val requestedCameraAccess = requestedCameraAccess

        this.requestedCameraAccess = null

        // "request" replies with a Boolean, whereas "state" replies with the integer codes from
        // getCameraPermissionStatus.
        requestedCameraAccess?.success(
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )

        mobileScanner?.onResume()
    }

    override fun onActivitySaveInstanceState(
        savedActivity: Activity,
        outState: Bundle,
    ) {
    }

    override fun onActivityStarted(startedActivity: Activity) {
        if (startedActivity != activity) {
            return
        }

        mobileScanner?.onStart()
    }

    override fun onActivityStopped(stoppedActivity: Activity) {
        if (stoppedActivity != activity) {
            return
        }

        mobileScanner?.onStop()
    }


    override fun onMethodCall(
        call: MethodCall,
        result: Result,
    ) {
        // This is reached after dispose, because dispose sets the scanner to null.
        if (mobileScanner == null) {
            result.error(
                "MobileScanner",
                "Called ${call.method} before initializing.",
                null
            )

            return
        }


        when (call.method) {
            "start" -> start(call, result)
            "stop" -> stop(result)
            "state" -> result.success(getCameraPermissionStatus())
            "request" -> requestCameraAccess(result)
            "scanSingleCode" -> scanSingleCode(result)
            else -> result.notImplemented()
        }
    }

    private fun requestCameraAccess(result: Result) {
        // Only the first request is kept; later ones fail immediately, so the parked result is
        // never overwritten.
        if (requestedCameraAccess != null) {
            // handle multiple requests only send error for later requests while the first is not completed yet.
            result.error(
                "CameraPermissionsRequestOngoing",
                "Another request is ongoing and multiple requests cannot be handled at once.",
                null,
            )

            return
        }

        requestedCameraAccess = result
        // The answer is not sent from a permission-result callback but from onActivityResumed,
        // which rereads the granted state.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            0
        )
    }


    private fun scanSingleCode(result: Result) {
        // Success is returned at once without waiting for a scan; any code found later arrives as
        // a "barcode" event through callback.
        mobileScanner?.scanSingleCode()

        result.success(null)
    }


    private fun start(call: MethodCall, result: Result) {
        // Width and height are accepted only as Doubles, so {"width": 300.0, "height": 200.0}
        // gives Size(300, 200), while an integer or a missing key yields a null size.
        val viewFinderSize: Size? =
            call.argument<Map<*, *>>("viewFinderSize")?.let {
                val width = (it["width"] as? Double)?.toInt()
                val height = (it["height"] as? Double)?.toInt()

                if (width != null && height != null) Size(
                    width,
                    height
                ) else null
            }


        val scanWindowSize: Size? =
            call.argument<Map<*, *>>("scanWindowSize")?.let {
                val width = (it["width"] as? Double)?.toInt()
                val height = (it["height"] as? Double)?.toInt()

                if (width != null && height != null) Size(width, height) else null
            }

        // The scanner may call back off the main thread, so both replies are posted to the main
        // looper, where Flutter results must be sent.
        mobileScanner?.start(
            viewFinderSize,
            scanWindowSize,
            { startParameters: MobileScannerStartParameters ->
                Handler(Looper.getMainLooper()).post {
                    result.success(
                        mapOf(
                            "textureId" to startParameters.id,
                            "rotation" to startParameters.rotation,
                            "size" to mapOf(
                                "width" to startParameters.width,
                                "height" to startParameters.height
                            )
                        )
                    )
                }
            },
            { e: Exception ->
                Handler(Looper.getMainLooper()).post {
                    // Every failure uses the code "MobileScanner", and only the message differs by
                    // exception type.
                    result.error(
                        "MobileScanner",
                        when (e) {
                            is AlreadyStarted -> "Called start() while already started"
                            is CameraError -> "Error occurred when setting up camera!"
                            is NoCamera -> "No camera found or failed to open camera!"
                            else -> "Unknown error occurred."
                        },
                        null
                    )
                }
            },
        )
    }

    /**
     * Stopping twice is not an error for the caller: AlreadyStopped is answered with success, and
     * other exceptions propagate.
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
     * Empty; it exists only as a named companion with no members.
     */
    companion object
}
