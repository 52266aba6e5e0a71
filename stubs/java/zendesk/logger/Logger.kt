/*
 * Stand-in for the Zendesk SDK's logger (the SDK is not served): logs to Android's log.
 */
package zendesk.logger

import android.util.Log

object Logger {
  @JvmStatic
  fun e(tag: String, message: String, throwable: Throwable? = null) {
    Log.e(tag, message, throwable)
  }
}
