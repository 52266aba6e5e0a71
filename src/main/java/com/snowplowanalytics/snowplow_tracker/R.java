package com.snowplowanalytics.snowplow_tracker;

public final class R {
    private R() {
    }
}
