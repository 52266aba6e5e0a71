/*
 * Runs the back camera through CameraX, showing its preview on a Flutter texture and decoding QR
 * codes from an analysis stream with a ZXing reader. start checks permission, then binds the
 * preview and analysis to this object as lifecycle owner, and reports frame size, rotation and
 * texture id through a callback. captureOutput reports display rotation changes on every frame.
 * While scanCode is set, it decodes a centred crop on a background coroutine and posts results or
 * errors back to the main thread. The caller drives the lifecycle state through the onX methods,
 * arms a single scan with scanSingleCode, and calls stop to unbind everything and release the
 * texture.
 */
package com.sellerex.id.scid_plugin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sellerex.social.social_plugin.mobile_scanner.objects.MobileScannerStartParameters
import io.flutter.view.TextureRegistry
import kotlin.jvm.Volatile
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * CameraX use cases bound in start follow this registry's state, so the camera is active only
 * while the onX methods hold the state at STARTED or above.
 */
class MobileScanner(
        private val activity: Activity,
        private val textureRegistry: TextureRegistry,
        private val rotationStateCallback: (Int) -> Unit,
        internal val mobileScannerCallback: (String) -> Unit,
        internal val mobileScannerErrorCallback: (String) -> Unit
) : LifecycleOwner {

    // Configuration
    internal var viewFinderSize: Size? = null
    /**
     * Both sizes are written when start succeeds and read by the analysis coroutine to size the
     * crop; null falls back to the full camera frame.
     */
    internal var scanWindowSize: Size? = null

    private val lifecycleRegistry = LifecycleRegistry(this)

    /**
     * cameraProvider, preview, camera and textureEntry are set inside start's listener and cleared
     * together by stop.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    internal var camera: Camera? = null

    /**
     * A new entry is created on every start, its id is handed to Flutter, and stop releases it.
     */
    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null

    /**
     * One reader is shared by every decode, so it is reset before each attempt and again in stop.
     */
    internal val reader = QRCodeReader()

    /**
     * Holds the last reported rotation in degrees, so the analyzer fires rotationStateCallback
     * only when the value changes.
     */
    var currentRotation: Int = 0

    /**
     * Written by scanSingleCode, read on the main executor and cleared on a Default-dispatcher
     * thread, hence volatile.
     */
    @Volatile
    var scanCode = false

    /**
     * Converts the display's Surface rotation constant to degrees, treating any unknown value as
     * 0; from API 30 it needs the activity to have a display.
     */
    private val rotation: Int
        get() {
            val currentRotation: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                currentRotation = activity.display!!.rotation
            } else {
                @Suppress("DEPRECATION")
                val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                @Suppress("DEPRECATION")
                currentRotation = wm.defaultDisplay.rotation
            }

            return when (currentRotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
        }

    /**
     * Preview is assigned before the camera is bound, so a failed bind leaves preview set and this
     * stays false.
     */
    private val isStopped: Boolean
        get() = camera == null && preview == null

    private val readerScope = CoroutineScope(Dispatchers.Default)

    /**
     * Scales the scan window from view-finder units into camera pixels with one ratio, so aspect
     * is kept, then clamps to the frame. Example: a 720x1280 camera and a 1080x1920 finder have
     * equal aspect, so the height ratio is 1280/1920 ≈ 0.667 and a 540x540 window becomes 360x360.
     */
    fun calculateAdjustedScanSize(cameraSize: Size, viewFinderSize: Size?, scanWindowSize: Size?): Pair<Int, Int> {
        val actualViewFinderSize = viewFinderSize ?: Size(cameraSize.width, cameraSize.height)
        val actualScanWindowSize = scanWindowSize ?: actualViewFinderSize

        val widthRatio: Float
        val heightRatio: Float

        // If the finder is relatively wider than the camera, the widths are matched; otherwise the
        // heights are. Example: a 1080x1080 finder on 720x1280 gives 1.0 > 0.5625, so the ratio is
        // 720/1080.
        if (actualViewFinderSize.width / actualViewFinderSize.height.toFloat() > cameraSize.width / cameraSize.height.toFloat()) {
            widthRatio = cameraSize.width / actualViewFinderSize.width.toFloat()
            heightRatio = widthRatio
        } else {
            widthRatio = cameraSize.height / actualViewFinderSize.height.toFloat()
            heightRatio = widthRatio
        }

        return Pair(
                min((actualScanWindowSize.width * widthRatio).toInt(), cameraSize.width),
                min((actualScanWindowSize.height * heightRatio).toInt(), cameraSize.height)
        )
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    fun onCreate() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    /**
     * Pausing drops only to STARTED, so the bound camera keeps running; onStop, at CREATED, is
     * what halts it.
     */
    fun onPause() {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    fun onResume() {
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    fun onStart() {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    fun onStop() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    /**
     * Arms one decode; the flag clears after the first non-empty result, so each further scan
     * needs another call.
     */
    fun scanSingleCode() {
        scanCode = true
    }

    /**
     * Starts the camera and analysis use cases.
     */
    fun start(
            viewFinderSize: Size?,
            scanWindowSize: Size?,
            mobileScannerStartedCallback: (MobileScannerStartParameters) -> Unit,
            mobileScannerErrorCallback: (Exception) -> Unit,
    ) {
        // Failures are reported through the callback rather than thrown.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            mobileScannerErrorCallback.invoke(SecurityException("Camera permission not granted"))
            return
        }

        // Treated as started only when a camera is bound, the preview exists and the texture is
        // still live.
        if (camera?.cameraInfo != null && preview != null && textureEntry?.surfaceTexture()?.isReleased == false) {
            mobileScannerErrorCallback.invoke(AlreadyStarted())
            return
        }
        // A released texture that is still held cannot be reused.
        if (textureEntry?.surfaceTexture()?.isReleased == true) {
            mobileScannerErrorCallback.invoke(CameraError())
            return
        }

        // Setup the camera

        onResume()

        // onResume has already moved the registry to RESUMED, so the use cases go live as soon as
        // they are bound. Everything in the listener runs later on the main executor, so start
        // returns before the camera is ready.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
        val executor = ContextCompat.getMainExecutor(activity)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            this.cameraProvider = cameraProvider
            if (cameraProvider == null) {
                mobileScannerErrorCallback.invoke(CameraError())
                return@addListener
            }

            // Clears any use cases already bound to the process-wide provider before rebinding.
            cameraProvider.unbindAll()

            // A start retried after a failed binding releases the texture the failed one made.
            textureEntry?.release()
            textureEntry = textureRegistry.createSurfaceTexture()

            // Sizes the texture buffer to the resolution CameraX requests and wraps it in a
            // Surface; requests are ignored once stopped.
            val surfaceProvider = Preview.SurfaceProvider { request ->
                // Stopped
                if (isStopped) {
                    return@SurfaceProvider
                }
                val texture = textureEntry!!.surfaceTexture()
                texture.setDefaultBufferSize(
                        request.resolution.width,
                        request.resolution.height
                )
                val surface = Surface(texture)
                request.provideSurface(surface, executor) { surface.release() }
            }

            val previewBuilder = Preview.Builder()

            preview = previewBuilder.build().apply { setSurfaceProvider(surfaceProvider) }

            // With KEEP_ONLY_LATEST, no new frame arrives until the current one is closed. The
            // analyzer holds each frame until its decode finishes, so at most one decode runs at a
            // time.
            val analysisBuilder = ImageAnalysis.Builder().setTargetResolution(Size(768, 768))

            // Registering a listener for data changes.
            val analysis = analysisBuilder
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .build().also {
                    // The analyzer runs on the main executor, the same one as this listener, so it
                    // cannot see a frame before the sizes below are stored.
                    it.setAnalyzer(executor, captureOutput)
                }

            // Binding to camera.
            camera = try {
                // Any binding failure is reported as NoCamera, and preview is left assigned.
                cameraProvider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis
                )
            } catch (e: Exception) {
                mobileScannerErrorCallback.invoke(NoCamera())
                return@addListener
            }

            // Get info
            val resolutionInfo = preview?.resolutionInfo?.resolution ?: Size(0, 0)
            // An unknown preview resolution yields 0x0.
            var width = resolutionInfo.width.toDouble()
            var height = resolutionInfo.height.toDouble()

            // Update configuration
            currentRotation = rotation

            // A sensor mounted at 90 or 270 degrees swaps the axes, so a 1920x1080 buffer is
            // reported as 1080 wide and 1920 tall.
            val portrait = (camera?.cameraInfo?.sensorRotationDegrees ?: 0) % 180 == 0
            if (!portrait) {
                // Swap width and height
                val swap = width
                width = height
                height = swap
            }

            this@MobileScanner.viewFinderSize = viewFinderSize
            this@MobileScanner.scanWindowSize = scanWindowSize

            // Passes the oriented size, the rotation in degrees and the texture id that Flutter
            // uses to show the preview.
            mobileScannerStartedCallback.invoke(
                    MobileScannerStartParameters(
                            width,
                            height,
                            currentRotation,
                            textureEntry!!.id()
                    )
            )
        }, executor)
    }

    // Unbinds the camera and releases the preview texture.
    @Throws(AlreadyStopped::class)
    fun stop() {
        // Calling stop twice, or before any start, throws.
        if (this.isStopped) {
            throw AlreadyStopped()
        }

        // Once these fields are cleared, isStopped becomes true and the next start builds
        // everything fresh.
        reader.reset()
        cameraProvider?.unbindAll()
        textureEntry?.release()

        camera = null
        preview = null
        textureEntry = null
        cameraProvider = null
    }

    /**
     * Create a capture session to analyze incoming frames.
     */
    val captureOutput = ImageAnalysis.Analyzer { image ->
        if (image.image == null) {
            // Frames without a backing image are closed at once so the next one can be delivered.
            image.close()
            return@Analyzer
        }
        // Only fire if rotation changed
        val rotation = rotation
        // Rotation is checked on every frame, even when no scan is armed.
        if (currentRotation != rotation) {
            currentRotation = rotation;
            rotationStateCallback.invoke(rotation)
        }
        // Unarmed frames are closed immediately.
        if (!scanCode) {
            image.close()
            return@Analyzer
        }
        // Process the frame
        readerScope.launch {
            // The same sensor rule as in start: the oriented width and height feed the crop-size
            // calculation.
            val portrait = (camera?.cameraInfo?.sensorRotationDegrees ?: 0) % 180 == 0

            val width = if (portrait) image.width else image.height
            val height = if (portrait) image.height else image.width

            // We have to handle rotation changes and other modifications here. The size comes back
            // in the oriented axes and is turned back to the buffer's axes.
            val adjustedScanSize = calculateAdjustedScanSize(Size(width, height), viewFinderSize, scanWindowSize)
                .let { if (portrait) it else Pair(it.second, it.first) }

            // Centres the crop. Example: a 640x480 frame with sensor 90 and no sizes gives an
            // adjusted size of 480x640, which is 640x480 in the buffer. Left and top are 0.
            val actualLeft = max(0, (image.width - adjustedScanSize.first) / 2)
            val actualTop = max(0, (image.height - adjustedScanSize.second) / 2)

            // These are the right and bottom edges clamped to the frame. Continuing the example,
            // they are 640 and 480, so the crop is the whole frame.
            val actualWidth = min(image.width, adjustedScanSize.first + actualLeft)
            val actualHeight = min(image.height, adjustedScanSize.second + actualTop)

            // Convert image to NV21 format
            val data = ConversionUtils.YUV_420_888toNV21(image.planes, image.width, image.height)
            // The full frame size is the row layout and the crop is the window; false means no
            // horizontal flip.
            val actualData = PlanarYUVLuminanceSource(
                data,
                image.width, image.height,
                actualLeft, actualTop, actualWidth - actualLeft, actualHeight - actualTop,
                false
            )

            try {
                try {
                    reader.reset()
                    // A miss on normal contrast is retried once on inverted luminance for
                    // light-on-dark codes. A second miss falls through to the outer catch.
                    val result: Result = try {
                        reader.decode(BinaryBitmap(HybridBinarizer(actualData)))
                    } catch (_: NotFoundException) {
                        // Try again with inverted data
                        reader.decode(BinaryBitmap(HybridBinarizer(actualData.invert())))
                    }

                    val resultText = result.text
                    // An empty result leaves the scan armed; a non-empty one disarms it before
                    // posting the text to the main thread.
                    if (resultText.isNotEmpty()) {
                        scanCode = false
                        launch(Dispatchers.Main) {
                            mobileScannerCallback.invoke(resultText)
                        }
                    }
                } catch (e: Exception) {
                    // Not-found, checksum and format failures are normal misses and stay silent;
                    // anything else is reported with its message.
                    when(e) {
                        is NotFoundException, is ChecksumException, is FormatException -> {}
                        else -> {
                            launch(Dispatchers.Main) {
                                mobileScannerErrorCallback.invoke(
                                        e.localizedMessage ?: e.toString()
                                )
                            }
                        }
                    }
                }
            }
            finally {
                // The frame is closed on the main thread whatever the decode outcome; until then
                // the analysis stream delivers no new frame.
                launch(Dispatchers.Main) {
                    image.close()
                }

            }
        }.start()
    }
}
