/*
 * Runs the app under the GhdStation shadow and checks its location features. The picker dialog,
 * opened from the home menu, lists the cached locations after a National entry and writes the
 * chosen location's fields to the GDM preferences. Its positive button reads the last known
 * network location and picks the nearest cached location, or shows a toast when no location is
 * known. The headlines screen puts the stored section id into its feed query. Before each test,
 * two cached locations and a Chicago branding are seeded.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.dallalor.android.source.Arc.ViewArcHeadlines;
import com.dallalor.stubserver.StandInServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GhdStation.class)
public class GhdStationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests seed and check this preferences file directly, since the app's choices are
     * asserted through its keys.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);

    @Before
    public void cachedLocations() {
        // Seeds Atlanta and Chicago as cached locations with their coordinates. Chicago is the
        // stored branding, so after the picker's National entry at index 0 it is expected at index
        // 2.
        prefs.edit().putString("ghd_locations", "[{\"_id\":\"atl\",\"sectionId\":\"SEC-ATL\",\"branding\":\"Atlanta\","
                + "\"redirectUri\":\"https://ghd.example/atl\",\"latitude\":33.75,\"longitude\":-84.39},"
                + "{\"_id\":\"chi\",\"sectionId\":\"SEC-CHI\",\"branding\":\"Chicago\",\"redirectUri\":\"https://ghd.example/chi\","
                + "\"latitude\":41.88,\"longitude\":-87.63}]").putString("GHD_branding", "Chicago").apply();
    }

    //The location picker as the home menu opens it
    private AlertDialog openPicker() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is inflated into a MenuBuilder and its picker item is passed straight to
        // onOptionsItemSelected, as a tap would. The latest dialog shown is then taken as the
        // picker.
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.location_picker));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the view tree depth first for the first Spinner and returns null when there is
     * none. The loop condition ends at once for a view that is not a ViewGroup.
     */
    private static Spinner spinnerOf(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner spinner = spinnerOf(((ViewGroup) view).getChildAt(i));
            if (spinner != null) {
                return spinner;
            }
        }
        return null;
    }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling the main looper lets any posted selection callback run before the test reads the
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePickerListsTheLocationsAndStoresTheChoice() {
        Spinner spinner = spinnerOf(openPicker().getWindow().getDecorView());
        assertEquals("National", spinner.getAdapter().getItem(0));
        assertEquals("Atlanta", spinner.getAdapter().getItem(1));
        // Index 2 is Chicago, matching the GHD_branding seeded before the test.
        assertEquals(2, spinner.getSelectedItemPosition());

        choose(spinner, 1);
        assertEquals("SEC-ATL", prefs.getString("GHD_sectionId", ""));
        assertEquals("atl", prefs.getString("GHD_id", ""));
        assertEquals("Atlanta", prefs.getString("GHD_branding", ""));
        assertEquals("https://ghd.example/atl", prefs.getString("GHD_redirectUri", ""));

        // Choosing National writes its own fixed section id and id and removes the redirect URI,
        // so none of Atlanta's values remain.
        choose(spinner, 0);
        assertEquals("XSJK7IY2YNA2LP777OD7IPBW2U", prefs.getString("GHD_sectionId", ""));
        assertEquals("health-divide", prefs.getString("GHD_id", ""));
        assertNull(prefs.getString("GHD_redirectUri", null));
    }

    @Test
    public void useMyLocationStoresTheLocationAndChoosesTheNearest() {
        // The permission, an enabled network provider and a last known fix are all needed for the
        // app to read a location. The fix at 33.9, -84.2 lies far nearer Atlanta (33.75, -84.39)
        // than Chicago (41.88, -87.63).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(33.9);
        here.setLongitude(-84.2);
        here.setAccuracy(25);
        here.setTime(1700000000000L);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        AlertDialog picker = openPicker();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("33.9", prefs.getString("location_latitude", ""));
        assertEquals("25", prefs.getString("location_accuracy", ""));
        // The time is stored as seconds in a float, so the fix's 1700000000000 ms is checked as
        // 1700000000.
        assertEquals(1700000000f, prefs.getFloat("location_time", 0), 1);
        assertEquals("SEC-ATL", prefs.getString("GHD_sectionId", ""));
        // Besides the stored fields, the open spinner moves to index 1, Atlanta.
        assertEquals(1, spinnerOf(picker.getWindow().getDecorView()).getSelectedItemPosition());
    }

    @Test
    public void withNoLocationKnownTheChoiceStaysAndTheUserIsTold() {
        // No permission or last known location is set here, so the positive button finds no
        // location.
        openPicker().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Chicago", prefs.getString("GHD_branding", ""));
        assertEquals("Your location could not be found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHeadlinesOfTheChosenLocationAreFetched() throws Exception {
        // Copies the stub feed into a temporary folder and serves it from there; the base URL for
        // port 0 is read back through baseUrl().
        new File(folder.getRoot(), "arc").mkdir();
        Files.copy(new File("stubs/data/arc/feed.json").toPath(), new File(folder.getRoot(), "arc/feed.json").toPath());
        StandInServer server = new StandInServer(folder.getRoot()).start(0);
        try {
            // The [sectionId] placeholder in the path must be replaced by the stored SEC-CHI.
            // waitFor idles the main looper until the server has seen a request carrying it, and
            // it fails after 20 seconds.
            prefs.edit().putString("GHD_sectionId", "SEC-CHI").apply();
            Robolectric.buildActivity(ViewArcHeadlines.class, new ActionHandler(app).getSingleIntent("action_arc_headlines",
                    "Local", server.baseUrl() + "/feeds/ans/?query=taxonomy.sections._id:[sectionId]", "", "News", "", "", false)).setup();
            Screens.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("sections._id:SEC-CHI")));
        } finally {
            // Stopping the server in finally frees it even when the wait times out.
            server.stop();
        }
    }
}
