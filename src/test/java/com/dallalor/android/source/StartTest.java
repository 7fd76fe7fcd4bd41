/*
 * Checks the app's start-up path under Robolectric: the splash screen must start MainActivity, and
 * a MainActivity built from that very intent must show the station tiles in this fixed order.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashScreenOpensTheHomeScreenWithTheStationTiles() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the splash screen's own intent rather than a fresh one, so any extras the
        // splash screen adds reach the home screen too.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(Arrays.asList("Weather", "Latest News", "Community", "Video", "Watch Live"),
                Screens.texts(home.findViewById(R.id.main_layout)));
    }
}
