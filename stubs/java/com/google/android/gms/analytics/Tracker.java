// Stand-in for Google Analytics' Tracker: the real one can't be used because
// play-services-analytics 16/17 lack their impl artifacts and 8.4.0 breaks against play-services-basement 18.
// Logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        StringBuilder line = new StringBuilder("hit tid=").append(trackingId).append(" cd=").append(screenName);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                line.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        Log.i("GAv4", line.toString());
    }
}
