/*
 * Runs the headlines screen, its search and the story pager under Robolectric, against a local
 * server that serves files from a temporary folder seeded with a copy of stubs/data/arc/feed.json.
 * Each test points the app at that server through the shared "GDM" preferences, fixes the time
 * zone so dates can be compared as text, and registers four Outbrain recommendations. Loads are
 * awaited with Screens.waitFor on a condition such as renderedListFlag, and rows are compared
 * through Screens.texts.
 */
package com.dallalor.android.source.Arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.dallalor.android.source.ActionHandler;
import com.dallalor.android.source.MainActivity;
import com.dallalor.android.source.MainAppDelegate;
import com.dallalor.android.source.NewsArticle;
import com.dallalor.android.source.R;
import com.dallalor.android.source.ScreenSlideActivity;
import com.dallalor.android.source.Screens;
import com.dallalor.android.source.WebViewActivity;
import com.dallalor.stubserver.StandInServer;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Outbrain;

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
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

//The headlines screen (job 14), the home search into it (job 6) and the story pager (job 18)
@RunWith(RobolectricTestRunner.class)
public class ViewArcHeadlinesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() throws Exception {
        new File(folder.getRoot(), "arc").mkdir();
        Files.copy(new File("stubs/data/arc/feed.json").toPath(), new File(folder.getRoot(), "arc/feed.json").toPath());
        server = new StandInServer(folder.getRoot()).start(0);
        // domainPrefix is set to the server's address; the story links asserted below start with
        // that address.
        prefs().edit().putString("domainPrefix", server.baseUrl()).apply();
        // UTC makes the feed's times show as written, so 14:05Z shows as 2:05 PM. The previous
        // zone is kept in zone and restored in stop.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Outbrain.clearRecommendations();
        // These four copies of one recommendation are why each full list ends with four
        // "More\nPartner" cells.
        Outbrain.registerRecommendations("SDK_SFD_1", Collections.nCopies(4, new OBRecommendation("More", "http://x/", "Partner")));
    }

    @After
    public void stop() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GDM", Context.MODE_PRIVATE);
    }

    //The Latest News tile's intent, started as Android starts it, once its list is shown
    private ActivityController<ViewArcHeadlines> open() throws Exception {
        Intent intent = new ActionHandler(RuntimeEnvironment.getApplication()).getSingleIntent("action_arc_headlines", "Latest News",
                server.baseUrl() + "/feeds/ans/?query=type:story&website=wdal", "", "News", "/1/news", "News/Latest News", false);
        // setup() drives the activity through create, start and resume before the wait.
        ActivityController<ViewArcHeadlines> controller = Robolectric.buildActivity(ViewArcHeadlines.class, intent).setup();
        Screens.waitFor(() -> controller.get().renderedListFlag);
        return controller;
    }

    private static SearchView search(AppCompatActivity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        // A unit test has no real menu, so a MenuBuilder is filled by the screen's own
        // onCreateOptionsMenu to reach its SearchView.
        screen.onCreateOptionsMenu(menu);
        return (SearchView) menu.findItem(R.id.action_search).getActionView();
    }

    @Test
    public void latestNewsListsTheStoriesAndTheOutbrainGridAndATapOpensAStory() throws Exception {
        ActivityController<ViewArcHeadlines> controller = open();
        ViewArcHeadlines screen = controller.get();
        // Three stories as title and date pairs in feed order, followed by the four grid cells,
        // each with content and source joined by a newline.
        assertEquals(Arrays.asList("City council approves new park", "December 12, 2026 2:05 PM", "Weekend weather looks sunny",
                "December 12, 2026 12:30 PM", "Local team wins championship", "December 11, 2026 10:45 PM",
                "More\nPartner", "More\nPartner", "More\nPartner", "More\nPartner"), Screens.texts(screen.list));
        // A phone-sized screen gets one column.
        assertEquals(1, ((GridLayoutManager) screen.list.getLayoutManager()).getSpanCount());

        screen.list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The story's link is the feed path prefixed with the server address and /app.
        assertEquals(server.baseUrl() + "/app/news/story-one/", page.getStringExtra("url"));

        controller.pause().stop().destroy();
        // Destroying the screen leaves no stored news behind.
        assertEquals(0, MainAppDelegate.getDataSource().getAllNews().size());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsTwoColumnsWithTheFooterAcrossBoth() throws Exception {
        ViewArcHeadlines screen = open().get();
        // The sw600dp qualifier makes Robolectric report a tablet-width screen, which gets two
        // columns.
        assertEquals(2, ((GridLayoutManager) screen.list.getLayoutManager()).getSpanCount());
        // Child 3 comes after the three story rows, so it is the footer, and it is twice as wide
        // as a story cell.
        assertEquals(2 * screen.list.getChildAt(0).getWidth(), screen.list.getChildAt(3).getWidth());
    }

    @Test
    public void theFeedKeepsStoriesWithTheWebsiteElseCanonicalUrlAndTheDeviceDate() throws Exception {
        // Chicago is six hours behind UTC in winter, so 14:05Z must show as 8:05 AM and 09:30Z as
        // 3:30 AM.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        // The feed holds a story with both links, a video, and a story with only canonical_url and
        // a time without milliseconds.
        Files.write(new File(folder.getRoot(), "arc/feed.json").toPath(), ("{\"content_elements\":["
                + "{\"type\":\"story\",\"_id\":\"A\",\"website_url\":\"/w/\",\"canonical_url\":\"/c/\",\"display_date\":\"2026-12-12T14:05:00.000Z\"},"
                + "{\"type\":\"video\",\"_id\":\"V\",\"website_url\":\"/v/\"},"
                + "{\"type\":\"story\",\"_id\":\"B\",\"canonical_url\":\"/b/\",\"display_date\":\"2026-12-12T09:30:00Z\"}]}").getBytes("UTF-8"));
        open();
        List<String> stored = new ArrayList<>();
        for (NewsArticle story : MainAppDelegate.getDataSource().getAllNews()) {
            stored.add(story.getSlug() + " " + story.getUrl() + " " + story.getDisplayDate());
        }
        // The video is dropped, A keeps website_url over canonical_url, and B falls back to
        // canonical_url.
        assertEquals(Arrays.asList("A " + server.baseUrl() + "/app/w/ December 12, 2026 8:05 AM",
                "B " + server.baseUrl() + "/app/b/ December 12, 2026 3:30 AM"), stored);
    }

    @Test
    public void searchResultsHaveNoFooterAndNoStoriesShowTheNoResultsView() throws Exception {
        prefs().edit().putString("search_url", server.baseUrl() + "/search/").apply();
        ViewArcHeadlines screen = open().get();
        search(screen).setQuery("park", true);
        // Exactly one item: search results carry no Outbrain footer row.
        Screens.waitFor(() -> screen.adapter.getItemCount() == 1);
        assertEquals(Arrays.asList("City council approves new park", "December 12, 2026 2:05 PM"), Screens.texts(screen.list));

        search(screen).setQuery("election", true);
        // A query with no match shows noResultsView instead of an empty list.
        Screens.waitFor(() -> screen.noResultsView.getVisibility() == View.VISIBLE);
        assertEquals(Collections.singletonList("No stories found."), Screens.texts(screen.findViewById(R.id.frameLayout)));
    }

    @Test
    public void aDownloadWhoseScreenIsGoneEndsQuietly() {
        // The task is built with a null screen, as when its screen is already gone.
        ViewArcHeadlines.DownloadNewsTask task = new ViewArcHeadlines.DownloadNewsTask(null);
        // doInBackground must return false here, and onPostExecute must then finish without
        // throwing.
        assertFalse(task.doInBackground(server.baseUrl() + "/feeds/ans/?query=type:story"));
        task.onPostExecute(false);
    }

    @Test
    public void homeSearchOpensTheArcFeedSearchResults() throws Exception {
        // arc_server is the base of the search path asserted below; weather_server also points at
        // the server.
        prefs().edit().putString("weather_server", server.baseUrl() + "/").putString("arc_server", server.baseUrl()).apply();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(home).setQuery("new park", true);
        Intent results = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewArcHeadlines.class.getName(), results.getComponent().getClassName());
        assertEquals("true", results.getStringExtra("search"));
        // The phrase is quoted with %22, its spaces become +, and it is joined to the fixed story
        // filters with +AND+.
        assertEquals(server.baseUrl() + "/feeds/ans/?query=type:story+AND+revision.published:true+AND+headlines.basic:%22new+park%22&website=wdal",
                results.getStringExtra("path"));

        ViewArcHeadlines screen = Robolectric.buildActivity(ViewArcHeadlines.class, results).setup().get();
        Screens.waitFor(() -> screen.renderedListFlag);
        assertEquals(Arrays.asList("City council approves new park", "December 12, 2026 2:05 PM"), Screens.texts(screen.list));

        // A second search from the results screen replaces the list.
        search(screen).setQuery("weekend weather", true);
        Screens.waitFor(() -> Screens.texts(screen.list).contains("Weekend weather looks sunny"));
        assertEquals(Arrays.asList("Weekend weather looks sunny", "December 12, 2026 12:30 PM"), Screens.texts(screen.list));
    }

    @Test
    public void thePagerOpensAtStartPageOrAtTheStoryOfSid() {
        // Three stories are stored with slugs ONE, TWO and THREE, each with its own link; the
        // other fields are empty.
        for (String slug : new String[] {"ONE", "TWO", "THREE"}) {
            MainAppDelegate.getDataSource().createNewsArticle(slug, slug, "", "http://news/" + slug, "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "", "", "");
        }
        // One intent selects the page by startPage, the other by sid.
        for (Intent intent : new Intent[] {new Intent().putExtra("startPage", 1), new Intent().putExtra("sid", "THREE")}) {
            ScreenSlideActivity pager = Robolectric.buildActivity(ScreenSlideActivity.class,
                    intent.setClass(RuntimeEnvironment.getApplication(), ScreenSlideActivity.class)).setup().get();
            ViewPager pages = pager.findViewById(R.id.pager);
            //The current page is made first, then its neighbours
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < pages.getChildCount(); i++) {
                urls.add(shadowOf((WebView) pages.getChildAt(i)).getLastLoadedUrl());
            }
            // With the default of one page kept on each side, page 1 has both of its neighbours,
            // while page 2, the last page, has only page 1.
            String expected = intent.hasExtra("sid") ? "2 [http://news/THREE, http://news/TWO]"
                    : "1 [http://news/TWO, http://news/ONE, http://news/THREE]";
            // The current item and the load order are compared as one string, so a failure shows
            // both.
            assertEquals(expected, pages.getCurrentItem() + " " + urls);
        }
    }
}
