/*
 * Registers as a single Flutter plugin and forwards every engine and activity lifecycle callback
 * to two inner plugins. The inner plugins are created when the engine attaches and are dropped
 * when it detaches. Activity callbacks use safe calls, so they do nothing if they arrive before
 * the engine attaches or after it detaches.
 */
package com.sellerex.social.social_plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class SocialPlugin : FlutterPlugin, ActivityAware {
    /**
     * Both fields are set in onAttachedToEngine and set back to null in onDetachedFromEngine.
     */
    private var platformInterfacePlugin: PlatformInterfacePlugin? = null
    private var mobileScannerPlugin: MobileScannerPlugin? = null

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        mobileScannerPlugin?.onAttachedToActivity(activityPluginBinding)
        platformInterfacePlugin?.onAttachedToActivity(activityPluginBinding)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // PlatformInterfacePlugin is attached first; its channel handler is in place before any
        // activity binding reaches it.
        platformInterfacePlugin = PlatformInterfacePlugin().also {
            it.onAttachedToEngine(flutterPluginBinding)
        }
        mobileScannerPlugin = MobileScannerPlugin().also {
            it.onAttachedToEngine(flutterPluginBinding)
        }
    }

    override fun onDetachedFromActivity() {
        mobileScannerPlugin?.onDetachedFromActivity()
        platformInterfacePlugin?.onDetachedFromActivity()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        mobileScannerPlugin?.onDetachedFromActivityForConfigChanges()
        platformInterfacePlugin?.onDetachedFromActivityForConfigChanges()
    }

    /**
     * Detaches in the reverse order of creation and clears both references, so a later engine
     * attach builds fresh instances.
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
