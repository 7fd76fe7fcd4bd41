package com.dallalor.android.source;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dallalor.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

//The start command of the README (left out of the plain test run): the stand-in server on
//127.0.0.1:8080 with stubs/data, then the app as Android starts it, from the launcher to the home
//screen. Prints what the home screen shows and writes target/home-screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data")).start(8080);
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();

            View tile = home.findViewById(R.id.main_layout).findViewWithTag("weather_tile");
            // Polls every 100 ms for up to 30 seconds. At the deadline the loop simply ends
            // without failing, so the output may lack the weather.
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                    && !String.join(" ", Screens.texts(tile)).contains("°"); ) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }

            System.out.println("Home screen of " + home.getString(R.string.app_name) + ":");
            List<String> texts = Screens.texts(home.findViewById(R.id.main_layout));
            for (String text : texts) {
                System.out.println("  " + text);
            }

            View screen = home.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; createBitmap throws if either side
            // is zero.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream throws if the target folder does not exist.
            try (FileOutputStream png = new FileOutputStream("target/home-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screenshot: target/home-screen.png");
        } finally {
            // Stopping in finally releases port 8080 even if the run fails.
            server.stop();
        }
    }
}
