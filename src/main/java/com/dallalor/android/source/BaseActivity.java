/*
 * Gives every screen that extends it a shared shell: onCreate inflates a layout with a content
 * frame and a navigation drawer, fills the drawer with the titles of all stored buttons, and turns
 * a tapped button into an intent through ActionHandler. Subclasses put their views into
 * frameLayout and set container, which the drawer passes with each intent. It also keeps GHD state
 * in the "GDM" preferences, reading the cached location list and storing the device position with
 * the fields of the closest cached location.
 */
package com.dallalor.android.source;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

//The screens' base: a content frame for the screen's own layout and a navigation drawer
//listing the station's buttons
public class BaseActivity extends AppCompatActivity {

    /**
     * Subclasses add their own content views here after super.onCreate has run.
     */
    protected FrameLayout frameLayout;
    /**
     * Read when a drawer item is tapped, not when the drawer is built, so setContainer called
     * after onCreate still applies to every later tap.
     */
    protected String container = "";
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        frameLayout = findViewById(R.id.frameLayout);
        drawerLayout = findViewById(R.id.drawer_layout);

        // The data source must already be open, since the drawer is filled straight from it on
        // every create.
        final List<ButtonSetup> buttons = MainAppDelegate.getDataSource().getAllButtons();
        List<String> titles = new ArrayList<>();
        for (ButtonSetup btn : buttons) {
            titles.add(btn.getTitle());
        }
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            // Titles were added in the same order as buttons, so the list position indexes the
            // matching button.
            ButtonSetup btn = buttons.get(position);
            closeNavigation();
            // The tracker string joins container and title, e.g. container "News" and title
            // "Weather" give "News/Weather".
            startActivity(new ActionHandler(this).getSingleIntent(btn.getAction(), btn.getTitle(), btn.getData(),
                    btn.getExtra(), container, btn.getAdZone(), container + "/" + btn.getTitle(), false));
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //The action bar's home button opens the drawer
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public void closeNavigation() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    //Stations without weather (GHD) get no weather tile opt-ins
    public boolean checkIfNonWeatherStation(String callLetters) {
        // The match is exact and case-sensitive, since List.contains compares with equals.
        return Arrays.asList(getResources().getStringArray(R.array.non_weather_stations)).contains(callLetters);
    }

    //The GHD locations of the station settings, cached by SplashScreen
    public JSONArray retrieveCachedGHDJson() {
        try {
            // With nothing cached, the default "[]" yields an empty array.
            return new JSONArray(getSharedPreferences("GDM", MODE_PRIVATE).getString("ghd_locations", "[]"));
        } catch (JSONException e) {
            Log.e("GDM", "BaseActivity - the cached GHD locations could not be read. Error: " + e.getMessage());
            // Unreadable text also gives an empty array, so callers never get null.
            return new JSONArray();
        }
    }

    //Stores the device's last known location (Syncbak sends it) and chooses the nearest GHD location.
    //With no location known the choice stays; userAsked tells the user so.
    public void findSectionForGHD(boolean userAsked) {
        SharedPreferences sharedPrefs = getSharedPreferences("GDM", MODE_PRIVATE);
        Location location = null;
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Only enabled providers are asked; among their last fixes the most recent by time
            // wins, e.g. a network fix 10 s newer than the GPS fix is chosen.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (SecurityException e) {
            // A refused permission ends the search, but a location found before the exception is
            // still used.
            Log.e("GDM", "BaseActivity - no permission for the location. Error: " + e.getMessage());
        }

        // Nothing is stored and the GHD choice is left as it was.
        if (location == null) {
            if (userAsked) {
                Toast.makeText(this, "Your location could not be found.", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // The position is saved before the GHD choice, so it is kept even when no cached location
        // exists. Accuracy is rounded to whole metres, e.g. 12.6 becomes "13", and the fix time is
        // kept in seconds, e.g. 5000 ms becomes 5.
        sharedPrefs.edit()
                .putString("location_latitude", String.valueOf(location.getLatitude()))
                .putString("location_longitude", String.valueOf(location.getLongitude()))
                .putString("location_accuracy", String.valueOf(Math.round(location.getAccuracy())))
                .putFloat("location_time", TimeUnit.MILLISECONDS.toSeconds(location.getTime()))
                .apply();

        JSONArray locations = retrieveCachedGHDJson();
        JSONObject nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        // distanceBetween writes the distance in metres into distance[0]; the strict comparison
        // keeps the first of equally near locations.
        for (int i = 0; i < locations.length(); i++) {
            JSONObject ghdLocation = locations.optJSONObject(i);
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    ghdLocation.optDouble("latitude"), ghdLocation.optDouble("longitude"), distance);
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = ghdLocation;
            }
        }
        // An empty cached list leaves nearest null and the GHD keys unchanged.
        if (nearest != null) {
            sharedPrefs.edit()
                    .putString("GHD_sectionId", nearest.optString("sectionId"))
                    .putString("GHD_id", nearest.optString("_id"))
                    .putString("GHD_branding", nearest.optString("branding"))
                    .putString("GHD_redirectUri", nearest.optString("redirectUri"))
                    .apply();
        }
    }
}
