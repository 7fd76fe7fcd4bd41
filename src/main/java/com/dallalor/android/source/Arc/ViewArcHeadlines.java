/*
 * Shows a scrollable list of news stories fetched from a JSON feed path passed in the launching
 * intent, with a search mode started from the action bar. onResume decides whether to run
 * DownloadNewsTask, which fetches the feed off the main thread, rewrites the shared data source
 * held by MainAppDelegate, and then calls showList to build a grid with a recommendations footer.
 * The activity and the task share three things: that data source, a preferences timestamp that
 * marks when the stories were fetched, and the paused flag that stops a download once onPause has
 * run. The stored tables are cleared when the activity is destroyed.
 */
package com.dallalor.android.source.Arc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.dallalor.android.source.AdViewHelper;
import com.dallalor.android.source.BaseActivity;
import com.dallalor.android.source.JSONParser;
import com.dallalor.android.source.LazyStoryAdapter;
import com.dallalor.android.source.MainAppDelegate;
import com.dallalor.android.source.NewsArticle;
import com.dallalor.android.source.OutbrainGridView.OutbrainPopulateGridView;
import com.dallalor.android.source.R;
import com.dallalor.android.source.SettingsActivity;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;
import com.quantcast.measurement.service.QuantcastClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewArcHeadlines extends BaseActivity {

    // Variables
    Context context;
    LazyStoryAdapter adapter = null;
    /**
     * Set in onPause and cleared in onResume; DownloadNewsTask reads it and gives up when it is
     * true.
     */
    boolean paused = false;
    boolean sentToBg = false;
    /**
     * When true, showList adds no footer item and treats an empty list, not a footer-only list, as
     * no results.
     */
    boolean isSearch = false;
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;
    /**
     * Set once showList has run, so onResume does not rebuild an already rendered list when no
     * download is needed.
     */
    boolean renderedListFlag = false;
    String headlinesPath = "";
    String trackerString = "";
    /**
     * Either 1 or 2; showList uses it both for the grid span count and to decide whether the
     * footer spans a full row.
     */
    int columns = 1;

    // Sharedpreferences
    SharedPreferences sharedPrefs;

    // Views - Main
    RecyclerView list;
    RelativeLayout loadingView;
    SwipeRefreshLayout swipeRefreshLayout;
    AdManagerAdView adView;
    RelativeLayout adLayout, noResultsView;

    String title, action, container, wnszNum;

    /**
     * Static, so it outlives this instance and is compared against the path of the next instance
     * in onResume.
     */
    static String lastHeadlinesPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.listview_news, frameLayout);

        context = this;
        sentToBg = false;

        // These two flags are worked out once here and decide whether onStart and onStop call the
        // measurement client at all.
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        fromAmazonStore = installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia");
        sharedPrefs = this.getSharedPreferences("GDM", MODE_PRIVATE);
        // Any previous value under this key is replaced with "/" each time the screen is created.
        sharedPrefs.edit().putString("news_updated_path", "/").apply();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.title = extras.getString("title");
            this.action = extras.getString("action");
            this.wnszNum = extras.getString("adzone");
            this.headlinesPath = extras.getString("path");
            if(getString(R.string.call_letters).equals("GHD")){
                // For GHD the path template's [sectionId] placeholder is filled from the stored
                // section id, falling back to the stored default collection and then to a fixed
                // id.
                this.headlinesPath = headlinesPath.replace("[sectionId]", sharedPrefs.getString("GHD_sectionId", sharedPrefs.getString("GHD_defaultCollection", "XSJK7IY2YNA2LP777OD7IPBW2U")));
            }
            this.container = extras.getString("container");
            setContainer(this.container);
            this.trackerString = extras.getString("trackerString", "News/Latest News");
            // Only the exact string "true" turns on search mode; a missing or other value leaves
            // it off.
            if (extras.getString("search") != null && extras.getString("search","").equals("true")) {
                this.isSearch = true;
            }
        }

        loadingView = this.findViewById(R.id.loadingView);
        noResultsView = this.findViewById(R.id.no_results_view);
        adLayout = this.findViewById(R.id.adview);
        // The helper builds the banner inside adLayout, which stays hidden until
        // showMainView(true) runs after the list is rendered.
        adView = new AdViewHelper().setupAdView(adLayout,wnszNum,context, this, false, "");
        adLayout.setVisibility(View.GONE);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        list = findViewById(R.id.recycler_view);
        // A plain linear manager until data arrives; showList replaces it with a GridLayoutManager
        // sized by columns.
        list.setLayoutManager(new LinearLayoutManager(this.context));

        list.setClipToPadding(true);

        // Set up the SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.refresh_layout);
        // A pull-to-refresh gesture starts a new download of the current headlinesPath, search
        // path included.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshContent());

        int currentOrientation = getResources().getConfiguration().orientation;
        int padding = 10;  // phone, portrait
        columns = 1;

        // Tablets in any orientation and phones in landscape get two columns and a side padding of
        // one eighth of the screen width; for example a width of 1600 px gives 1600 >> 2 = 400,
        // then 400 / 2 = 200 px per side.
        if(context.getString(R.string.device_type).equals("tablet") || currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
            columns = 2; // tablet / landscape
            padding = (outMetrics.widthPixels >> 2) / 2;
        }
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            padding = (outMetrics.widthPixels >> 2) / 2; // tablet / landscape
        }
        list.setPadding(padding, 10, padding, 10);

        // Starts with the loading view showing and the list and banner hidden, until showList
        // swaps them.
        showMainView(false);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts a refresh value of 0 into the saved state before the superclass adds its own
        // entries.
        outState.putInt("refresh", 0);
        super.onSaveInstanceState(outState);
    }


    /*
     * Function: showList
     * --------------------
     * Displays the main content for this view, populated with the title, image and publish date
     * we want to display for this view.
     */
    private void showList() {
        // Reads whatever the last download stored; a footer item titled "OutbrainFooter" is
        // appended, and the span lookup below looks for it by that title.
        final List<NewsArticle> storyList = MainAppDelegate.getDataSource().getAllNews();
        // put Outbrain as last index
        if (!isSearch) {
            NewsArticle footer = new NewsArticle();
            footer.setTitle("OutbrainFooter");
            storyList.add(footer);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(context, columns);
        // In a two-column grid the footer takes both spans, so it fills a full row; for example
        // five stories give rows of 2, 2 and 1, then the footer on its own row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (columns == 1) return 1;
                return (storyList.get(position).getTitle().equals("OutbrainFooter")) ? 2 : 1;
            }
        });
        list.setLayoutManager(layoutManager);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout adViewContainer = new RelativeLayout(context);
        adViewContainer.setLayoutParams(params);
        adViewContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        AdViewHelper avHelper = new AdViewHelper();
        String adzone = sharedPrefs.getString("adzone_prefix", "");
        // The banner that goes inside the list uses the stored "adzone_prefix" rather than the
        // screen's own adzone extra.
        avHelper.setupAdView(adViewContainer,adzone,context, this, false, "");

        // Outbrain Section Front Items
        LinearLayout outbrainLinearLayout = new LinearLayout(getBaseContext());
        outbrainLinearLayout.setOrientation(LinearLayout.VERTICAL);
        // This layout is given to the adapter straight away, while the recommendations load
        // asynchronously; on success the grid is added to it later, so the footer fills in after
        // the list is shown.
        outbrainLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Obtain Outbrain Data
        OBRequest request = new OBRequest();
        // The request uses the stored domain prefix as its URL, and the widget id comes from
        // resources.
        request.setUrl(sharedPrefs.getString("domainPrefix", ""));
        request.setWidgetId(this.getResources().getString(R.string.outbrain_sdk_sectionfront));
        Outbrain.setTestMode(false);
        Outbrain.fetchRecommendations(request, new RecommendationsListener() {
            @Override
            public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response) {
                // Fewer than four recommendations leaves the footer layout empty, and the list
                // shows without recommendations.
                if(response.getAll().size() >= 4) {
                    View gridView = new OutbrainPopulateGridView().populateGridView(ViewArcHeadlines.this, response);
                    outbrainLinearLayout.addView(gridView);
                }
            }
            @Override
            public void onOutbrainRecommendationsFailure(Exception e) {
                // A failure is only logged, and the footer layout stays empty.
                Log.e("ViewArcHeadlines","HERE Outbrain failed to load. Exception: " + e.toString());
            }
        });

        // The footer placeholder is not a story, so a section feed with only the footer counts as
        // empty.
        if (storyList.size() > (isSearch ? 0 : 1)) {
            // The layout was created a few lines above and has not been added anywhere yet, so a
            // new adapter is built each time showList runs.
            if (outbrainLinearLayout.getParent() == null) {
                adapter = new LazyStoryAdapter(storyList, this.context, outbrainLinearLayout, adzone, container);
            }
            // With this policy the RecyclerView restores a saved scroll position only once the
            // adapter has items.
            adapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
            list.setAdapter(adapter);
        } else {
            list.setAdapter(null); // else the previous stories stay under the no-results view
            noResultsView.setVisibility(View.VISIBLE);
        }
        // Hides the loading view, shows the list and banner, and stops the pull-to-refresh
        // spinner, whether or not stories were found.
        showMainView(true);
        renderedListFlag = true;
    }


    private void refreshContent() {
        // The no-results view is hidden before the download, and showList shows it again if the
        // new feed is empty.
        noResultsView.setVisibility(View.GONE);
        DownloadNewsTask newsTask =  new DownloadNewsTask(this);
        // The download runs in the background; its onPostExecute calls showList, which swaps the
        // content in.
        newsTask.execute(this.headlinesPath);
    }


    //ACTION BAR
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hides the keyboard in the current view.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard using the search field's window token; the null check
                // covers a missing input service.
                if (imm != null) { imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0); }

                // The query is URL-encoded, spaces becoming "+", so it stays one URL parameter.
                try {
                    // If encoding fails the stack trace is printed and the raw query is used
                    // unchanged.
                    query = URLEncoder.encode(query.trim(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String path;
                String searchUrl = sharedPrefs.getString("search_url","");
                // A stored search_url takes precedence, and the query and "/1/" are appended to
                // it; otherwise a feed query is built that matches published stories whose basic
                // headline contains the quoted query, limited to this station's lowercased call
                // letters.
                if(!searchUrl.equals("")){
                    path = sharedPrefs.getString("search_url","") + query + "/1/";
                } else {
                    path = sharedPrefs.getString("arc_server", "https://api.content-feed.example") + "/feeds/ans/?query=type:story+AND+revision.published:true+AND+headlines.basic:%22" + query + "%22&website=" + getString(R.string.call_letters).toLowerCase();
                }
                // Replaces the section path, so later refreshes and pull-to-refresh repeat the
                // search until the activity is recreated.
                headlinesPath = path;
                isSearch = true;
                refreshContent();
                // Returning false leaves the SearchView to carry on with its default submit
                // handling.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            refreshContent();
            return true;
        } else if (id == R.id.menu_settings) {
            Intent i = new Intent(context, SettingsActivity.class);
            // The settings screen is started with request code 1.
            startActivityForResult(i, 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /*
     * FUNCTION: doesApplicationNeedRefreshed
     * --------------------
     * Check if the application needs refreshed or not, based on the timestamp set when the app
     * was last updated/refreshed.
     * TIME OUT: 5 minutes
     */
    public boolean doesApplicationNeedRefreshed(){
        boolean refresh = false;
        // A missing timestamp reads as 0, so the difference is huge and the first check always
        // asks for a refresh.
        long mills = sharedPrefs.getLong("news_updated_timestamp", 0);
        long diff = System.currentTimeMillis() - mills;
        // 300000 ms is 5 × 60 × 1000; exactly five minutes still counts as fresh.
        if(diff > 300000){ refresh = true; } // 5 min
        return refresh;
    }


    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
        paused = true;
        sentToBg = true;
        // Clearing the tracker string makes the next onResume rebuild the screen name from
        // container and title rather than appending to the old value.
        this.trackerString = "";
    }


    /*
     * FUNCTION: onResume
     * --------------------
     * Handles what to do when this view is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        paused = false;
        // Missing or empty values fall back to "Latest News" and "News"; for example, after a
        // pause with neither extra set, the screen name becomes "News/Latest News".
        title = title == null || title.isEmpty()?"Latest News":title;
        container = container == null || container.isEmpty()?"News":container;
        if(trackerString != null && !trackerString.equals("")){
            // Before the first pause, trackerString still holds the intent value, so the title is
            // appended to it; with the default tracker string and no title this gives "News/Latest
            // News/Latest News".
            trackerString += "/" + title;
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        } else {
            trackerString =  container + "/" + title;
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        }
        MainAppDelegate.getGaTracker().setScreenName(trackerString);
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
        sentToBg = false;

        // Download again when the stored stories are stale, missing or from another path
        List<NewsArticle> storyList = MainAppDelegate.getDataSource().getAllNews();
        // contains() is a substring test, so the download is skipped only when the stories are
        // under five minutes old, at least one is stored, and the previous path contains this
        // path.
        if (doesApplicationNeedRefreshed() || storyList.size() < 1 || !lastHeadlinesPath.contains(headlinesPath)) {
            // Recorded before the download, so another instance resumed for the same path finds it
            // already current.
            lastHeadlinesPath = headlinesPath;
            DownloadNewsTask newsTask =  new DownloadNewsTask(this);
            newsTask.execute(this.headlinesPath);
        } else if(!renderedListFlag) {
            // No download is needed and nothing has been drawn yet, for example on the first
            // resume after onCreate when fresh stories are already stored.
            showList();
        }
    }


    @Override
    public void onDestroy() {
        adView.removeAllViews();
        adView.destroy();
        // Drops the stored "reducePosition" value when the screen goes away.
        sharedPrefs.edit().remove("reducePosition").apply();
        super.onDestroy();
        // The tables are shared through MainAppDelegate, so clearing them here means the next
        // screen that reads them finds them empty and has to download.
        MainAppDelegate.getDataSource().deleteAllNewsArticles();
        MainAppDelegate.getDataSource().deleteSlideShows();
        MainAppDelegate.getDataSource().deleteVideos();
        MainAppDelegate.getDataSource().deleteDocuments();
        MainAppDelegate.getDataSource().deleteRelatedStories();
        MainAppDelegate.getDataSource().deleteLinks();
        MainAppDelegate.getDataSource().deleteFeatureImages();
    }


    /*
     * FUNCTION: onStart
     * --------------------
     * Starts Quantcast measurement unless on an Amazon device or installed from the Amazon store
     */
    @Override
    public void onStart() {
        super.onStart();
        // Measurement runs only when both the manufacturer check and the installer check from
        // onCreate are false; onStop uses the same condition, so start and stop stay paired.
        if (!isAmazonDevice && !fromAmazonStore) {
            List<String> labels = new ArrayList<>();
            labels.add("Stations." + getString(R.string.call_letters));
            // A single label, "Stations." followed by the call letters, is passed as the label
            // array.
            QuantcastClient.activityStart(context, getString(R.string.quantcast_api_key), null, labels.toArray(new String[0]));
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (!isAmazonDevice && !fromAmazonStore) {
            QuantcastClient.activityStop();
        }
    }


    /**
     * True shows the list and banner and hides the loading view; false does the reverse.
     */
    void showMainView(boolean flag){
        if(flag){
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            adLayout.setVisibility(View.VISIBLE);

            loadingView.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            loadingView.setVisibility(View.VISIBLE);

            swipeRefreshLayout.setVisibility(View.GONE);
            adLayout.setVisibility(View.GONE);
        }
    }


    // Async Tasks
    public static class DownloadNewsTask extends AsyncTask<String , Void ,Boolean> {
        /**
         * A weak reference, so a pending task does not keep a finished activity alive; each step
         * checks for null before using it.
         */
        private WeakReference<ViewArcHeadlines> activityReference;

        DownloadNewsTask(ViewArcHeadlines context) {
            activityReference = new WeakReference<>(context);
        }

        /**
         * Tries the pattern with milliseconds first, then the one without; a string that matches
         * neither returns null, and the caller then keeps the raw string. Both patterns are read
         * as UTC.
         */
        Date parseDate(String string) {
            List<SimpleDateFormat> SDF_array = new ArrayList<>();
            SDF_array.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            SDF_array.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"));
            for (SimpleDateFormat sdf : SDF_array) {
                try {
                    //set time zone to UTC
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return sdf.parse(string);
                } catch (ParseException ex) {
                }
            }
            return null;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Boolean doInBackground(String... path) {
            Boolean success = true;
            String smallImageUrl = "";
            String largeImageUrl = "";
            String headline = "";
            String dek = "";
            String authors = "";
            String storyUrl = "";
            String slug = "";
            String displayDate = "";
            String nativeAd = "";

            JSONParser parser = new JSONParser();
            // A collected activity ends the task with false, and onPostExecute then does nothing
            // either.
            final ViewArcHeadlines activity = activityReference.get();
            if (activity == null) {
                return false;
            }
            String domainPrefix = activity.sharedPrefs.getString("domainPrefix", "");

            String reqPath = path[0];
            // A download started after onPause returns false without fetching, but onPostExecute
            // still calls showList with the stories already stored.
            if(activity.paused || MainAppDelegate.getDataSource() == null){
                return false;
            }
            try {
                String encodedSectionPath = "";
                try {
                    // The encoded request path is stored with each article as its section value.
                    encodedSectionPath = URLEncoder.encode(reqPath, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Getting JSON from URL, with a random query parameter appended
                JSONArray contents = parser.parseJSONForArray(reqPath + "&abc=" + new Random().nextInt(999), false);
                // Old rows are deleted only when the feed parsed. A null result keeps the old
                // stories, yet the timestamp below is still written, so onResume will not refetch
                // for five minutes.
                if (contents != null) {
                    MainAppDelegate.getDataSource().deleteAllNewsArticles();
                    MainAppDelegate.getDataSource().deleteSlideShows();
                    MainAppDelegate.getDataSource().deleteVideos();
                    MainAppDelegate.getDataSource().deleteDocuments();
                    MainAppDelegate.getDataSource().deleteRelatedStories();
                    MainAppDelegate.getDataSource().deleteLinks();
                    MainAppDelegate.getDataSource().deleteFeatureImages();

                    // Items whose type is not story are skipped.
                    for (int i = 0; i < contents.length(); i++) {
                        JSONObject item = contents.getJSONObject(i);
                        if(item.has("type") && item.getString("type").equals("story")) {
                            // Every field is reset for each story, so a field missing from one
                            // story never carries over a value from the one before.
                            smallImageUrl = "";
                            largeImageUrl = "";
                            headline = "";
                            dek = "";
                            authors = "";
                            storyUrl = "";
                            slug = "";
                            displayDate = "";
                            nativeAd = "";

                            if(item.has("promo_items")){
                                JSONObject promo_items = (JSONObject)item.get("promo_items");
                                if(promo_items.has("basic")){
                                    JSONObject basic = (JSONObject)promo_items.get("basic");
                                    if(basic.has("additional_properties")) {
                                        JSONObject additionalProps = (JSONObject)basic.get("additional_properties");
                                        // The thumbnail resize URL becomes the small image and the
                                        // promo URL the large image; either stays empty when its
                                        // key is absent.
                                        if(additionalProps.has("thumbnailResizeUrl")){
                                            smallImageUrl = additionalProps.getString("thumbnailResizeUrl");
                                        }
                                    }
                                    if(basic.has("url")){
                                        // Large Promo Image
                                        largeImageUrl = basic.getString("url");
                                    }
                                }
                            }

                            if(item.has("headlines")) {
                                JSONObject headlines = (JSONObject)item.get("headlines");
                                if(headlines.has("basic")) { headline = headlines.getString("basic"); }
                            }
                            if(item.has("description")) {
                                JSONObject returnDescription = (JSONObject)item.get("description");
                                if(returnDescription.has("basic")) { dek = returnDescription.getString("basic"); }
                            }
                            if(item.has("credits")) {
                                JSONObject credits = (JSONObject)item.get("credits");
                                if(credits.has("by")) {
                                    JSONArray by = credits.getJSONArray("by");
                                    // Only the first credited name is kept; an empty "by" array
                                    // leaves authors empty.
                                    if(by.length() > 0){
                                        JSONObject name = (JSONObject)by.get(0);
                                        if(name.has("name")){
                                            authors = name.getString("name");
                                        }
                                    }
                                }
                            }
                            if(item.has("_id")) { slug = item.getString("_id"); }
                            // website_url takes precedence over canonical_url, and either one is
                            // prefixed with the stored domain plus "/app".
                            if(item.has("website_url")) {
                                storyUrl = domainPrefix + "/app" + item.getString("website_url");
                            } else if(item.has("canonical_url")) {
                                storyUrl = domainPrefix + "/app" + item.getString("canonical_url");
                            }
                            if(item.has("display_date")) {
                                String date = item.getString("display_date");
                                Date d = parseDate(date);
                                if(d != null){
                                    // A parsed date is shown in the form "MMMM d, yyyy h:mm a" in
                                    // the device locale; an unparsable value is stored as it came.
                                    date = new SimpleDateFormat("MMMM d, yyyy h:mm a", Locale.getDefault()).format(d);
                                }
                                displayDate = date;
                            }

                            // Stored as "true" or "false" from the boolean, or as an empty string
                            // when the key is absent.
                            if(item.has("is_native_ad")) { nativeAd = String.valueOf(item.getBoolean("is_native_ad")); }
                            // Counted from the item's index in the whole feed, not among stories
                            // only, so a feed of story, video, story stores positions "1" and "3".
                            String position = Integer.toString(i + 1);

                            MainAppDelegate.getDataSource()
                                    .createNewsArticle(
                                            slug,
                                            headline,
                                            "",
                                            storyUrl,
                                            dek,
                                            displayDate,
                                            position,
                                            authors,
                                            smallImageUrl,
                                            largeImageUrl,
                                            "", // large1Url,
                                            encodedSectionPath,
                                            "", // secondaryImageUrl,
                                            "", // landscapeImageUrl,
                                            "", // firstParagraph,
                                            "", // photoCredit,
                                            "", // embedTypeIdaho,
                                            "", // embedCodeIdaho,
                                            "", // relatedStoriesIdaho,
                                            "", // hyperlinks,
                                            "", // sectionIds,
                                            "", // bodyContent,
                                            "", // slideshows,
                                            "", // curationName,
                                            nativeAd
                                    );
                        }
                    }
                }
                // Written only when no JSONException was thrown; this is the timestamp that
                // doesApplicationNeedRefreshed compares against.
                activity.sharedPrefs.edit().putLong("news_updated_timestamp",System.currentTimeMillis()).apply();

            } catch (JSONException e) {
                // Rows created before the exception stay stored, because the old rows were already
                // deleted earlier in the loop.
                success = false;
                Log.e("HERE", "ViewArcHeadlines - JSON PARSER EXCEPTION - Error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            return success;
        }


        @Override
        protected void onPostExecute(Boolean success) {
            final ViewArcHeadlines activity = activityReference.get();
            if (activity != null) {
                // showList runs whatever the success value, so a failed download still renders, or
                // shows no results for, whatever is stored.
                activity.showList();
            }
        }
    }

}
