// Stand-in for Google Analytics' GoogleAnalytics: the real one can't be used because
// play-services-analytics 16/17 lack their impl artifacts and 8.4.0 breaks against play-services-basement 18.
// Hands out trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
