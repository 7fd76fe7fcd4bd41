// Stand-in for Quantcast's QuantcastClient: the real SDK is not served by the registry.
// Counts active sessions and logs them.
package com.quantcast.measurement.service;

import android.content.Context;
import android.util.Log;

public class QuantcastClient {

    private static final String TAG = "Quantcast";
    private static int activeSessions;

    private QuantcastClient() {
    }

    public static synchronized void activityStart(Context context, String apiKey, String userIdentifier,
            String[] labels) {
        activeSessions++;
        Log.i(TAG, "activity start, api key " + apiKey + ", active sessions " + activeSessions);
    }

    public static synchronized void activityStop() {
        if (activeSessions > 0) {
            activeSessions--;
        }
        Log.i(TAG, "activity stop, active sessions " + activeSessions);
    }
}
