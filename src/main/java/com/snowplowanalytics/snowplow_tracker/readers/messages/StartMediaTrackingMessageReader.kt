/*
 * Reads a start-media-tracking message map, exposing its tracker name and, lazily, its
 * configuration.
 */
package com.snowplowanalytics.snowplow_tracker.readers.messages

import com.snowplowanalytics.snowplow_tracker.readers.configurations.MediaTrackingConfigurationReader

class StartMediaTrackingMessageReader(val values: Map<String, Any?>) {
    val configuration: MediaTrackingConfigurationReader by lazy {
        MediaTrackingConfigurationReader(values["configuration"] as Map<String, Any>)
    }
    /**
     * Map delegation reads values["tracker"] and throws if the key is absent.
     */
    val tracker: String? by values
}
