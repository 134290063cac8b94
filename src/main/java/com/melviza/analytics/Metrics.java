package com.melviza.analytics;

/**
 * Do NOT change the levels of the list. They represent the index of the metric.
 */

public enum Metrics {

    VIDEO_PLAY_DURATION (1);

    private final int levelCode;

    Metrics(int levelCode) {
        this.levelCode = levelCode;
    }

    public String getStringValue() {
        // VIDEO_PLAY_DURATION gives "metric1", the key form AnalyticsManager parses as a custom
        // metric.
        return "metric" + levelCode;
    }
}
