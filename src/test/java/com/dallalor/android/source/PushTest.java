/*
 * Checks push handling against the OneSignalServer shadow of the OneSignal SDK. It covers the
 * topic opt-in dialog built from the device's tags, the default News tag, the GHD welcome, opening
 * a push through SplashScreen, the route each push extra leads to, and how arriving pushes are
 * shown. OneSignalServer.reset runs before each test. Tests hand tag results to the home screen
 * through OneSignalServer.tagsHandler and then idle the main looper so that any dialog it posts
 * appears.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.OneSignalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import handlers.SilentChannelModifier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OneSignalServer.class, instrumentedPackages = "com.onesignal")
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences where pushes' flags and routing settings are seeded.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);

    @Before
    public void resetOneSignal() {
        OneSignalServer.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    //The home screen as SplashScreen opens it for a push with these extras
    private Intent openedBy(String... extras) {
        // Each call sets freshPushFlag anew before building the home screen from the push's
        // extras.
        prefs.edit().putBoolean("freshPushFlag", true).apply();
        Intent intent = new Intent(app, MainActivity.class);
        // Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Returns the screen the route started, or null when it started none, as for a welcome
        // message.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void theOptInDialogIsTickedFromTheTagsSendsEachTickAndShowsOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Tags News and Sports tick items 0 and 3, item 3 being Sports. Items 1 and 2 stay
        // unticked.
        OneSignalServer.tagsHandler.tagsAvailable(new JSONObject().put("News", "true").put("Sports", "true"));
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals("Sports", list.getAdapter().getItem(3));
        assertArrayEquals(new boolean[]{true, false, false, true}, new boolean[]{list.isItemChecked(0),
                list.isItemChecked(1), list.isItemChecked(2), list.isItemChecked(3)});
        // Ticking item 1 sends the General tag as true immediately, without waiting for the dialog
        // to close.
        shadowOf(list).performItemClick(1);
        assertEquals("true", OneSignalServer.sentTags.getString("General"));
        dialog.dismiss();

        // A second home screen given tags shows no new dialog; the latest one is still the first,
        // so the opt-in shows only once.
        Robolectric.buildActivity(MainActivity.class).setup();
        OneSignalServer.tagsHandler.tagsAvailable(new JSONObject().put("News", "true"));
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDeviceWithoutTagsIsGivenNews() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // null tags, meaning the device has none, make the app send News as true and show no
        // dialog.
        OneSignalServer.tagsHandler.tagsAvailable(null);
        idle();
        assertEquals("true", OneSignalServer.sentTags.getString("News"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = GhdStation.class)
    public void theGhdStationGetsAWelcomeInsteadOfTheOptIns() throws Exception {
        // Under GhdStation the call letters are GHD, so a welcome dialog replaces the topic
        // opt-in.
        Robolectric.buildActivity(MainActivity.class).setup();
        OneSignalServer.tagsHandler.tagsAvailable(new JSONObject().put("News", "true"));
        idle();
        assertEquals("Welcome to Bridging the Great Health Divide",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void anOpenedPushStartsTheAppOverAndOpensItsPageOnce() throws Exception {
        // Opening a push starts SplashScreen from the application, not from an activity.
        OneSignalServer.open(OneSignalServer.payload("Storm", "A storm is coming", new JSONObject().put("url", "http://x/storm")));
        Intent splashIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splashIntent.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
        // The home screen is built from the splash's next intent, and it opens the push's url in a
        // WebViewActivity.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        Intent page = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://x/storm", page.getStringExtra("url"));

        // Pausing and resuming must not open the page again, so the push opens its page only once.
        home.pause().resume();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void eachPushKeyOpensItsRoute() {
        // domainPrefix is the base of the auto routes. The two Traffic buttons differ only in
        // their last argument, which the mc extra chooses between.
        prefs.edit().putString("domainPrefix", "https://wdal.example").apply();
        MainAppDelegate.getDataSource().createButton("Traffic", "action_get_url", "http://x/traffic", "", "", "News");
        MainAppDelegate.getDataSource().createButton("Traffic", "action_get_url", "http://x/weather-traffic", "", "", "Weather");

        assertEquals("http://x/story", openedBy("sid", "http://x/story").getStringExtra("url"));
        assertEquals("http://x/link", openedBy("link", "http://x/link").getStringExtra("url"));
        // mn=autoClosings maps to domainPrefix plus /weather/closings?hideNav=yes, and autoSevere
        // to /weather/alerts.
        assertEquals("https://wdal.example/weather/closings?hideNav=yes", openedBy("mn", "autoClosings").getStringExtra("url"));
        assertEquals("https://wdal.example/weather/alerts?hideNav=yes", openedBy("mn", "autoSevere").getStringExtra("url"));
        // A URL in mn opens as given. A button title opens that button's URL: the News one without
        // mc, the Weather one with mc=Weather.
        assertEquals("https://x.example/page", openedBy("mn", "https://x.example/page").getStringExtra("url"));
        assertEquals("http://x/traffic", openedBy("mn", "Traffic").getStringExtra("url"));
        assertEquals("http://x/weather-traffic", openedBy("mn", "Traffic", "mc", "Weather").getStringExtra("url"));

        // pushTitle and pushText start no screen; the text is shown in a dialog instead.
        assertNull(openedBy("pushTitle", "Hello", "pushText", "Welcome to WDAL"));
        assertEquals("Welcome to WDAL", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // With using_arc_headlines false, a sid that is not a URL opens ScreenSlideActivity and
        // carries that sid.
        prefs.edit().putBoolean("using_arc_headlines", false).apply();
        Intent pager = openedBy("sid", "story-7");
        assertEquals(ScreenSlideActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals("story-7", pager.getStringExtra("sid"));
    }

    @Test
    public void anArrivingPushIsShownOnTheChannelOfThePushSound() throws Exception {
        OneSignalServer.receive(app, OneSignalServer.payload("Storm", "A storm is coming", new JSONObject()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // waitFor idles the main looper until a notification has been posted.
        Screens.waitFor(() -> shadowOf(manager).getAllNotifications().size() > 0);

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The push goes on the SilentChannelModifier channel, whose sound is the app's raw push
        // resource as an android.resource URI.
        assertEquals(SilentChannelModifier.CHANNEL_ID, notification.getChannelId());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.push),
                manager.getNotificationChannel(SilentChannelModifier.CHANNEL_ID).getSound());
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertTrue(title(notification).contains("Storm"));

        //a build without the push sound still shows its pushes, with the app's icon
        Context noSound = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String packageName) {
                        return "raw".equals(type) ? 0 : super.getIdentifier(name, type, packageName);
                    }
                };
            }
        };
        OneSignalServer.receive(noSound, OneSignalServer.payload("Quiet", "No sound", new JSONObject()));
        // Waits until the first listed notification is the Quiet one before checking its icon.
        Screens.waitFor(() -> title(shadowOf(manager).getAllNotifications().get(0)).contains("Quiet"));
        Notification quiet = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getApplicationInfo().icon, quiet.getSmallIcon().getResId());
    }

    private static String title(Notification notification) {
        // Throws NullPointerException for a notification without a title.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
