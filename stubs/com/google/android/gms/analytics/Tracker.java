package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Google Analytics' Tracker (play-services-analytics-impl is not served): send()
 * writes the hit, with the tracking id and location, to the log under the tag "GAv4" in place of
 * the analytics server.
 */
public class Tracker {
    public static final String TAG = "GAv4";

    private final Map<String, String> params = new TreeMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void setLocation(String location) {
        if (location == null) {
            params.remove("&dl");
        } else {
            params.put("&dl", location);
        }
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new TreeMap<>(params);
        all.putAll(hit);
        Log.i(TAG, "hit " + all);
    }
}
