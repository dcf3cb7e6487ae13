/*
 * Stand-in for the analytics service behind com.telvovia.commonlib.tracker.Tracker, which cannot
 * be had here: it records each event and its parameters in the log and does nothing else.
 */
package com.telvovia.commonlib.tracker;

import android.util.Log;

import java.util.Map;

public class AnalyticsService {
    private static final String TAG = "AnalyticsService";

    /**
     * Logs a line "event <name> <params>".
     */
    public void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }
}
