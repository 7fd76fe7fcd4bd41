package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import com.dallalor.android.source.Arc.ViewArcHeadlines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the home screen reads its counts, flags and URLs from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);

    //The home screen as the launcher opens it, with the station file's settings
    private MainActivity openFromSplash() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash screen's next started intent is the one it would launch, so building
        // MainActivity from it carries over anything the splash puts in it.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    private MainActivity openHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns null if the click started nothing. Each call takes one intent off the shadow's
     * queue, so earlier starts cannot be read again.
     */
    private Intent clickAndGetStarted(Activity activity, View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    //The tile (title strip's parent) with this title
    private View tile(MainActivity home, String title) {
        // findViewsWithText finds the title's text view, and the double cast only satisfies the
        // ArrayList parameter. found.get(0) throws if no view shows the title.
        List<View> found = new ArrayList<>();
        home.findViewById(R.id.main_layout).findViewsWithText((ArrayList<View>) (List<?>) found, title, View.FIND_VIEWS_WITH_TEXT);
        // Two parents up from the title is the tile container, and its first child is the
        // clickable tile view. The badge test below takes child 1 of that same container.
        return ((ViewGroup) found.get(0).getParent().getParent()).getChildAt(0);
    }

    /**
     * Only direct children of main_layout that are ResizableImageViews count as banners, and they
     * are returned in layout order.
     */
    private List<View> banners(MainActivity home) {
        List<View> banners = new ArrayList<>();
        LinearLayout layout = home.findViewById(R.id.main_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ResizableImageView) {
                banners.add(layout.getChildAt(i));
            }
        }
        return banners;
    }

    @Test
    public void eachTileOpensTheScreenOfItsAction() {
        MainActivity home = openFromSplash();
        LinearLayout layout = home.findViewById(R.id.main_layout);
        // On a phone, the stub data's row1 and row3 each hold two tiles; the tablet test expects
        // another layout.
        assertEquals(2, ((LinearLayout) layout.findViewWithTag("row1")).getChildCount());
        assertEquals(2, ((LinearLayout) layout.findViewWithTag("row3")).getChildCount());

        Intent weather = clickAndGetStarted(home, tile(home, "Weather"));
        assertEquals(WebViewActivity.class.getName(), weather.getComponent().getClassName());
        // The weather tile opens a WebViewActivity and passes along both its URL and its ad zone.
        assertEquals("http://127.0.0.1:8080/weather", weather.getStringExtra("url"));
        assertEquals("/123456/wdal/app-weather", weather.getStringExtra("adzone"));

        Intent news = clickAndGetStarted(home, tile(home, "Latest News"));
        assertEquals(ViewArcHeadlines.class.getName(), news.getComponent().getClassName());
        assertTrue(news.getStringExtra("path").contains("/feeds/ans/"));

        Intent page = clickAndGetStarted(home, tile(home, "Community"));
        assertEquals("http://127.0.0.1:8080/community", page.getStringExtra("url"));
        // openExternal travels as the string false, not as a boolean extra.
        assertEquals("false", page.getStringExtra("openExternal"));

        Intent video = clickAndGetStarted(home, tile(home, "Video"));
        assertEquals(ViewVideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/video/sample.mp4", video.getStringExtra("video_url_hd"));

        Intent live = clickAndGetStarted(home, tile(home, "Watch Live"));
        // is_livestream is likewise the string true, with the channel affiliation passed beside
        // it.
        assertEquals("true", live.getStringExtra("is_livestream"));
        assertEquals("CBS", live.getStringExtra("channelAffiliation"));
    }

    @Test
    public void breakingNewsPutsTheBadgeOnTheHeadlinesTile() {
        MainAppDelegate.getDataSource().createHomeButton("News", "action_arc_headlines", "http://x/feed?", "", "", "");
        // masterButtonCount of 1 matches the one button just created. A value of the form
        // true|image URL in home_news_image marks breaking news.
        prefs.edit().putInt("masterButtonCount", 1).putString("home_news_image", "true|http://x/breaking.png").apply();

        ViewGroup tile = (ViewGroup) tile(openHome(), "News").getParent();
        // Child 1 of the tile container is the badge. The drawable's recorded resource id shows
        // that breaking_banner was set.
        View badge = tile.getChildAt(1);
        assertEquals(R.drawable.breaking_banner, shadowOf(((ImageView) badge).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aMissingTileShowsTheErrorDialogWhoseRetryStartsOver() {
        MainAppDelegate.getDataSource().createHomeButton("News", "action_get_url", "http://x/", "", "", "");
        // masterButtonCount claims two buttons while only one exists, which is the missing tile
        // case that brings up the error dialog.
        prefs.edit().putInt("masterButtonCount", 2).apply();
        MainActivity home = openHome();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("There was an issue displaying all required information.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the neutral button's handler run; it restarts SplashScreen and finishes the
        // home screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsEveryTileHalfWidthInRowsOfTwo() {
        MainActivity home = openFromSplash();
        LinearLayout layout = home.findViewById(R.id.main_layout);

        // On sw600dp the rows start at row0 and hold two tiles each. row4 holds a single tile. No
        // dialog means every tile was found.
        LinearLayout firstRow = layout.findViewWithTag("row0");
        assertEquals(2, firstRow.getChildCount());
        assertEquals(2, ((LinearLayout) layout.findViewWithTag("row2")).getChildCount());
        assertEquals(1, ((LinearLayout) layout.findViewWithTag("row4")).getChildCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theClosingsBannerOpensItsModuleElseTheClosingsPage() {
        // With only has_closings and closings_url set, the first banner opens the closings URL.
        prefs.edit().putString("has_closings", "true").putString("closings_url", "http://x/closings").apply();
        MainActivity home = openHome();
        Intent closings = clickAndGetStarted(home, banners(home).get(0));
        assertEquals("http://x/closings", closings.getStringExtra("url"));

        // Once a banner and a button are both titled School Closings, a single banner remains, and
        // it opens that button's URL instead of closings_url.
        MainAppDelegate.getDataSource().createBanner("101010", "http://x/c.png", "School Closings", "", "", "", "", "", "", "");
        MainAppDelegate.getDataSource().createButton("School Closings", "action_get_url", "http://x/schools", "", "", "Weather");
        home = openHome();
        List<View> banners = banners(home);
        assertEquals(1, banners.size());
        assertEquals("http://x/schools", clickAndGetStarted(home, banners.get(0)).getStringExtra("url"));
    }

    @Test
    public void onlyBannersInsideTheirScheduleShow() {
        // from and to put today one day inside each end. otherDay names tomorrow's weekday, and
        // laterStart and laterEnd span from one to two hours after now.
        Calendar now = Calendar.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DATE, -1);
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DATE, 1);
        String from = day.format(yesterday.getTime());
        String to = day.format(tomorrow.getTime());
        String otherDay = new SimpleDateFormat("EEEE", Locale.US).format(tomorrow.getTime());
        Calendar later = (Calendar) now.clone();
        later.add(Calendar.HOUR_OF_DAY, 1);
        String laterStart = time.format(later.getTime());
        later.add(Calendar.HOUR_OF_DAY, 1);
        String laterEnd = time.format(later.getTime());

        DataSource data = MainAppDelegate.getDataSource();
        // Only banner 1 is inside all of its limits. Banner 2 ended in 2020, banner 3 is WEEKLY on
        // another weekday, and banner 4 is DAILY in an hour not yet begun. Banner 5 has the
        // unparsable start date soon, which must hide it without breaking the screen.
        data.createBanner("1", "", "", "http://x/inside", "", from, to, "00:00:00", "23:59:59", "");
        data.createBanner("2", "", "", "http://x/past", "", "2020-01-01", "2020-01-02", "00:00:00", "23:59:59", "");
        data.createBanner("3", "", "", "http://x/weekly", "WEEKLY", from, to, "00:00:00", "23:59:59", otherDay);
        data.createBanner("4", "", "", "http://x/daily", "DAILY", from, to, laterStart, laterEnd, "");
        data.createBanner("5", "", "", "http://x/unparsable", "", "soon", to, "00:00:00", "23:59:59", "");
        MainActivity home = openHome();

        List<View> banners = banners(home);
        assertEquals(1, banners.size());
        assertEquals("http://x/inside", clickAndGetStarted(home, banners.get(0)).getStringExtra("url"));
    }

    @Test
    public void searchWithASearchUrlOpensItsWebPage() {
        prefs.edit().putString("search_url", "http://x/search/").apply();
        MainActivity home = openHome();
        MenuBuilder menu = new MenuBuilder(home);
        // The search view only exists once the options menu has been built into a MenuBuilder.
        home.onCreateOptionsMenu(menu);

        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(" snow day ", true);
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), search.getComponent().getClassName());
        // The query " snow day " is trimmed, its inner space becomes +, and it is placed between
        // search_url and /1/.
        assertEquals("http://x/search/snow+day/1/", search.getStringExtra("url"));
    }

    @Test
    public void settingsFromTheMenuStoreTheChoicesTheScreensRead() {
        MainActivity home = openHome();
        // Refresh is handled (clickMenuItem returns true) but starts no other screen.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_refresh));
        assertNull(shadowOf(home).getNextStartedActivity());

        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The settings screen is built from the intent the menu started. Its checkbox and radio
        // group write the preferences as soon as they change, with no save step.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((CheckBox) settings.findViewById(R.id.celsius_enabled)).setChecked(true);
        ((RadioGroup) settings.findViewById(R.id.font_size)).check(R.id.font_size_large);

        assertTrue(prefs.getBoolean("celsiusEnabled", false));
        assertEquals("large", prefs.getString("font_size", ""));
    }

    @Test
    public void theInboxListsTheNotificationsShowingAndATapOpensOne() {
        MainActivity home = openHome();
        shadowOf(home).clickMenuItem(R.id.menu_inbox);
        Intent inboxIntent = shadowOf(home).getNextStartedActivity();
        InboxView inbox = Robolectric.buildActivity(InboxView.class, inboxIntent).setup().get();
        // With no notifications showing, the empty view is visible.
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.inbox_empty).getVisibility());

        // A notification with a content intent is posted, and the inbox is built again so that it
        // lists the notification.
        Intent story = new Intent(app, WebViewActivity.class).putExtra("url", "http://x/story");
        Notification notification = new Notification.Builder(app, "news").setContentTitle("Storm warning")
                .setContentText("Take shelter").setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(app, 0, story, PendingIntent.FLAG_IMMUTABLE)).build();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
        inbox = Robolectric.buildActivity(InboxView.class, inboxIntent).setup().get();

        ListView list = inbox.findViewById(R.id.inbox_list);
        assertEquals(View.GONE, inbox.findViewById(R.id.inbox_empty).getVisibility());
        // Each entry is the title and text joined by a newline.
        assertEquals("Storm warning\nTake shelter", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Tapping the entry starts the notification's content intent, whose url extra is intact.
        assertEquals("http://x/story", shadowOf(inbox).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void theDrawerListsTheStationsButtonsAndOpensOne() {
        MainActivity home = openFromSplash();
        ListView drawer = home.findViewById(R.id.drawer_list);
        // The drawer items come from the stub station data, with Latest News first and Radar
        // second.
        assertEquals("Latest News", drawer.getAdapter().getItem(0));
        assertEquals("Radar", drawer.getAdapter().getItem(1));

        DrawerLayout drawerLayout = home.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once, so the item click lands on a
        // visible list.
        drawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(drawer).performItemClick(1);
        assertEquals("http://127.0.0.1:8080/weather/radar", shadowOf(home).getNextStartedActivity().getStringExtra("url"));

        drawerLayout.openDrawer(GravityCompat.START, false);
        // closeOptionsMenu is expected to close the drawer as well. The close is animated, so the
        // loop advances the clock 16 ms at a time for 60 frames, about 960 ms. Each computeScroll
        // steps the drawer's scroller.
        home.closeOptionsMenu();
        for (int frame = 0; frame < 60; frame++) {
            //the drawer slides shut as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
    }
}
