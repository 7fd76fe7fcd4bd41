/*
 * Tests WebViewActivity under Robolectric, building its launch intent with ActionHandler as a
 * web-page button would. Preferences in the GDM file, committed before open(), steer font size,
 * station domain, call letters and toolbar colour. The tests then drive the WebView through its
 * shadow, using loaded URLs, history, the WebViewClient and WebChromeClient the activity installs,
 * menu clicks and activity results, and check the intents the activity starts for sharing, mail,
 * dialing, settings and custom tabs.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Holds wdal in lower case, which the call-letters test counts on.
     */
    private static final String PAGE = "https://wdal.example/news/story";

    /**
     * Returns an editor on the GDM file; each caller commits it before opening the activity so the
     * value is read at creation.
     */
    private static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GDM", Context.MODE_PRIVATE).edit();
    }

    //The screen as a web page button opens it
    private static WebViewActivity open(String url, String openExternal, String... extras) {
        // openExternal goes in the fourth slot; the other arguments are fixed story values.
        Intent intent = new ActionHandler(RuntimeEnvironment.getApplication()).getSingleIntent("action_get_url",
                "Story", url, openExternal, "News", "/123/wdal", "News/Story", false);
        // extras are key, value pairs; an odd count makes extras[i + 1] run past the end of the
        // array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsThePageInTheChosenFontSizeWithMenuBackAndFullScreenVideo() {
        settings().putString("font_size", "large").commit();
        WebViewActivity activity = open(PAGE + "/1", "");
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(PAGE + "/1", shadowOf(webView).getLastLoadedUrl());
        // "large" gives a default font size of 20.
        assertEquals(20, webView.getSettings().getDefaultFontSize());

        ShadowActivity screen = shadowOf(activity);
        screen.clickMenuItem(R.id.menu_share);
        Intent share = screen.getNextStartedActivity();
        // Share uses the button's title as subject and the page URL as text.
        assertEquals("Story", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(PAGE + "/1", share.getStringExtra(Intent.EXTRA_TEXT));
        screen.clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.menu_refresh);
        // Refresh reloads the current page: one reload call on the view.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        // A full-screen video view is attached to the window's decor view; hiding detaches it and
        // calls the callback passed with it.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertNotNull(chrome.getDefaultVideoPoster());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);

        // Two history entries: the first back goes to /1 and keeps the activity; the second, with
        // no page left to go back to, finishes it.
        shadowOf(webView).pushEntryToHistory(PAGE + "/1");
        shadowOf(webView).pushEntryToHistory(PAGE + "/2");
        activity.onBackPressed();
        assertEquals(PAGE + "/1", webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileChooserResultReachesTheWaitingPageOnce() {
        WebViewActivity activity = open(PAGE, "");
        WebView webView = activity.findViewById(R.id.webView);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        List<Uri[]> answers = new ArrayList<>();
        // The callback waits for a result, and the chooser started is the intent createIntent()
        // returns.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        });

        ShadowActivity screen = shadowOf(activity);
        // The first result is handed to the waiting callback.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos/1")));
        // Settings is started for a result as well; its result must not reach the callback, which
        // the first result already used.
        screen.clickMenuItem(R.id.menu_settings);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos/2")));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{Uri.parse("content://photos/1")}, answers.get(0));
    }

    @Test
    public void imageGalleryUrlsAreRewrittenOnTheStationDomain() {
        settings().putString("domain", "wdal.example").commit();
        // A bare id from a story becomes the slideshow template on the stored domain over http,
        // with the id as sid.
        WebViewActivity story = open("123", "", "isImageGallery", "true", "fromStory", "true");
        assertEquals("http://wdal.example/templates/App_Slide_Show?sid=123",
                shadowOf((WebView) story.findViewById(R.id.webView)).getLastLoadedUrl());
        // A path gets the domain in front, and showFullScreen appends &fs=y with an ampersand
        // since the URL already has a query.
        WebViewActivity gallery = open("/gallery?id=5", "", "isImageGallery", "true", "showFullScreen", "true");
        assertEquals("http://wdal.example/gallery?id=5&fs=y",
                shadowOf((WebView) gallery.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void theAdBarShowsOnlyOnPagesHoldingTheCallLetters() {
        settings().putString("station_callletters", "WDAL").commit();
        // A page without the letters hides the ad bar from the start.
        assertEquals(View.GONE, open("https://news.example/story", "").findViewById(R.id.webview_adview).getVisibility());

        WebViewActivity activity = open(PAGE, "");
        View adBar = activity.findViewById(R.id.webview_adview);
        // PAGE holds wdal in lower case while the setting is WDAL, so the match is case-blind.
        assertEquals(View.VISIBLE, adBar.getVisibility());
        WebView webView = activity.findViewById(R.id.webView);
        // After the first page's load callbacks, loading a URL without the letters and idling the
        // main looper hides the bar again.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("https://news.example/other");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adBar.getVisibility());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void mailtoAndTelLinksOpenTheirAppsOtherLinksLoadInPlace() {
        WebViewActivity activity = open(PAGE, "");
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity screen = shadowOf(activity);

        // mailto links become an ACTION_SEND with the address as EXTRA_EMAIL; tel links become an
        // ACTION_DIAL with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:news@wdal.example"));
        Intent mail = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"news@wdal.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        Intent dial = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        // Other links also return true, but the view loads them itself and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, PAGE + "/2"));
        assertEquals(PAGE + "/2", shadowOf(webView).getLastLoadedUrl());
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void externalLinksOpenACustomTabInTheStationColourAndClose() {
        // nav_color is a comma-separated r, g, b list.
        settings().putString("nav_color", "200, 100, 0").commit();
        // Both values of the openExternal slot open a custom tab and finish the activity.
        for (String external : new String[]{"true", "external"}) {
            WebViewActivity activity = open(PAGE, external);
            assertTrue(activity.isFinishing());
            Intent tab = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertEquals(PAGE, tab.getDataString());
            assertEquals(Color.rgb(200, 100, 0), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
            // The secondary colour is each part at 80 percent: 200 → 160, 100 → 80, 0 → 0.
            assertEquals(Color.rgb(160, 80, 0), tab.getIntExtra(CustomTabsIntent.EXTRA_SECONDARY_TOOLBAR_COLOR, 0));
            // The action button shares the page URL through a pending intent labelled Share Link.
            Bundle share = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE);
            assertEquals("Share Link", share.getString(CustomTabsIntent.KEY_DESCRIPTION));
            assertEquals(PAGE, shadowOf((PendingIntent) share.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT))
                    .getSavedIntent().getStringExtra(Intent.EXTRA_TEXT));
            // The first menu item opens SettingsActivity through its pending intent.
            List<Bundle> items = tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS);
            assertEquals("Settings", items.get(0).getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE));
            assertEquals(SettingsActivity.class.getName(), shadowOf((PendingIntent) items.get(0)
                    .getParcelable(CustomTabsIntent.KEY_PENDING_INTENT)).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void withoutAUrlOrAnOpenExternalExtraBackClosesThePage() {
        // Built by hand with an empty url and no openExternal extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Back with no history finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
