/*
 * Stand-in for the Snowplow Flutter tracker's media tracking configuration reader (the rest of the
 * tracker is not served): reads the values that a start message's "configuration" carries.
 */
package com.snowplowanalytics.snowplow_tracker.readers.configurations

class MediaTrackingConfigurationReader(val values: Map<String, Any>) {
  val id: String by values
  val boundaries: List<Int>? = values["boundaries"] as List<Int>?
  val pings: Boolean? = values["pings"] as Boolean?
  val session: Boolean? = values["session"] as Boolean?
}
