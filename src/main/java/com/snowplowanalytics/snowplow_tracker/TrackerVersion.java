/*
 * Exposes the tracker's version string both as a constant and through a getter on a shared
 * instance.
 */
package com.snowplowanalytics.snowplow_tracker;

public final class TrackerVersion {
    /// Event tracker's version
    public static final String TRACKER_VERSION = "flutter-0.7.1";

    public static final TrackerVersion INSTANCE = new TrackerVersion();

    public final String getTRACKER_VERSION() {
        return TRACKER_VERSION;
    }
}
