// Stand-in for comScore's Analytics: the real SDK can't be used because
// its core is an Android-only native library (UnsatisfiedLinkError off-device).
// Logs start-up and view events.
package com.comscore;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Analytics {

    private static final String TAG = "comScore";
    private static final Configuration configuration = new Configuration();
    private static boolean started;

    private Analytics() {
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static synchronized void start(Context context) {
        started = true;
        List<String> ids = new ArrayList<>();
        for (PublisherConfiguration client : configuration.getClients()) {
            ids.add(client.getPublisherId());
        }
        Log.i(TAG, "started for " + ids);
    }

    public static void notifyViewEvent(Map<String, String> labels) {
        Log.i(TAG, "view event " + labels);
    }
}
