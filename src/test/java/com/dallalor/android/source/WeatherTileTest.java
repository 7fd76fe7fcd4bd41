/*
 * Tests the home screen's weather tile end to end under Robolectric. Before each test a
 * StandInServer is started on a temporary folder, preferences point the weather server, domain and
 * zip code at it, and one Weather home button is stored so MainActivity draws a single tile. Each
 * test places the feed and alert files it needs, opens MainActivity, waits for the background
 * download and then checks the tile's views, the weather tables in gdm.db, stored preferences and
 * the server's request log. Every opened controller is paused after the test, before the server
 * stops.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallalor.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherTileTest {

    /**
     * Sample feed for zip 30303, copied into weather/30303.json under the server's folder by the
     * tests that need it.
     */
    private static final String SAMPLE_FEED = "stubs/data/weather/30303.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GDM", Context.MODE_PRIVATE);
    /**
     * Every MainActivity opened in a test, so stop() can pause each one.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @Before
    public void stationWithAWeatherTile() throws Exception {
        //Robolectric keeps static fields between tests: no download of an earlier test is running
        Field downloading = MainActivity.DownloadWeatherTask.class.getDeclaredField("currentlyDownloadingFlag");
        // The field is static, so set() takes a null target.
        downloading.setAccessible(true);
        downloading.set(null, false);

        server = new StandInServer(folder.getRoot()).start(0);
        // weather_server ends in a slash; the feed request then arrives as GET
        // /wsi_data_feed_json.php?zip=30303.
        prefs.edit().putString("weather_server", server.baseUrl() + "/").putString("domainPrefix", server.baseUrl())
                .putString("default_zip_code", "30303").putBoolean("using_arc_headlines", false)
                .putInt("masterButtonCount", 1).apply();
        // With masterButtonCount 1 this button is the only tile.
        MainAppDelegate.getDataSource().createHomeButton("Weather", "action_weather_currents", "http://x/wx", "", "", "");
        // feed() and the sample copies write into weather/, which must exist first.
        new File(folder.getRoot(), "weather").mkdir();
        Files.copy(Paths.get("stubs/data/forecast.rss"), folder.getRoot().toPath().resolve("forecast.rss"));
    }

    @After
    public void stop() {
        //a paused home screen starts no further download
        for (ActivityController<MainActivity> controller : opened) {
            controller.pause();
        }
        server.stop();
    }

    private void feed(String json) throws IOException {
        // Replaces the feed file, so a test can serve an edited sample.
        Files.write(folder.getRoot().toPath().resolve("weather/30303.json"), json.getBytes("UTF-8"));
    }

    private void alert(String body) throws IOException {
        Files.write(folder.getRoot().toPath().resolve("alert.html"), body.getBytes("UTF-8"));
    }

    /**
     * The tile is found by its tag inside main_layout; after setup() the download runs in the
     * background.
     */
    private ViewGroup openTile() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(controller);
        return controller.get().findViewById(R.id.main_layout).findViewWithTag("weather_tile");
    }

    private ViewGroup openTileAndWait() throws InterruptedException {
        ViewGroup tile = openTile();
        // Texts appear only once the tile is drawn from data; until then it holds just the
        // spinner.
        Screens.waitFor(() -> !Screens.texts(tile).isEmpty());
        return tile;
    }

    private static long rows(String table) {
        // Opens the app's own gdm.db read-only so the counts see what the download stored; closed
        // in finally even if the count throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("gdm.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    /**
     * Searches the whole tile, depth first, for the first ImageView whose drawable came from the
     * given resource; null when none does.
     */
    private static ImageView imageOf(ViewGroup tile, int drawable) {
        List<View> images = new ArrayList<>();
        collectImages(tile, images);
        for (View image : images) {
            if (shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId() == drawable) {
                return (ImageView) image;
            }
        }
        return null;
    }

    /**
     * An ImageView is collected and not searched further; any other ViewGroup is walked child by
     * child.
     */
    private static void collectImages(View view, List<View> images) {
        if (view instanceof ImageView) {
            images.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectImages(((ViewGroup) view).getChildAt(i), images);
            }
        }
    }

    @Test
    public void theFeedFillsTheTablesAndTheTile() throws Exception {
        Files.copy(Paths.get(SAMPLE_FEED), folder.getRoot().toPath().resolve("weather/30303.json"));
        ViewGroup tile = openTileAndWait();

        // Texts in view order: location, current temperature, then high | low.
        assertEquals(Arrays.asList("Atlanta, GA", "72°F", "78°F | 61°F"), Screens.texts(tile));
        assertNotNull(imageOf(tile, R.drawable.wx1_74));
        assertEquals(Color.rgb(147, 156, 199), ((ColorDrawable) tile.getBackground()).getColor());
        // The sample feed yields one current row and two daily and two hourly rows.
        assertEquals(1, rows(DataSource.TABLE_WX_CURRENTS));
        assertEquals(2, rows(DataSource.TABLE_WX_DAILY));
        assertEquals(2, rows(DataSource.TABLE_WX_HOURLY));
        assertEquals("Sunny and warm today with a high near 78. Clear tonight.", prefs.getString("detailedForecastText", ""));
        assertTrue(server.requests().contains("GET /wsi_data_feed_json.php?zip=30303"));
    }

    @Test
    public void celsiusAndAnAlertShowOnTheTile() throws Exception {
        Files.copy(Paths.get(SAMPLE_FEED), folder.getRoot().toPath().resolve("weather/30303.json"));
        alert("<p>Severe Thunderstorm Warning until 5 PM</p>");
        prefs.edit().putBoolean("celsiusEnabled", true).apply();
        ViewGroup tile = openTileAndWait();

        // 72°F shown in Celsius: (72 − 32) × 5 / 9 = 22.2, drawn as 22°C.
        assertEquals("22°C", Screens.texts(tile).get(1));
        // The alert body is stored as served, markup included.
        assertEquals("<p>Severe Thunderstorm Warning until 5 PM</p>", prefs.getString("weather_alert", ""));
        assertNotNull(imageOf(tile, R.drawable.wx_alert));
    }

    @Test
    public void aShortOrHtmlPageAlertClearsTheAlert() throws Exception {
        Files.copy(Paths.get(SAMPLE_FEED), folder.getRoot().toPath().resolve("weather/30303.json"));
        prefs.edit().putString("weather_alert", "old alert").apply();
        // A page that begins as an HTML document is not an alert, so the stored one is cleared and
        // no alert icon is drawn.
        alert("<!DOCTYPE html><html>Not found</html>");
        assertNull(imageOf(openTileAndWait(), R.drawable.wx_alert));
        assertEquals("", prefs.getString("weather_alert", "x"));

        // The timestamp is reset to 0 so the next open downloads again instead of drawing the
        // cache from a moment ago.
        prefs.edit().putString("weather_alert", "old alert").putLong("wx_updated_timestamp", 0).apply();
        // A short body like "none" also clears the alert.
        alert("none");
        openTileAndWait();
        assertEquals("", prefs.getString("weather_alert", "x"));
    }

    @Test
    public void aCacheYoungerThanTenMinutesIsDrawnWithoutADownload() throws Exception {
        Files.copy(Paths.get(SAMPLE_FEED), folder.getRoot().toPath().resolve("weather/30303.json"));
        openTileAndWait();
        // Request count after the first download; a second open within ten minutes must add none.
        int requests = server.requests().size();

        ViewGroup tile = openTileAndWait();
        assertEquals("72°F", Screens.texts(tile).get(1));
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void aFeedMissingAKeyKeepsTheRowsStoredBeforeItAndNoTimestamp() throws Exception {
        String sample = new String(Files.readAllBytes(Paths.get(SAMPLE_FEED)), "UTF-8");
        // Renames the forecast_hourly key, so the feed lacks the part the hourly table is filled
        // from.
        feed(sample.replace("\"forecast_hourly\"", "\"hourly_missing\""));
        openTile();
        //look once the forecast, the download's last request, was asked for
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !server.requests().contains("GET /arcio/rss/sites/weather/forecast/?sort=display_date:desc&size=1"); ) {
            // The 20-second cap keeps a request that never comes from hanging the test; the
            // asserts then fail instead.
            Thread.sleep(20);
        }
        // Pausing first stops further downloads; idling then runs what the download posted to the
        // main thread.
        opened.get(0).pause();
        shadowOf(Looper.getMainLooper()).idle();

        // Rows stored before the missing key stay, hourly has none, and wx_updated_timestamp stays
        // 0 so a later open downloads again.
        assertEquals(1, rows(DataSource.TABLE_WX_CURRENTS));
        assertEquals(2, rows(DataSource.TABLE_WX_DAILY));
        assertEquals(0, rows(DataSource.TABLE_WX_HOURLY));
        assertEquals(0, prefs.getLong("wx_updated_timestamp", 0));
    }

    @Test
    public void aServerWithoutWeatherLeavesTheSpinnerAndIsAskedOnce() throws Exception {
        // No weather/30303.json exists in this test, so the feed request gets no feed.
        ViewGroup tile = openTile();
        Screens.waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /templates/appSevereWeatherAlert")));
        // About half a second of sleeping and idling, so a repeated feed request or a drawn tile
        // would have time to show.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(tile.findViewWithTag("weather_tile_progress"));
        assertTrue(Screens.texts(tile).isEmpty());
        // The failed feed is asked for exactly once: no retry.
        assertEquals(1, server.requests().stream().filter(r -> r.equals("GET /wsi_data_feed_json.php?zip=30303")).count());
    }

    @Test
    public void aDownloadWhoseHomeScreenIsGoneEndsQuietly() {
        // With a null activity the post-execute steps and the alert fetch must return quietly
        // rather than throw.
        new MainActivity.DownloadWeatherTask(null).onPostExecute(true);
        MainActivity.DownloadWeatherAlertTask alert = new MainActivity.DownloadWeatherAlertTask(null);
        assertFalse(alert.doInBackground());
        alert.onPostExecute(false);
    }
}
