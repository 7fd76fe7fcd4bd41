/*
 * Shows a URL passed in the intent extras, either in an embedded WebView with an ad banner or in a
 * Custom Tab, after which the activity finishes. onCreate reads the "GDM" shared preferences and
 * the extras, may send an analytics screen view, and then either launches the Custom Tab and
 * returns, or configures the WebView and its clients and loads the URL, rewriting gallery links
 * first. The ad container's visibility follows one rule, re-applied from several callbacks: show
 * it only when the URL contains the stored station call letters. onActivityResult and the inner
 * chrome client share mUploadMessage to pass file chooser results back to the page. The lifecycle
 * methods pause, resume and destroy the ad and web views, and start or stop Quantcast measurement
 * except on Amazon devices or installs.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.quantcast.measurement.service.QuantcastClient;

import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity {

    /**
     * Assigned only in the WebView branch of onCreate, so it stays null after the Custom Tab path;
     * the lifecycle methods check for null.
     */
    private AdManagerAdView adManagerAdView;
    /**
     * Stays null when onCreate takes the Custom Tab path or receives no extras.
     */
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set in onCreate before onStart runs; if either flag is true, onStart and onStop skip
     * Quantcast.
     */
    boolean isAmazonDevice = false, fromAmazonStore = false;
    /**
     * The field url is the requested URL, possibly rewritten in onCreate; page navigation never
     * updates it. returnShareIntent and onProgressChanged read it.
     */
    private String title = "", url = "";
    /**
     * Built in onCreate for the analytics screen name and cleared in onPause.
     */
    private String trackerString = "";

    // WEBVIEW FILECHOOSER (CAMERA ORS STORAGE) UPLOADS FOR ANDROID
    private ValueCallback<Uri> mUploadMessage;
    /**
     * The settings screen is started with this same request code, so its result also reaches
     * onActivityResult.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == FILECHOOSER_RESULTCODE) {
            // With no pending chooser request, as when returning from the settings screen, the
            // result is ignored.
            if (null == mUploadMessage) return;
            // A cancelled chooser, or a result with no intent, delivers null, which the chrome
            // client's adapter passes to the page as a null array.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            // Cleared so that a later result with the same request code is not delivered to a
            // stale callback.
            mUploadMessage = null;
        }
    }

    /**
     * Lets the inner chrome client call the activity's setProgress.
     */
    private final AppCompatActivity activity = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the web layout into frameLayout, which this class does not declare and
        // inherits.
        getLayoutInflater().inflate(R.layout.view_webview, frameLayout);

        progressBar = findViewById(R.id.progressBar);
        // Matches the 0–100 progress values that onProgressChanged receives.
        progressBar.setMax(100);

        // Amazon check
        isAmazonDevice = android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon");
        // The installer name is null for apps not installed through a store, so the null check
        // keeps fromAmazonStore false.
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        fromAmazonStore = installer != null && installer.equalsIgnoreCase("com.amazon.venezia");

        final SharedPreferences settings = getSharedPreferences("GDM", MODE_PRIVATE);
        String domain = settings.getString("domain", "");
        String domainPrefix = settings.getString("domainPrefix", "");
        String call_letters = settings.getString("station_callletters", "");

        // TRY SWIPE REFRESH LAYOUT
        swipeRefreshLayout = findViewById(R.id.refresh_layout);
        // Pull-to-refresh resets the cache mode to LOAD_DEFAULT before reloading.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.reload();
            }
        });

        ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Refresh is enabled only while the page is scrolled to the top, so pulling down
                // in mid-page scrolls the page instead of refreshing.
                if (webView.getScrollY() == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }

            }
        };

        swipeRefreshLayout.getViewTreeObserver()
                .addOnScrollChangedListener(onScrollChangedListener);

        final Bundle bundle = getIntent().getExtras();

        // All loading and setup happen inside this block; without extras the activity shows
        // nothing.
        if (bundle != null) {
            setContainer("News");

            title = bundle.getString("title", "");
            // The story's ad zone falls back to the stored default_adzone preference.
            String adzone = bundle.getString("adzone", settings.getString("default_adzone", "")); //for story

            url = bundle.getString("url", "");

            boolean isAdFlag = bundle.getBoolean("isAdFlag", false);

            // Analytics are sent only for non-ad links whose URL does not contain the stored
            // domain.
            if (!isAdFlag && !url.contains(settings.getString("domain",""))){

                String temp = bundle.getString("container", "");
                if (!temp.isEmpty()){
                    setContainer(temp);
                }

                trackerString = bundle.getString("trackerString", "");

                // Example: trackerString "News/Weather" with title "Radar" becomes
                // "News/Weather/Radar". If trackerString is empty or already contains the title,
                // the else branch uses container + "/" + title, or leaves trackerString unchanged
                // when the container already contains the title.
                if (!trackerString.equals("")
                        && !trackerString.toLowerCase().contains(title.toLowerCase())) {
                    trackerString += ("/" + title);
                    MainAppDelegate.getGaTracker().setScreenName(trackerString);
                } else {
                    if (!container.toLowerCase().contains(title.toLowerCase())) {
                        trackerString = (container + "/" + title);
                    }
                    MainAppDelegate.getGaTracker().setScreenName(trackerString);
                }

                MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
            }


            // Either "true" or "external" sends the link to a Custom Tab instead of the WebView.
            if (bundle.getString("openExternal", "").equals("true")
                    || bundle.getString("openExternal", "").equals("external")) {

                /*extra check for external videos coming from URLs other than main domain*/
                String isTubularVideo = bundle.getString("isExternalVideo", "false");
                if (isTubularVideo.equals("true")){
                    // Turns a relative external video path into a full URL.
                    url = domainPrefix + url;
                }

                /*defaults back to opening links in separate (browser) app*/
                Intent webViewIntent = returnShareIntent();
                Intent settingsIntent = new Intent (this, SettingsActivity.class);
                PendingIntent pendingIntent, pendingSettingsIntent;
                // Both pending intents use request code 100, but their intents differ in action
                // and component, so each is a separate PendingIntent.
                pendingIntent = PendingIntent.getActivity(this, 100,
                        webViewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                pendingSettingsIntent = PendingIntent.getActivity(this, 100,
                        settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap shareIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_share);
                // Expects "r,g,b" with spaces allowed, e.g. "200, 100, 50"; the default is white.
                String appColor = settings.getString("nav_color", "255,255,255");

                String rgbColors[] = appColor.replace(" ", "").split(",");
                int color_red = Integer.parseInt(rgbColors[0]);
                int color_green = Integer.parseInt(rgbColors[1]);
                int color_blue = Integer.parseInt(rgbColors[2]);

                int modifier = 80; // darken value

                // Darkens each channel to 80% and truncates: 200,100,50 gives 160,80,40 for the
                // secondary toolbar.
                int $secondary_color_red = (int) (modifier * 0.01 * color_red);
                int $secondary_color_green = (int) (modifier * 0.01 * color_green);
                int $secondary_color_blue = (int) (modifier * 0.01 * color_blue);

                int $secondary_color_hex_dec = Color.rgb($secondary_color_red,
                        $secondary_color_green, $secondary_color_blue);

                int $color_hex_dec = Color.rgb(color_red, color_green, color_blue);

                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor($color_hex_dec); //primary
                builder.setSecondaryToolbarColor($secondary_color_hex_dec); //secondary
                builder.setShowTitle(true);
                builder.enableUrlBarHiding();
                builder.addDefaultShareMenuItem();
                builder.setActionButton(shareIcon, "Share Link", pendingIntent, true);
                builder.addMenuItem("Settings", pendingSettingsIntent);

                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(this, Uri.parse(url));

                // Finishing keeps Back from returning to an empty activity; the return skips the
                // WebView setup, leaving webView and adManagerAdView null.
                this.finish();

                return;
            }

            ViewGroup v = (ViewGroup) ((ViewGroup) this
                    .findViewById(android.R.id.content)).getChildAt(0);
            if (v != null) {
                v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            webView = findViewById(R.id.webView);
            webView.setWebChromeClient(new CustomWebChromeClient());

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            webView.setScrollContainer(false);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(false);
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            webSettings.setAllowFileAccess(false);
            webSettings.setAppCacheEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            // Lets page media autoplay without a tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            final SharedPreferences preferences = getSharedPreferences("GDM", MODE_PRIVATE);
            String font_size = preferences.getString("font_size", "normal");

            // The stored size names map to 15, 20 and 25; any other value falls back to 15.
            switch (font_size) {
                case "normal":
                    webSettings.setDefaultFontSize(15);
                    break;
                case "large":
                    webSettings.setDefaultFontSize(20);
                    break;
                case "extra_large":
                    webSettings.setDefaultFontSize(25);
                    break;
                default:
                    webSettings.setDefaultFontSize(15);
                    break;
            }

            if (Build.VERSION.SDK_INT >= 21) {
                // Compatibility mode lets an HTTPS page load some HTTP subresources.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            } else {
                try {
                    Method m = WebSettings.class.getMethod("setMixedContentMode", int.class);
                    m.invoke(webSettings, WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                } catch (Exception e) {
                    Log.e("WebSettings", "Error calling setMixedContentMode: " + e.getMessage(), e);
                }
            }

            final RelativeLayout adview = findViewById(R.id.webview_adview);

            AdViewHelper helper = new AdViewHelper();
            adManagerAdView = helper.setupAdView(adview,
                    adzone,
                    this,
                    this,
                    false,
                    url);

            // Sets the initial ad visibility from the requested URL, before any page loads.
            if (url != null){
                if (url.toLowerCase().contains(call_letters.toLowerCase())){
                    adview.setVisibility(View.VISIBLE);
                } else {
                    adview.setVisibility(View.GONE);
                }
            }

            webView.setWebViewClient(new WebViewClient() {
                // mailto: links open a send intent addressed to the text after the prefix, and
                // tel: links open the dialer without placing a call. Every other link loads in
                // this same view after the ad visibility is updated. The method returns true
                // because it handles every URL itself. Its url parameter shadows the field, which
                // keeps the original URL.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                   if (url.startsWith("mailto:")) {
                        String mailTo = url.replaceFirst("mailto:", "").trim();

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("plain/text");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});

                        startActivity(i);
                    } else if (url.startsWith("tel:")) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse(url));
                        startActivity(callIntent);
                    } else {
                       if (url.toLowerCase().contains(call_letters.toLowerCase())){
                           adview.setVisibility(View.VISIBLE);
                       } else {
                           adview.setVisibility(View.GONE);
                       }

                        view.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Resets the bar for the new page; onProgressChanged then advances it.
                    progressBar.setProgress(0);

                    if (url.toLowerCase().contains(call_letters.toLowerCase())){
                        adview.setVisibility(View.VISIBLE);
                    } else {
                        adview.setVisibility(View.GONE);
                    }

                    // Ends the pull-to-refresh spinner as soon as any page starts loading.
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, @NonNull WebResourceError error) {
                    super.onReceivedError(view, request, error);

                    // The logged url is the field, the originally requested URL, not necessarily
                    // the one that failed.
                    Log.e("HERE", "StoryWebViewArcFragment - onReceivedError - error: " + error.toString()
                            + " request: " + request.toString() + " url: " + url);
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                 }

                 @Override
                 public void onPageFinished(WebView view, String url) {
                     if (url.toLowerCase().contains(call_letters.toLowerCase())){
                         adview.setVisibility(View.VISIBLE);
                     } else {
                         adview.setVisibility(View.GONE);
                     }
                     swipeRefreshLayout.setRefreshing(false);
                     // The bar is hidden here, and no shown code makes it visible again for later
                     // pages.
                     progressBar.setVisibility(View.GONE);
                 }
              });

            if (url != null && !url.equals("")) {

                if (bundle.containsKey("isImageGallery")) {
                    if (bundle.getString("isImageGallery").equals("true")) {

                        if (bundle.containsKey("fromStory")) {
                            if (bundle.getString("fromStory").equals("true")) {
                                url = "http://" + domain
                                        + "/templates/App_Slide_Show?sid="
                                        + url;
                            }
                        } else {
                            url = "http://" + domain + url;

                            if (bundle.containsKey("showFullScreen")) {
                                if (bundle.getString("showFullScreen").equals("true")) {
                                    url = url + "&fs=y";
                                }
                            }
                        }
                    }
                }

                webView.loadUrl(url);
            }

        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_refresh) {
            webView.reload();
            return true;
        } else if (id == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // Reuses the file chooser request code; because mUploadMessage is then null, the
            // result is ignored.
            startActivityForResult(intent, FILECHOOSER_RESULTCODE);

            return true;

        } else if (id == R.id.menu_share) {
            Intent shareIntent = returnShareIntent();
            startActivity(shareIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adManagerAdView != null) adManagerAdView.pause();

        if (webView != null) {
            webView.onPause();
        }

        // Clears the tracking strings so a resumed activity does not reuse the previous screen
        // name; container is inherited.
        trackerString = "";
        container = "";

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adManagerAdView != null) {
            adManagerAdView.resume();
        }

        if (webView != null) {
            // resumeTimers restarts JavaScript timers for every WebView in the process, not only
            // this one.
            webView.resumeTimers();

            webView.onResume();
        }
    }

    @Override
    public void onDestroy() {

        if (adManagerAdView != null) {
            // Detaches the ad's child views before destroying it.
            adManagerAdView.removeAllViews();
            adManagerAdView.destroy();
        }

        if (webView != null) webView.destroy();

        super.onDestroy();
    }

    //access quantcast api
    @Override
    public void onStart() {
        super.onStart();

        if (!isAmazonDevice && !fromAmazonStore) {
            // Labels the session as "Stations." followed by the call_letters string resource.
            String[] labelsArray = {"Stations." + getString(R.string.call_letters)}; // Optional

            QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null, labelsArray);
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
     * Drives the progress bar and ad visibility, hands file inputs to a chooser, and shows
     * full-screen video in the window's decor view.
     */
    protected class CustomWebChromeClient extends WebChromeClient {

        // HERE FOR VIDEO PLAYBACK
        private View mCustomView;
        /**
         * Set by onShowCustomView and consumed by onHideCustomView, which tells the web content
         * full screen has ended.
         */
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        // SHOW WEBCHROME PROGRESS
        public void onProgressChanged(WebView view, int newProgress) {
            // Activity.setProgress uses a 0–10000 scale, so 45 becomes 4500.
            progressBar.setProgress(newProgress);
            activity.setProgress(newProgress * 100);

            // Re-reads the call letters on every progress tick and tests the field url. Unlike the
            // page callbacks, which use the current page URL, this check always uses the
            // originally requested link.
            final SharedPreferences settings = getSharedPreferences("GDM", MODE_PRIVATE);
            String call_letters = settings.getString("station_callletters", "");

            RelativeLayout adLayout = findViewById(R.id.webview_adview);

            if (url != null && !url.isEmpty()){
                if (url.toLowerCase().contains(call_letters.toLowerCase())){
                    adLayout.setVisibility(View.VISIBLE);
                } else {
                        adLayout.setVisibility(View.GONE);
                }
            } else {
                adLayout.setVisibility(View.GONE);
            }
        }

        // A page's file input: the chooser's result reaches the page through mUploadMessage
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Adapts the single-Uri callback used by onActivityResult to the page's array
            // callback; null stays null. Only the latest chooser request is kept.
            mUploadMessage = uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            startActivityForResult(fileChooserParams.createIntent(), FILECHOOSER_RESULTCODE);
            // Returning true tells the WebView that the app handles the chooser and will answer
            // through filePathCallback.
            return true;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Supplies the bundled poster only when the platform has none and a full-screen view
            // is showing; otherwise it returns null.
            if (super.getDefaultVideoPoster() == null) {
                if (mCustomView == null) {
                    return null;
                }
                return BitmapFactory.decodeResource(getResources(), R.drawable.video_poster);
            }

            return super.getDefaultVideoPoster();
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
            // Restores the state saved by onShowCustomView, then notifies the WebView that full
            // screen has ended.
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A second show request while one is active closes the current view and ignores the
            // new one.
            if (this.mCustomView != null)
            {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            // Saved so that onHideCustomView can restore the system UI flags and orientation.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

    @Override
    public
    void onBackPressed() {
        boolean hasNoBackLinks = true;

        if (webView != null && webView.getUrl() != null) {
            String backURL = webView.getUrl();
            String[] urlArray = backURL.split("/");
            if (webView.canGoBack() && urlArray.length > 3) {
                // HERE: web view back navigation
                webView.goBack();
                hasNoBackLinks = false;
            }
        }
        if (hasNoBackLinks) {
            super.onBackPressed();
            return;
        }
    }

    /**
     * Shares the title and the field url, the originally requested or rewritten link, not the page
     * currently displayed.
     */
    public Intent returnShareIntent(){
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
        sharingIntent.setType("text/plain");

        return sharingIntent;
    }
}
