/*
 * Binds a checkbox and a radio group to the "GDM" preferences, the same file SplashScreen fills.
 * Each control is first set from the stored value, then saves every change at once with apply.
 */
package com.dallalor.android.source;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

//The user's choices: the weather tile in °C (celsiusEnabled) and the web page's font size (font_size)
public class SettingsActivity extends AppCompatActivity {

    private static final String[] FONT_SIZES = {"normal", "large", "extra_large"};
    /**
     * Parallel to FONT_SIZES: the button at index i stands for the size at the same index, so
     * "large" maps to font_size_large.
     */
    private static final int[] FONT_SIZE_BUTTONS = {R.id.font_size_normal, R.id.font_size_large, R.id.font_size_extra_large};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final SharedPreferences sharedPrefs = getSharedPreferences("GDM", MODE_PRIVATE);

        CheckBox celsius = findViewById(R.id.celsius_enabled);
        celsius.setChecked(sharedPrefs.getBoolean("celsiusEnabled", false));
        celsius.setOnCheckedChangeListener((button, checked) -> sharedPrefs.edit().putBoolean("celsiusEnabled", checked).apply());

        RadioGroup fontSize = findViewById(R.id.font_size);
        String current = sharedPrefs.getString("font_size", "normal");
        for (int i = 0; i < FONT_SIZES.length; i++) {
            if (FONT_SIZES[i].equals(current)) {
                // A stored value that is not in FONT_SIZES leaves no button checked. The listener
                // is set only after this step, so restoring the choice does not write it back.
                fontSize.check(FONT_SIZE_BUTTONS[i]);
            }
        }
        fontSize.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < FONT_SIZE_BUTTONS.length; i++) {
                if (FONT_SIZE_BUTTONS[i] == checkedId) {
                    sharedPrefs.edit().putString("font_size", FONT_SIZES[i]).apply();
                }
            }
        });
    }
}
