/*
 * Holds two sub-plugins and forwards every Flutter engine and activity lifecycle event to both.
 * Both sub-plugins are created only in onAttachedToEngine and dropped in onDetachedFromEngine.
 * Before the first and after the second, the activity callbacks do nothing because of the safe
 * calls. Each event goes to both sub-plugins in a fixed order, so neither one misses an event the
 * other gets.
 */
package com.sellerex.id.scid_plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Forwards Flutter engine and activity lifecycle events to the two sub-plugins.
 */
class ScidPlugin : FlutterPlugin, ActivityAware {
    private var mobileScannerPlugin: MobileScannerPlugin? = null
    private var platformInterfacePlugin: PlatformInterfacePlugin? = null

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        mobileScannerPlugin?.onAttachedToActivity(activityPluginBinding)
        platformInterfacePlugin?.onAttachedToActivity(activityPluginBinding)
    }

    /**
     * The platform interface plugin is created and attached before the scanner plugin. Each one
     * gets the same engine binding.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        platformInterfacePlugin = PlatformInterfacePlugin().apply {
            onAttachedToEngine(flutterPluginBinding)
        }
        mobileScannerPlugin = MobileScannerPlugin().apply {
            onAttachedToEngine(flutterPluginBinding)
        }
    }

    override fun onDetachedFromActivity() {
        mobileScannerPlugin?.onDetachedFromActivity()
        platformInterfacePlugin?.onDetachedFromActivity()
    }

    /**
     * This call and onReattachedToActivityForConfigChanges come as a pair around a configuration
     * change. The sub-plugins stay alive in between.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        mobileScannerPlugin?.onDetachedFromActivityForConfigChanges()
        platformInterfacePlugin?.onDetachedFromActivityForConfigChanges()
    }

    /**
     * Both references are cleared after detaching, so a later engine attach builds fresh instances
     * rather than reusing old ones.
     */
    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        mobileScannerPlugin?.onDetachedFromEngine(flutterPluginBinding)
        mobileScannerPlugin = null

        platformInterfacePlugin?.onDetachedFromEngine(flutterPluginBinding)
        platformInterfacePlugin = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        mobileScannerPlugin?.onReattachedToActivityForConfigChanges(binding)
        platformInterfacePlugin?.onReattachedToActivityForConfigChanges(binding)
    }
}
