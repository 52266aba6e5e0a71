package com.sellerex.id.scid_plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * The QR scanner of the SCID plugin: a scanner handler exists while an activity is attached, and
 * its events go to Dart on the event channel.
 */
class MobileScannerPlugin : FlutterPlugin, ActivityAware {
  private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
  private var barcodeHandler: BarcodeHandler? = null
  private var handler: MobileScannerHandler? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    flutterPluginBinding = binding
    barcodeHandler = BarcodeHandler(binding.binaryMessenger, "com.sellerex.id.ScidPlugin.mobile_scanner/event")
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    barcodeHandler?.dispose()
    barcodeHandler = null
    flutterPluginBinding = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    val pluginBinding = flutterPluginBinding ?: return
    handler = MobileScannerHandler(binding.activity, barcodeHandler!!, pluginBinding.binaryMessenger, pluginBinding.textureRegistry)
  }

  override fun onDetachedFromActivity() {
    handler?.dispose()
    handler = null
  }

  override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)
}
