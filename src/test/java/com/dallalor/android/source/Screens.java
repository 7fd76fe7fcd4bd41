package com.dallalor.android.source;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

//Test helper: what a screen shows
public final class Screens {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private Screens() {
    }

    //The texts of the visible text views under a view, in drawing order
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    //Runs the main looper, where background tasks post their results, until the condition holds
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling the main looper each round. A condition that
        // already holds returns before any idle. The AssertionError fails the test like a failed
        // assert.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view's whole subtree is skipped, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
