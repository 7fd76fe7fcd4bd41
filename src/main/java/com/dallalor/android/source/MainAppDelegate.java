/*
 * Runs once at process start. It opens the DataSource that other screens reach through the static
 * getDataSource, creates the Google Analytics tracker, and starts OneSignal push and comScore with
 * ids from string resources. Both statics stay null until onCreate has run.
 */
package com.dallalor.android.source;

import android.app.Application;
import android.content.Intent;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import java.util.Iterator;

//The application: opens the database and starts the analytics and push services
public class MainAppDelegate extends Application {

    private static DataSource dataSource;
    private static Tracker gaTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        dataSource = new DataSource(this);
        dataSource.open();

        gaTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));

        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));
        //A push that is opened starts the app over at the splash screen with the push's data
        OneSignal.setNotificationOpenedHandler(result -> {
            Intent intent = new Intent(this, SplashScreen.class);
            // The application is not an activity, so NEW_TASK is needed to start an activity from
            // it. CLEAR_TOP drops any screens above an existing splash screen in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            JSONObject data = result.getNotification().getAdditionalData();
            if (data != null) {
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every value becomes a string extra through optString, so a number 5 arrives
                    // as "5".
                    intent.putExtra(key, data.optString(key));
                }
            }
            startActivity(intent);
        });

        Analytics.getConfiguration().addClient(new PublisherConfiguration.Builder()
                .publisherId(getString(R.string.comscore_publisher_id))
                .build());
        Analytics.start(this);
    }

    public static DataSource getDataSource() {
        return dataSource;
    }

    public static Tracker getGaTracker() {
        return gaTracker;
    }
}
