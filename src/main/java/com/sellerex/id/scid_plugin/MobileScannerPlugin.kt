/*
 * Ties the scanner to the plugin lifecycle. Engine attach creates the BarcodeHandler channel.
 * Activity attach calls makeHandler with it and stores the disposer it returns, and activity
 * detach runs that disposer. Config-change detach and reattach reuse these paths, so a rotation
 * disposes and rebuilds the handler while the event channel lives until engine detach.
 */
package com.sellerex.id.scid_plugin

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

/**
 * A QR scanner plugin: a scanner handler exists while an activity is attached (makeHandler makes
 * it and gives back how to dispose of it), and its events go to Dart on the event channel.
 */
open class MobileScannerPlugin(
  private val eventChannelName: String = "com.sellerex.id.ScidPlugin.mobile_scanner/event",
  private val makeHandler: (Activity, BarcodeHandler, BinaryMessenger, TextureRegistry) -> () -> Unit =
    { activity, barcodes, messenger, textures -> MobileScannerHandler(activity, barcodes, messenger, textures)::dispose },
) : FlutterPlugin, ActivityAware {
  private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
  private var barcodeHandler: BarcodeHandler? = null
  private var disposeHandler: (() -> Unit)? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    flutterPluginBinding = binding
    barcodeHandler = BarcodeHandler(binding.binaryMessenger, eventChannelName)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    barcodeHandler?.dispose()
    barcodeHandler = null
    flutterPluginBinding = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Without an engine binding there is no messenger or texture registry, so no handler is made
    // and disposeHandler stays null.
    val pluginBinding = flutterPluginBinding ?: return
    disposeHandler = makeHandler(binding.activity, barcodeHandler!!, pluginBinding.binaryMessenger, pluginBinding.textureRegistry)
  }

  override fun onDetachedFromActivity() {
    disposeHandler?.invoke()
    // Cleared so a second detach does not dispose twice.
    disposeHandler = null
  }

  override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)
}
