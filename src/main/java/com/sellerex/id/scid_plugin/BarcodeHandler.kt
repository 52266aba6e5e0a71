/*
 * Registers itself on the named event channel when constructed. onListen and onCancel set or clear
 * the current sink, and publishEvent forwards each map through that sink.
 */
package com.sellerex.id.scid_plugin

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/** Sends the scanner's events to Dart on an event channel while Dart listens. */
class BarcodeHandler(binaryMessenger: BinaryMessenger, channelName: String) : EventChannel.StreamHandler {
  private val eventChannel = EventChannel(binaryMessenger, channelName)
  private var eventSink: EventChannel.EventSink? = null

  init {
    eventChannel.setStreamHandler(this)
  }

  fun publishEvent(event: Map<String, Any>) {
    // Posting to the main looper lets any thread publish. The sink is read when the post runs, so
    // an event is dropped if Dart stopped listening in between.
    Handler(Looper.getMainLooper()).post { eventSink?.success(event) }
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  fun dispose() {
    eventChannel.setStreamHandler(null)
    eventSink = null
  }
}
