/*
 * Hosts the Flutter UI and connects native services to its engine. When the engine is configured,
 * it creates a Firebase analytics instance, attaches a native call handler to a named channel,
 * starts Comscore analytics, copies two string resources into static fields, and registers a
 * platform view factory that receives the Firebase instance. Back presses and stops are passed to
 * the shared lifecycle handler in AppState before the default behaviour runs.
 */
package com.dallalor.source;

import flutterhost.FlutterHostActivity;

import registry.EngineRegistry;

import channel.NativeChannel;

import android.app.Activity;
import android.content.Context;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.flutter.embedding.engine.FlutterEngine;

import handlers.ActivityLifecycleHandler;
import handlers.NativeCallHandler;

public class MainActivity extends FlutterHostActivity {

    public static EngineRegistry pluginRegistry;
    /**
     * Static and null until configureFlutterEngine has run, so readers elsewhere must not use it
     * earlier.
     */
    public static String appTitle;
    public static String appSubtitle;
    private FirebaseAnalytics analytics;
    private Activity activity;
    private Context context;

    @Override
    public void onBackPressed() {
        // Reading the handler into a local once means the null check and the call use the same
        // object.
        ActivityLifecycleHandler lifecycleHandler = AppState.lifecycleHandler;
        if (lifecycleHandler != null) {
            lifecycleHandler.handleBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // handleStop is static and runs only when a handler is registered in AppState.
        if (AppState.lifecycleHandler != null) {
            ActivityLifecycleHandler.handleStop();
        }
        super.onStop();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Defines the analytics instance and context objects
        analytics = FirebaseAnalytics.getInstance(this);
        context = this;
        activity = activity;

        // Set handler for bridge events
        new NativeChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.dallalor.source/nativeCalls")
                .setCallHandler(new NativeCallHandler(this));

        // Initialise Comscore analytics
        PublisherConfiguration myPublisherConfig = new PublisherConfiguration.Builder()
                .publisherId("<publisher-id>")
                .build();
        // The publisher client is added to the configuration before Analytics.start is called.
        Analytics.getConfiguration().addClient(myPublisherConfig);
        Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20500);
        Analytics.start(this);

        // Read property strings from the string resources
        appTitle = context.getResources().getString(R.string.app_name);
        appSubtitle = context.getResources().getString(R.string.app_subtitle);

        // The factory takes the analytics instance assigned above, so that assignment has to come
        // first.
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("<platform-view-type>",
                new AnalyticsPlatformViewFactory(analytics));
    }

}
