/*
 * Runs at each launch. It copies the bundled station.json into the "GDM" preferences and the data
 * source, then starts MainActivity and finishes, which leaves the splash screen off the back
 * stack. Any extras it received, such as the data of an opened push, are passed on unchanged and
 * set freshPushFlag. A read or parse failure is only logged, and MainActivity still starts with
 * whatever was stored before.
 */
package com.dallalor.android.source;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

//The launcher: loads the station settings (assets/station.json) and opens the home screen,
//handing on the data of a push that opened the app
public class SplashScreen extends Activity {

    //Set when a screen is opened from a push
    public static boolean pushNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPrefs = getSharedPreferences("GDM", MODE_PRIVATE);
        try {
            loadStation(new JSONObject(JSONParser.readText(getAssets().open("station.json"))), sharedPrefs);
        } catch (IOException | JSONException e) {
            Log.e("GDM", "SplashScreen - the station settings could not be loaded. Error: " + e.getMessage());
        }

        Intent intent = new Intent(this, MainActivity.class);
        Bundle extras = getIntent().getExtras();
        // Any launch that carries extras sets the flag, not only a launch from a push.
        if (extras != null) {
            //MainActivity opens the push once, while this flag is set
            sharedPrefs.edit().putBoolean("freshPushFlag", true).apply();
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Works in order through settings, home buttons, buttons, banners and locations, and applies
     * the preference edit only at the end. If a required key is missing, the getJSONObject or
     * getJSONArray call throws and the edit is never applied, yet any database tables already
     * cleared or refilled stay that way.
     */
    private void loadStation(JSONObject station, SharedPreferences sharedPrefs) throws JSONException {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        JSONObject settings = station.getJSONObject("settings");
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = settings.get(key);
            // JSON booleans are stored as booleans and everything else as its string form, so 3
            // becomes "3" and a nested object becomes its JSON text.
            if (value instanceof Boolean) {
                edit.putBoolean(key, (Boolean) value);
            } else {
                edit.putString(key, value.toString());
            }
        }

        DataSource dataSource = MainAppDelegate.getDataSource();
        JSONArray homeButtons = station.getJSONArray("home_buttons");
        // Each table is emptied before it is refilled, so the file replaces the earlier rows
        // instead of adding to them.
        dataSource.deleteAllHomeButtons();
        for (int i = 0; i < homeButtons.length(); i++) {
            JSONObject btn = homeButtons.getJSONObject(i);
            // title and action are required, since getString throws when they are absent; the
            // optional fields become the empty string.
            dataSource.createHomeButton(btn.getString("title"), btn.getString("action"), btn.optString("data"),
                    btn.optString("extra"), btn.optString("image"), btn.optString("adzone"));
        }
        //MainActivity checks that it drew every home button
        edit.putInt("masterButtonCount", homeButtons.length());

        JSONArray buttons = station.getJSONArray("buttons");
        dataSource.deleteAllButtons();
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject btn = buttons.getJSONObject(i);
            dataSource.createButton(btn.getString("title"), btn.getString("action"), btn.optString("data"),
                    btn.optString("extra"), btn.optString("adzone"), btn.optString("container"));
        }

        JSONArray banners = station.getJSONArray("banners");
        dataSource.deleteAllBanners();
        for (int i = 0; i < banners.length(); i++) {
            JSONObject banner = banners.getJSONObject(i);
            dataSource.createBanner(banner.getString("cid"), banner.optString("image2x"), banner.optString("module"),
                    banner.optString("link"), banner.optString("type"), banner.optString("start_date"),
                    banner.optString("end_date"), banner.optString("start_time"), banner.optString("end_time"),
                    banner.optString("days"));
        }

        // The whole locations array is kept as JSON text.
        edit.putString("ghd_locations", station.getJSONArray("ghd_locations").toString());
        edit.apply();
    }
}
