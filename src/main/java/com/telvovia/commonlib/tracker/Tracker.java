package com.telvovia.commonlib.tracker;

import java.util.Collections;
import java.util.Map;

/**
 * The app's facade over the analytics service: every event goes through here.
 */
public class Tracker {
    private static Tracker sInstance;

    private final AnalyticsService mAnalyticsService = new AnalyticsService();

    private Tracker() {
    }

    public static Tracker getInstance() {
        if (sInstance == null) {
            sInstance = new Tracker();
        }
        return sInstance;
    }

    /**
     * An event without parameters is sent with an empty parameter map.
     */
    public void trackEvent(String event) {
        trackEvent(event, Collections.<String, String>emptyMap());
    }

    public void trackEvent(String event, Map<String, String> params) {
        mAnalyticsService.logEvent(event, params);
    }
}
