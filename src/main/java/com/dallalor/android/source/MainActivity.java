package com.dallalor.android.source;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.HitBuilders;
import com.onesignal.OneSignal;
import com.quantcast.measurement.service.QuantcastClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//This class represents the landing page after Splash Screen.
//It inflates the activity_main layout into the base activity's frame.
public class MainActivity extends BaseActivity {

    ///Class Globals
    private AdManagerAdView adManagerAdView;
    private AdManagerAdView headerAdManagerAdView;
    private String wnszNum;
    private static List<WXCurrents> currents;
    private List<Locations> locations;
    private SharedPreferences sharedPrefs;
    private JSONObject tagsObject;
    private Context mContext;
    private Activity mActivity;

    //Keep a reference to a dialog so it can be dismissed later.
    private AlertDialog issueLoadingAlertDialog;

    //Keep a reference to track when the activity is paused.
    private boolean paused = false;
    //Keep a reference to correctly determine orientation for the initial drawing of the main weather tile
    private boolean showingLargeWx = false;
    private boolean isAmazonDevice = false;
    private boolean fromAmazonStore = false;

    //Analytics reference
    private String trackerString = "Home Screen";

    //Class instance variables
    private Boolean drewLayoutFlag = false;

    //Activity creation
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is inflated into the frame supplied by BaseActivity rather than set
        // with setContentView.
        getLayoutInflater().inflate(R.layout.activity_main, frameLayout);
        setContainer("home");

        //Enable Google Ads.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //Set up reference to the context of this Activity to pass around easily
        this.mContext = this;
        this.mActivity = this;

        // Both Amazon checks gate the Quantcast calls in onStart and onStop.
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        // getInstallerPackageName returns null for sideloaded installs, hence the null check
        // before comparing.
        fromAmazonStore = Objects.requireNonNull(mContext).getPackageManager().getInstallerPackageName(getPackageName()) != null && Objects.requireNonNull(mContext.getPackageManager().getInstallerPackageName(getPackageName())).equalsIgnoreCase("com.amazon.venezia");

        //Grab a reference to the shared prefs, will need those
        sharedPrefs = getSharedPreferences("GDM", MODE_MULTI_PROCESS);

        //Get any initial ads set up
        wnszNum   = sharedPrefs.getString("default_adzone", "");

        //Footer ad
        RelativeLayout adLayout = findViewById(R.id.adview);
        AdViewHelper helper = new AdViewHelper();
        adManagerAdView = helper.setupAdView(adLayout, wnszNum, mContext, mActivity, false,sharedPrefs.getString("domainPrefix", ""));

        //Header ad
        RelativeLayout headerAdLayout = findViewById(R.id.mainactivity_header_adview);
        RelativeLayout headerAdContainer = findViewById(R.id.mainactivity_header_adview_container);
        // When "homeVideoAd_adUnit" is unset, the unit path is built from the lower-cased call
        // letters.
        headerAdManagerAdView = helper.setupAdView(headerAdLayout, sharedPrefs.getString("homeVideoAd_adUnit", "/AD_NETWORK_ID/" + getString(R.string.call_letters).toLowerCase() + "/app-news/app-homepage"),mContext, mActivity, false, sharedPrefs.getString("domainPrefix", ""));

        // The header ad is always set up, but its container is shown only when
        // "homeVideoAd_enabled" is true.
        if(sharedPrefs.getBoolean("homeVideoAd_enabled", false)){
            headerAdContainer.setVisibility(View.VISIBLE);
        }

        //Get the reference to the layout for drawing banners / closings / buttons
        final LinearLayout layout = findViewById(R.id.main_layout);

        //Grab any weather data we might already have
        currents = MainAppDelegate.getDataSource().getWXCurrents();
        locations = MainAppDelegate.getDataSource().getAllLocations();

        //If the size here is less than 1, there are no locations currently in the DB.  We're going to add
        //the default zip code.
        if(locations.size() < 1){
            String defaultZip = sharedPrefs.getString("default_zip_code", "");
            Locations defaultLocation = new Locations();
            defaultLocation.setPlaceID("0");
            defaultLocation.setName("Default");
            defaultLocation.setZip(defaultZip);
            defaultLocation.setIsGPS("false");
            locations.add(defaultLocation);
        }

        //Get data for closings / banners
        final List<Banner> banners = MainAppDelegate.getDataSource().getAllBanners();
        final List<HomeButton> buttons = MainAppDelegate.getDataSource().getAllHomeButtons();

        //If we have closings enabled, it will be in the banners list with cid 101010 Add the banner if cid == 101010
        if(sharedPrefs.getString("has_closings", "false").equals("true")){
            boolean hasClosingsBanner = false;
            int closingsIndex = -1;

            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // cid "101010" marks the closings banner. If several banners match, the last one wins.
            for (int i = 0; i < banners.size(); i++){
                if(banners.get(i).getCid().equals("101010")){
                    hasClosingsBanner = true;
                    closingsIndex = i;
                }
            }

            if(hasClosingsBanner && closingsIndex >= 0){
                final Banner banner = banners.get(closingsIndex);

                ResizableImageView view = new ResizableImageView(mContext);
                view.setLayoutParams(lp);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                view.setPadding(0,0,0,16);
                //Load the banner into the image view
                Glide
                        .with(mActivity)
                        .load(banner.getImage2x())
                        .into(view);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //If the banner has a module, we should instead open that button in the app
                        if (!banner.getModule().equals("")) {

                            List<ButtonSetup> buttons = MainAppDelegate.getDataSource().getButtonsFromTitle(banner.getModule());

                            for (int i = 0; i < buttons.size(); i++) {
                                if (i == 0) {
                                    Intent singleIntent = new ActionHandler(mContext).getSingleIntent(buttons.get(i).getAction(), buttons.get(i).getTitle(), buttons.get(i).getData(), buttons.get(i).getExtra(), "", buttons.get(i).getAdZone(), trackerString + "/" + buttons.get(i).getTitle(), false);
                                    startActivity(singleIntent);
                                }
                            }

                        }
                        //If no module but a link is set, open the link in the app.
                        else if (!banner.getLink().equals("")) {

                            ActionHandler handler = new ActionHandler(mContext);

                            // Each tap appends to a copy of trackerString, so repeated taps do
                            // not lengthen the screen name used later.
                            String bannerTracker = trackerString;
                            if (!banner.getType().isEmpty()) {
                                bannerTracker += "/" + banner.getType();
                            } else if (!banner.getModule().isEmpty()) {
                                bannerTracker += "/" + banner.getModule();
                            } else {
                                bannerTracker += "/Closing";
                            }

                            Intent singleIntent = handler.getSingleIntent("action_get_url", "", banner.getLink(), "false", "", wnszNum, bannerTracker, false);
                            startActivity(singleIntent);

                        }
                    }//end onClick
                });
                //Add the view to the layout
                layout.addView(view);
            }
            else{
                // With closings enabled but no closings banner, the bundled image is shown
                // instead.
                final ResizableImageView view = new ResizableImageView(mContext);
                view.setLayoutParams(lp);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                view.setPadding(0,0,0,16);
                //Load the default closings image into the image view
                view.setImageResource(R.drawable.closings_banner);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String title = "";
                        String data = "";
                        String extra = "";
                        String adzone = "";
                        for (int i = 0; i < buttons.size(); i++) {
                            HomeButton btn = buttons.get(i);
                            // The tap opens the last home button that is a URL action with extra
                            // "closings". If there is none, it opens the "closings_url"
                            // preference.
                            if (btn.getAction().equals("action_get_url") && btn.getExtra().equals("closings")) {
                                title = btn.getTitle();
                                data = btn.getData();
                                extra = btn.getExtra();
                                adzone = btn.getAdzone();
                            }
                        }

                        if (data.equals("")) {
                            final Intent singleIntent = new ActionHandler(mContext).getSingleIntent("action_get_url", "Closings", sharedPrefs.getString("closings_url", ""), "", "", wnszNum, trackerString, false);
                            startActivity(singleIntent);
                        } else {
                            final Intent singleIntent = new ActionHandler(mContext).getSingleIntent("action_get_url", title, data, extra, "", adzone, trackerString, false);
                            startActivity(singleIntent);
                        }

                    }
                });
                layout.addView(view);
            }
        }


        //See that we're not running a ton of unneeded images, so keep track of which cid's we've
        //seen before. The cid flag is the closings banner identifier, which we've already used, so ignore it
        final List<String> cidsUsed = new ArrayList<>();

        //Assume we have all the images needed at this point,
        if (banners.size() > 0) {

            for (int j = 0; j < banners.size(); j++) {

                final Banner banner = banners.get(j);

                //see if this image has already been used, skip if it has
                if(cidsUsed.contains(banner.getCid()) || banner.getCid().equals("101010")){
                    continue;
                }

                String startDate = banner.getStartDate();
                String endDate = banner.getEndDate();
                boolean makeVisible = true;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date start_date = null, end_date = null;
                try {
                    // Dates combine date and time strings as "yyyy-MM-dd HH:mm:ss". A banner whose
                    // start or end fails to parse is never shown.
                    start_date = sdf.parse(startDate + " " + banner.getStartTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    end_date= sdf.parse(endDate + " " + banner.getEndTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if(start_date != null && end_date != null) {
                    Date now = new Date();
                    // Both ends are exclusive, so a banner is hidden at exactly its start or end
                    // instant.
                    if (now.after(start_date) && now.before(end_date)) {

                        //We're inside the banner's date range; recurring banners also have to match their schedule

                            String[] daysOfWeek = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

                            if (banner.getType().equals("WEEKLY") && !banner.getDays().equals("")) {
                                //check for day of the week
                                Calendar c = Calendar.getInstance();
                                c.setTime(now);
                                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting
                                // 1 gives an index of 0 to 6 into daysOfWeek.
                                int day = c.get(Calendar.DAY_OF_WEEK) - 1;
                                // Days are split on bare commas, so entries must match the English
                                // names exactly, with no spaces around them.
                                String[] dates = banner.getDays().split(",");
                                boolean dateVisible = false;

                                for (String date : dates) {
                                    if (daysOfWeek[day].equals(date)) {
                                        //todays the day, check start time
                                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                        Date d1 = null, d2 = null;

                                        // Calendar.MONTH is zero-based, hence the +1. Month and
                                        // day are not zero-padded, which the parser still accepts
                                        // for numeric fields.
                                        String fDate1 = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + " " + banner.getStartTime();
                                        String fDate2 = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + " " + banner.getEndTime();

                                        try {
                                            d1 = sdf.parse(fDate1);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            d2 = sdf.parse(fDate2);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        if (d1 != null && d2 != null) {
                                            if (now.after(d1) && now.before(d2)) {
                                                //make it visible
                                                dateVisible = true;
                                            }
                                        }
                                    }
                                }

                                // A WEEKLY banner is shown only if today is listed and the current
                                // time falls inside that day's window.
                                if (!dateVisible) {
                                    makeVisible = false;
                                }

                            }//END WEEKLY CHECK
                            else if (banner.getType().equals("DAILY")) {
                                //check for time range within the day
                                Calendar c = Calendar.getInstance();
                                c.setTime(now);

                                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                Date d1 = null, d2 = null;

                                String fDate1 = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + " " + banner.getStartTime();
                                String fDate2 = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + " " + banner.getEndTime();

                                try {
                                    d1 = sdf.parse(fDate1);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    d2 = sdf.parse(fDate2);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                if (d1 != null && d2 != null) {
                                    if (!(now.after(d1) && now.before(d2))) {
                                        //outside of today's time range, hide it
                                        makeVisible = false;
                                    }
                                } else {
                                    // A DAILY banner whose times cannot be parsed is hidden.
                                    makeVisible = false;
                                }
                            }

                        if(makeVisible){
                            //Add the cid of the banner to the list used
                            cidsUsed.add(banner.getCid());

                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            ResizableImageView view = new ResizableImageView(mContext);
                            view.setLayoutParams(lp);
                            view.setScaleType(ImageView.ScaleType.FIT_XY);
                            view.setPadding(0, 0, 0, 16);

                            //Load the banner into the image view
                            Glide
                                    .with(mActivity)
                                    .load(banner.getImage2x())
                                    .into(view);

                            view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                            //If the banner has a module, we should instead open that button in the app
                                            if (!banner.getModule().equals("") ) {

                                                List<ButtonSetup> buttons = MainAppDelegate.getDataSource().getButtonsFromTitle(banner.getModule());

                                                for (int i = 0; i < buttons.size(); i++) {
                                                    if (i == 0) {
                                                        Intent singleIntent = new ActionHandler(mContext).getSingleIntent(buttons.get(i).getAction(), buttons.get(i).getTitle(), buttons.get(i).getData(), buttons.get(i).getExtra(), "", buttons.get(i).getAdZone(), trackerString + "/" + buttons.get(i).getTitle(), false);
                                                        startActivity(singleIntent);
                                                    }
                                                }

                                            }
                                            //If no module but a link is set, open the link in the app.
                                            else if (!banner.getLink().equals("")) {

                                                ActionHandler handler = new ActionHandler(mContext);

                                                String bannerTracker = trackerString;
                                                if (!banner.getType().isEmpty()) {
                                                    bannerTracker += "/" + banner.getType();
                                                } else if (!banner.getModule().isEmpty()) {
                                                    bannerTracker += "/" + banner.getModule();
                                                } else {
                                                    bannerTracker += "/Closing";
                                                }

                                                Intent singleIntent = handler.getSingleIntent("action_get_url", "", banner.getLink(), "", "", wnszNum, bannerTracker, false);
                                                startActivity(singleIntent);

                                            }
                                    }//end onClick
                            });
                            //Add the view to the layout
                            layout.addView(view);
                        }

                    }
                }
            }
        }

        // Tags are requested last. The opt-in popup depends on them and appears asynchronously
        // after the layout exists.
        getTags();
    }

    @Override
    public void closeOptionsMenu() {
        closeNavigation();
    }

    /*
     * Method to display the list of Home Icons
     */
    private void createLayout(final LinearLayout rootLayout){
        final List<HomeButton> buttons = MainAppDelegate.getDataSource().getAllHomeButtons();
        int tileSize;
        int shortTileSize;
        int masterCount = 0;

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Tiles keep a 16:9 ratio. Half-width tiles divide first, so for 1080 px: 1080/2 = 540,
        // 540*9 = 4860, 4860/16 = 303 px. The full-width first tile is 1080*9/16 = 607 px (integer
        // division).
        tileSize = metrics.widthPixels / 2 * 9 / 16;
        shortTileSize = metrics.widthPixels * 9 / 16;

        boolean leftHalf = false;
        boolean newsMade = false;
        boolean wxMade = false;

        //We've got our path, lets build some drawing objects
        for (int i = 0; i < buttons.size(); i++){
            final HomeButton btn = buttons.get(i);

            //Create the new cell to hold the icon
            final LinearLayout cell = new LinearLayout(this.mContext);

            //Set the layout params for the cell
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // leftHalf true means this cell is the right-hand one of a row, so the 8 px gap goes
            // on its left. The first cell of a row gets the gap on its right.
            if(leftHalf){
                cellParams.setMargins(8,0,0,0);
            }
            else{
                cellParams.setMargins(0,0,8,0);
            }

            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setLayoutParams(cellParams);

            //Container for the whole icon
            RelativeLayout view = new RelativeLayout(this.mContext);
            RelativeLayout.LayoutParams wholeIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(wholeIconParams);

            //Create the view holding the icon image
            final RelativeLayout.LayoutParams lp;
            // Only index 0 gets the taller full-width height. Every other tile uses the half-width
            // height.
            if(i == 0){
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, shortTileSize);
            }
            else{
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tileSize);
            }

            boolean shouldShowBadge = false;
            //For the weather icon, we need to substitute out our own LinearLayout to hold the views.
            //Only the first weather button gets the weather tile; later ones are drawn as plain image icons.
            if((btn.getAction().equals("action_weather_currents") ||
                    btn.getAction().equals("action_weather_currents_only") ||
                    btn.getAction().equals("action_hourly_forecast") ||
                    btn.getAction().equals("action_daily_forecast")) && !wxMade){

                wxMade = true;

                //If the weather icon is first, need to increase the size as it's always the largest icon
                if(i == 0){
                    showingLargeWx = true;
                }

                //Container for the weather
                RelativeLayout wxWholeIcon = new RelativeLayout(this.mContext);
                wxWholeIcon.setLayoutParams(lp);
                wxWholeIcon.setBackgroundColor(Color.LTGRAY);
                // These tags are how updateWeatherView and startWxDownload find the tile and its
                // spinner again. Renaming one breaks both.
                wxWholeIcon.setTag("weather_tile");
                // getIdentifier looks the drawable up by name at runtime and returns 0 when it is
                // missing.
                int background = getResources().getIdentifier("wx_background_gradient", "drawable", getPackageName());
                wxWholeIcon.setBackground(ContextCompat.getDrawable(this, background));

                //LayoutParams for the weather progress drawable
                RelativeLayout.LayoutParams rlMarker = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlMarker.addRule(RelativeLayout.CENTER_IN_PARENT);

                //Put a progress indicator on the tile while the weather data loads
                ProgressBar pb = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
                pb.setLayoutParams(rlMarker);
                pb.setTag("weather_tile_progress");
                wxWholeIcon.addView(pb);

                wxWholeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The ad zone is looked up at tap time from the button title, not when the
                        // tile is built.
                        String adzone = MainAppDelegate.getDataSource().getHomeButtonTitle(btn.getTitle());
                        Intent singleIntent = new ActionHandler(mContext).getHomeAction(btn, adzone, trackerString);
                        startActivity(singleIntent);

                    }
                });

                view.addView(wxWholeIcon);
            }
            else{

                //Image for holding the general icon
                ImageView iconImage = new ImageView(this.mContext);
                iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                iconImage.setLayoutParams(lp);

                iconImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String adzone = MainAppDelegate.getDataSource().getHomeButtonTitle(btn.getTitle());
                        Intent singleIntent = new ActionHandler(mContext).getHomeAction(btn, adzone, trackerString);
                        startActivity(singleIntent);
                    }

                });

                //STATIC HEADLINES IMAGE, ONLY WANT TO MAKE ONE
                if((btn.getAction().equals("action_headlines") ||
                        btn.getAction().equals("action_arc_headlines")) && !newsMade){

                    //The saved home news image is stored as "<breaking>|<image url>"
                    String[] parts = sharedPrefs.getString("home_news_image", "").split("\\|");

                    //If the array has a part 1, we're getting image updates
                    if(parts.length > 1){

                        //We have an active breaking news item
                        if(parts[0].equals("true")){

                            //Show the breaking news badge on this icon.
                            shouldShowBadge = true;

                            //We'll draw this view, and block the rest of the icons from making news tags
                            newsMade = true;

                            Uri imageUri = Uri.parse(parts[1]);
                            Glide.with(mActivity).load(imageUri).apply(new RequestOptions().placeholder(R.drawable.default_thumb)).into(iconImage);

                        }
                        //There is an item set to load that is not live
                        else{
                                Glide.with(mActivity).load(Uri.parse(parts[1])).apply(new RequestOptions().placeholder(R.drawable.default_thumb)).into(iconImage);
                        }

                    }
                    //We'll be using the generic news icon, so load that image
                    else{
                            Glide.with(mActivity).load(Uri.parse(btn.getImage())).apply(new RequestOptions().placeholder(R.drawable.default_thumb)).into(iconImage);
                    }

                    //Block any other headlines icons from being drawn in the initial load-out
                    newsMade = true;
                }
                //Otherwise, just load the button's own image
                else{
                        // The image URL is trimmed here before parsing. Surrounding whitespace
                        // would otherwise be kept in the URI.
                        Uri imageUri = Uri.parse(btn.getImage().trim());
                        Glide.with(mActivity).load(imageUri).apply(new RequestOptions().placeholder(R.drawable.default_thumb)).into(iconImage);
                }

                //Add the image to the parent view
                view.addView(iconImage);
            }

            //Create the text title to display on the icon
            TextView buttonText = new TextView(this.mContext);
            buttonText.setText(btn.getTitle());

            //Set up layout params for the text
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            //Pad the view because there could be items on it...
            buttonText.setPadding(4, 0, 0, 0);
            buttonText.setLayoutParams(textParams);
            buttonText.setTextSize(16);
            buttonText.setTextColor(Color.WHITE);

            //Create the base layout for the text, so add it to a relative layout that allows
            //us to pull it to the bottom part of the icon
            RelativeLayout textParent = new RelativeLayout(this.mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textParent.setLayoutParams(params);

            //Set the background to some translucent black
            textParent.setBackgroundColor(Color.parseColor("#88000000"));

            //Add the text object to the parent layout
            textParent.addView(buttonText);

            if(shouldShowBadge){
                //Set up layout params for the bug icon view, set to anchor to parent right
                RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                badgeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                badgeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                //Declare and inflate the view for the bug
                ImageView badge = new ImageView(this.mContext);
                int resource = getResources().getIdentifier("breaking_banner", "drawable", getPackageName());
                badge.setImageDrawable(ContextCompat.getDrawable(this.mContext, resource));
                badge.setLayoutParams(badgeParams);

                //Add it to the parent view
                view.addView(badge);
            }

            //Add the text to the parent
            view.addView(textParent);

            // Portrait rows therefore start at odd indices: row1 holds buttons 1 and 2, row3 holds
            // 3 and 4, and so on.
            if (i == 0) {
                //The first icon spans the full width, directly on the root layout
                rootLayout.addView(view);
            }else{
                //Once we've created and added the view
                cell.addView(view);

                //If a row is waiting for its second cell, add this cell to it;
                //otherwise start a new row with this cell.
                if(leftHalf){
                    leftHalf = false;
                    //Get the parent layout we need to add to
                    LinearLayout parent = rootLayout.findViewWithTag("row" + (i - 1));
                    if(parent != null){
                            parent.addView(cell);

                    }
                }else{

                    //Otherwise, we need to add the current cell to a new parent linear layout
                    final LinearLayout parentRow = new LinearLayout(this.mContext);

                    //Set the weight sum up so the 2 views will split in half
                    parentRow.setWeightSum(2);
                    parentRow.setOrientation(LinearLayout.HORIZONTAL);
                    //Set the params for the row view
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowParams.setMargins(0,16,0,0);
                    parentRow.setLayoutParams(rowParams);
                    //Because there may be many rows to add to, keep the layout around so we can reference it but key off the position to do it.
                    parentRow.setTag("row" + i);

                    //Add the current cell to the row
                    parentRow.addView(cell);

                    //Add the row to the main layout
                    rootLayout.addView(parentRow);

                    //The next cell goes into this row.
                    leftHalf = true;
                }
            }

            // This counts every button iterated, so it always equals buttons.size().
            masterCount++;
        }

        // The count must match "masterButtonCount" (default 0). Any difference shows an error
        // dialog whose Retry restarts at SplashScreen and finishes this activity.
        if (masterCount != sharedPrefs.getInt("masterButtonCount", 0)) {
            if (mActivity != null) {

                // The dialog is shown only while the activity is live. Showing it on a finishing
                // or destroyed activity would fail to attach a window.
                if (!mActivity.isFinishing()) {

                    if (!mActivity.isDestroyed()) {
                        issueLoadingAlertDialog = new AlertDialog.Builder(mActivity).setTitle("Error")
                                .setMessage("There was an issue displaying all required information.")
                                .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(MainActivity.this, SplashScreen.class);
                                        startActivity(i);
                                        finish();
                                    }
                                }).show();
                    }
                }
            }
        }
    }

    /*
     * Method to display the list of Home Icons
     */
    private void createLayoutLand(final LinearLayout rootLayout){
        final List<HomeButton> buttons = MainAppDelegate.getDataSource().getAllHomeButtons();
        int tileSize;

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // For 1920 px: 1920/2 = 960, 960*9/16 = 540 px per tile.
        tileSize = metrics.widthPixels / 2 * 9 / 16;

        //Tracks whether the current row is waiting for its second cell.
        boolean leftHalf = false;
        int masterCount = 0;

        //We've got our path, lets build some drawing objects
        for (int i = 0; i < buttons.size(); i++){
            final HomeButton btn = buttons.get(i);

            //Create the new cell to hold the icon
            LinearLayout cell = new LinearLayout(this.mContext);
            //Set the layout params for the cell
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if(leftHalf){
                cellParams.setMargins(8,0,0,0);
            }
            else{
                cellParams.setMargins(0,0,8,0);
            }

            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setLayoutParams(cellParams);

            //Container for the whole icon
            RelativeLayout view = new RelativeLayout(this.mContext);
            RelativeLayout.LayoutParams wholeIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(wholeIconParams);

            //Create the view holding the icon image
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tileSize);

            String title = btn.getTitle();

            boolean shouldShowBadge = false;

            //For the weather icon, we need to substitute out our own LinearLayout to hold the views
            if(btn.getAction().equals("action_weather_currents") ||
                    btn.getAction().equals("action_weather_currents_only") ||
                    btn.getAction().equals("action_hourly_forecast") ||
                    btn.getAction().equals("action_daily_forecast")){

                showingLargeWx = true;

                //Container for the weather
                RelativeLayout wxWholeIcon = new RelativeLayout(this.mContext);
                wxWholeIcon.setLayoutParams(lp);
                wxWholeIcon.setTag("weather_tile");
                int background = getResources().getIdentifier("wx_background_gradient", "drawable", getPackageName());
                wxWholeIcon.setBackground(ContextCompat.getDrawable(this.mContext, background));

                //LayoutParams for the weather progress drawable
                RelativeLayout.LayoutParams rlMarker = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlMarker.addRule(RelativeLayout.CENTER_IN_PARENT);

                //Put a progress indicator on the tile while the weather data loads
                ProgressBar pb = new ProgressBar(this.mContext, null, android.R.attr.progressBarStyle);
                pb.setLayoutParams(rlMarker);
                pb.setTag("weather_tile_progress");

                wxWholeIcon.addView(pb);


                wxWholeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String adzone = MainAppDelegate.getDataSource().getHomeButtonTitle(btn.getTitle());
                        Intent singleIntent = new ActionHandler(mContext).getHomeAction(btn, adzone, trackerString);
                        startActivity(singleIntent);

                    }
                });

                view.addView(wxWholeIcon);
            }
            else{

                //Image for holding the general icon
                ImageView iconImage = new ImageView(this.mContext);
                iconImage.setLayoutParams(lp);
                iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                iconImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String adzone = MainAppDelegate.getDataSource().getHomeButtonTitle(btn.getTitle());
                        Intent singleIntent = new ActionHandler(MainActivity.this).getHomeAction(btn, adzone, trackerString);
                        startActivity(singleIntent);

                    }
                });

                // The saved news image is used only when the headlines button is at index 0.
                // Elsewhere the button's own image is shown.
                if((btn.getAction().equals("action_headlines") ||
                        btn.getAction().equals("action_pwa_headlines")) && i == 0){

                    //The saved home news image is stored as "<breaking>|<image url>"
                    String[] parts = sharedPrefs.getString("home_news_image", "").split("\\|");

                    if(parts.length > 1){

                        //Set the name to the one coming from the API
                        title = btn.getTitle();

                        //We have an active breaking news item
                        if(parts[0].equals("true")){

                            //Show the breaking news badge on this icon.
                            shouldShowBadge = true;
                            Glide.with(mActivity).load(parts[1]).apply(new RequestOptions().placeholder(R.drawable.default_thumb)).into(iconImage);
                        }
                        //There is an item set to load that is not live
                        else{
                            Glide.with(mActivity).load(parts[1]).apply(new RequestOptions().placeholder(R.drawable.default_thumb)).into(iconImage);
                        }

                    }
                    //We'll be using the generic news icon, so load that image
                    else{

                        Glide.with(mActivity).load(btn.getImage()).apply(new RequestOptions().placeholder(R.drawable.default_thumb)).into(iconImage);
                    }

                }
                else{

                    Glide.with(mActivity).load(Uri.parse(btn.getImage())).apply(new RequestOptions().placeholder(R.drawable.default_thumb)).into(iconImage);

                }


                //Add the image to the parent view
                view.addView(iconImage);
            }


            //Create the text title to display on the icon
            TextView buttonText = new TextView(this.mContext);
            buttonText.setText(title);
            // At text size 30, titles are capped at two lines.
            buttonText.setMaxLines(2);

            //Set up layout params for the text
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            //Pad the view because there could be items on it...
            buttonText.setPadding(4, 0, 0, 0);
            buttonText.setLayoutParams(textParams);
            buttonText.setTextSize(30);
            buttonText.setTextColor(Color.WHITE);

            //Create the base layout for the text, so add it to a relative layout that allows
            //us to pull it to the bottom part of the icon
            RelativeLayout textParent = new RelativeLayout(this.mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textParent.setLayoutParams(params);

            //Set the background to some translucent black
            textParent.setBackgroundColor(Color.parseColor("#88000000"));

            //Add the text object to the parent layout
            textParent.addView(buttonText);

            //Add the text to the parent
            view.addView(textParent);

            if(shouldShowBadge){
                //Set up layout params for the bug icon view, set to anchor to parent right
                RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                badgeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                badgeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                //Declare and inflate the view for the bug
                ImageView badge = new ImageView(this.mContext);
                int resource = getResources().getIdentifier("breaking_banner", "drawable", getPackageName());
                badge.setImageDrawable(ContextCompat.getDrawable(this.mContext, resource));
                badge.setLayoutParams(badgeParams);

                //Add it to the parent view
                view.addView(badge);
            }

            //Once we've created and added the view
            cell.addView(view);

            //If a row is waiting for its second cell, add this cell to it;
            //otherwise start a new row with this cell.
            if(leftHalf){
                leftHalf = false;
                //Get the parent layout we need to add to
                LinearLayout parent = rootLayout.findViewWithTag("row" + (i - 1));
                //Add the cell to the parent layout
                if(parent != null)
                parent.addView(cell);
            }else{

                //Otherwise, we need to add the current cell to a new parent linear layout
                LinearLayout parentRow = new LinearLayout(this.mContext);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The first row sits flush at the top, and later rows are spaced 16 px apart.
                if (i>0) {
                    rowParams.setMargins(0, 16, 0, 0);
                }

                //Set the weight sum up so the 2 views will split in half
                parentRow.setWeightSum(2);
                parentRow.setOrientation(LinearLayout.HORIZONTAL);
                parentRow.setLayoutParams(rowParams);

                //Because there may be many rows to add to, keep the layout around so we can reference it but key off the position to do it.
                parentRow.setTag("row" + i);

                //Add the current cell to the row
                parentRow.addView(cell);

                //Add the row to the main layout
                rootLayout.addView(parentRow);

                //The next cell goes into this row.
                leftHalf = true;

            }
            masterCount++;
        }
        // Same count check and retry prompt as the portrait layout.
        if (masterCount != sharedPrefs.getInt("masterButtonCount", 0)) {
            if (mActivity != null) {

                if (!mActivity.isFinishing()) {

                    if (!mActivity.isDestroyed()) {
                        issueLoadingAlertDialog = new AlertDialog.Builder(mActivity).setTitle("Error")
                                .setMessage("There was an issue displaying all required information.")
                                .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(MainActivity.this, SplashScreen.class);
                                        startActivity(i);
                                        finish();
                                    }
                                }).show();
                    }
                }
            }
        }
    }


    //Shows the notification opt-in popup once
    private void showNotificationPopupIfNeeded() {
        //Show opt ins:
        if(!sharedPrefs.getBoolean("noti_popup_shown1", false)){

            // The opt-in list is shown only to weather stations, and only once tagsObject has
            // arrived. The GHD station instead gets a welcome message.
            if(!checkIfNonWeatherStation(getString(R.string.call_letters))){

                if (tagsObject!=null) {
                    if (mActivity != null) {
                        if (!mActivity.isFinishing()) {
                            if (!mActivity.isDestroyed()) {

                                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("Select Notifications");
                                // items and tags are parallel arrays: the index a user ticks
                                // selects the OneSignal tag name at the same index.
                                final CharSequence[] items = {"Breaking News", "Trending", "Live Reminders", "Sports"};
                                final String[] tags = {"News", "General", "Live", "Sports"};

                                // Boxes start unchecked, and one is ticked only where the stored
                                // tag value is the string "true".
                                final boolean[] checkedItems = new boolean[4];
                                try {

                                    if (tagsObject.has("News")) {
                                        if (tagsObject.getString("News").equals("true")) {
                                            checkedItems[0] = true;
                                        }
                                    }

                                    if(!checkIfNonWeatherStation(getString(R.string.call_letters))) {

                                        if (tagsObject.has("General")) {
                                            if (tagsObject.getString("General").equals("true")) {
                                                checkedItems[1] = true;
                                            }
                                        }

                                        if (tagsObject.has("Live")) {
                                            if (tagsObject.getString("Live").equals("true")) {
                                                checkedItems[2] = true;
                                            }
                                        }

                                        if (tagsObject.has("Sports")) {
                                            if (tagsObject.getString("Sports").equals("true")) {
                                                checkedItems[3] = true;

                                            }
                                        }
                                    }
                                    } catch(JSONException e){
                                        e.printStackTrace();
                                    }

                                builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        if (isChecked) {
                                            // Each tick is sent to OneSignal straight away, so
                                            // "Done" only closes the dialog.
                                            OneSignal.sendTag(tags[which], "true");
                                        } else {
                                            OneSignal.sendTag(tags[which], "false");
                                        }

                                    }
                                });
                                builder.setNegativeButton("Done", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                final AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                }
            }
            else{
                if (getString(R.string.call_letters).equals("GHD")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Welcome to Bridging the Great Health Divide");
                    builder.setMessage("Tap the location icon above to select your closest location for local stories.");

                    if(getWindow().getDecorView().isShown()) {
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }

            // The "shown" flag is written on every pass through this block, even when no dialog
            // appeared, for example with no tags or an activity that is finishing. The popup is
            // therefore attempted only once.
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putBoolean("noti_popup_shown1", true);
            edit.apply();
        }
    }

    /**
     * Background task that refreshes the cached weather for every saved location and then the
     * detailed forecast text. It holds the activity only weakly: each step takes it once from
     * activityReference.get() and does nothing more when the activity is gone.
     */
    public static class DownloadWeatherTask extends AsyncTask<String, Void, Boolean> {

        //Keeps a second download from starting while one is running
        private static boolean currentlyDownloadingFlag;

        //Keep up with the activity that we're currently running from
        private WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        DownloadWeatherTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        protected void onPreExecute(){
            super.onPreExecute();
            // A task created while another run is still in progress cancels itself before
            // starting. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so it
            // never clears the flag that the running task owns.
            if(currentlyDownloadingFlag){
                cancel(false);
            }
        }

        protected Boolean doInBackground(final String... param) {
            currentlyDownloadingFlag = true;

            //Delete any old weather data we have saved
            MainAppDelegate.getDataSource().deleteAllWeather();
            MainAppDelegate.getDataSource().deleteAllWeatherDaily();
            MainAppDelegate.getDataSource().deleteAllWeatherHourly();

            if(activityReference != null) {
                final MainActivity activity = activityReference.get();
                if (activity != null) {

                    //We'll want to get weather for each cached zip code we might have, so use a for
                    //loop up top to drive off the location array.
                    List<Locations> locations = activity.locations;

                    if(locations != null) {
                        // Each saved location is fetched in turn, and rows are stored under that
                        // location's zip. This keeps current, daily and hourly data apart per
                        // location.
                        for (int i = 0; i < locations.size(); i++) {


                            String zip;
                            if (i >= locations.size()) {
                                zip = activity.sharedPrefs.getString("default_zip_code", "");
                            } else {
                                zip = activity.locations.get(i).getZip();
                            }

                            JSONParser parser = new JSONParser();
                            JSONObject json;


                            // Locations are skipped while the activity is paused. Because the
                            // tables were already cleared above, a run that happens during a pause
                            // ends with no weather stored.
                            if (!activity.paused && MainAppDelegate.getDataSource() != null) {
                                try {

                                    //Pull the weather JSON object down from our server
                                    json = parser.parseJSON(activity.sharedPrefs.getString("weather_server", "http://weather.example/") + "wsi_data_feed_json.php?zip=" + zip);

                                    //If we get some data from the server, process it out to rows
                                    if (json != null) {

                                        // getJSONObject and getJSONArray throw JSONException when
                                        // a key is missing. The catch below then abandons the rest
                                        // of this location, including the timestamp update.
                                        JSONObject weather = json.getJSONObject("weather");
                                        JSONArray currents = weather.getJSONArray("currents");

                                        //Put all of the results into our database
                                        for (int i2 = 0; i2 < currents.length(); i2++) {

                                            JSONObject jobj = currents.getJSONObject(i2);

                                            MainAppDelegate.getDataSource().createWeatherCurrents(zip, jobj.getString("updated"), jobj.getString("location"), jobj.getString("temperature"),
                                                    jobj.getString("temperature_c"), jobj.getString("dewpoint"), jobj.getString("dewpoint_c"), jobj.getString("rh"),
                                                    jobj.getString("wind_dir"), jobj.getString("wind_speed"), jobj.getString("wind_deg"), jobj.getString("wind_gusts"), jobj.getString("pressure"),
                                                    jobj.getString("weather"), jobj.getString("sky"), jobj.getString("icon_code"), jobj.getString("ceiling"), jobj.getString("visibility"),
                                                    jobj.getString("heat_index"), jobj.getString("heat_index_c"), jobj.getString("wind_chill"), jobj.getString("wind_chill_c"),
                                                    jobj.getString("feels_like"), jobj.getString("feels_like_c"), jobj.getString("snow_depth"), jobj.getString("six_hour_max"),
                                                    jobj.getString("twenty_four_hour_max"), jobj.getString("six_hour_min"), jobj.getString("twenty_four_hour_min"),
                                                    jobj.getString("six_hour_precip"), jobj.getString("twenty_four_hour_precip"), jobj.getString("temp_trend"));
                                        }

                                        // The daily data is nested as forecast_daily[] ->
                                        // forecast[], so both levels are walked and every inner
                                        // entry becomes one row.
                                        JSONArray dailyArray = weather.getJSONArray("forecast_daily");

                                        for (int i3 = 0; i3 < dailyArray.length(); i3++) {

                                            JSONObject jobjdaily = dailyArray.getJSONObject(i3);
                                            JSONArray dailyForecast = jobjdaily.getJSONArray("forecast");

                                            for (int i4 = 0; i4 < dailyForecast.length(); i4++) {

                                                JSONObject jobjdailyForecast = dailyForecast.getJSONObject(i4);

                                                MainAppDelegate.getDataSource().createWeatherDaily(zip, jobjdailyForecast.getString("day_name"), jobjdailyForecast.getString("temp_high"),
                                                        jobjdailyForecast.getString("temp_high_c"), jobjdailyForecast.getString("temp_low"), jobjdailyForecast.getString("temp_low_c"),
                                                        jobjdailyForecast.getString("short_phrase"), jobjdailyForecast.getString("phrase_day"), jobjdailyForecast.getString("phrase_night"),
                                                        jobjdailyForecast.getString("icon_code"), jobjdailyForecast.getString("sky_code"), jobjdailyForecast.getString("sky_text"),
                                                        jobjdailyForecast.getString("precip_chance"), jobjdailyForecast.getString("snow_chance"), jobjdailyForecast.getString("rh"),
                                                        jobjdailyForecast.getString("wind_speed_mph"), jobjdailyForecast.getString("wind_speed_km"), jobjdailyForecast.getString("wind_speed_kn"),
                                                        jobjdailyForecast.getString("wind_deg"), jobjdailyForecast.getString("wind_dir"), jobjdailyForecast.getString("cloud_coverage"),
                                                        jobjdailyForecast.getString("uv_index"), jobjdailyForecast.getString("uv_description"), jobjdailyForecast.getString("uv_warn"),
                                                        jobjdailyForecast.getString("sunrise"), jobjdailyForecast.getString("sunset"), jobjdailyForecast.getString("moonrise"),
                                                        jobjdailyForecast.getString("moonset"), jobjdailyForecast.getString("moon_phase"), jobjdailyForecast.getString("moon_phase_text"),
                                                        jobjdailyForecast.getString("sky_code_day"), jobjdailyForecast.getString("sky_code_night"), jobjdailyForecast.getString("precip_chance_day"),
                                                        jobjdailyForecast.getString("precip_chance_night"), jobjdailyForecast.getString("icon_code_day"), jobjdailyForecast.getString("icon_code_night"),
                                                        jobjdailyForecast.getString("sky_text_day"), jobjdailyForecast.getString("sky_text_night"), jobjdailyForecast.getString("rh_night"),
                                                        jobjdailyForecast.getString("wind_speed_mph_night"), jobjdailyForecast.getString("wind_speed_km_night"), jobjdailyForecast.getString("wind_speed_kn_night"),
                                                        jobjdailyForecast.getString("wind_deg_night"), jobjdailyForecast.getString("wind_dir_night"), jobjdailyForecast.getString("phrase_day_c"),
                                                        jobjdailyForecast.getString("phrase_night_c"), jobjdailyForecast.getString("snow_amount_in"), jobjdailyForecast.getString("snow_amount_cm"));
                                            }
                                        }

                                        // The hourly data uses the same two-level nesting as the
                                        // daily data: forecast_hourly[] -> forecast[].
                                        JSONArray hourArray = weather.getJSONArray("forecast_hourly");

                                        for (int i3 = 0; i3 < hourArray.length(); i3++) {

                                            JSONObject jobjhourly = hourArray.getJSONObject(i3);
                                            JSONArray hourlyForecast = jobjhourly.getJSONArray("forecast");

                                            for (int i4 = 0; i4 < hourlyForecast.length(); i4++) {

                                                JSONObject jobjhourlyForecast = hourlyForecast.getJSONObject(i4);

                                                MainAppDelegate.getDataSource().createWeatherHourly(zip, jobjhourlyForecast.getString("valid_date_utc"), jobjhourlyForecast.getString("valid_date_local"),
                                                        jobjhourlyForecast.getString("temp"), jobjhourlyForecast.getString("temp_c"), jobjhourlyForecast.getString("sky_code"),
                                                        jobjhourlyForecast.getString("sky_code_ext"), jobjhourlyForecast.getString("icon_code"), jobjhourlyForecast.getString("sky_long"),
                                                        jobjhourlyForecast.getString("sky_medium"), jobjhourlyForecast.getString("sky_short"), jobjhourlyForecast.getString("precip_chance"),
                                                        jobjhourlyForecast.getString("snow_chance"), jobjhourlyForecast.getString("rh"), jobjhourlyForecast.getString("wind_speed_mph"),
                                                        jobjhourlyForecast.getString("wind_speed_km"), jobjhourlyForecast.getString("wind_speed_kn"), jobjhourlyForecast.getString("wind_deg"),
                                                        jobjhourlyForecast.getString("wind_dir"), jobjhourlyForecast.getString("heat_index"), jobjhourlyForecast.getString("heat_index_c"),
                                                        jobjhourlyForecast.getString("wind_chill"), jobjhourlyForecast.getString("wind_chill_c"), jobjhourlyForecast.getString("visibility_mi"),
                                                        jobjhourlyForecast.getString("visibility_km"), jobjhourlyForecast.getString("cloud_coverage"), jobjhourlyForecast.getString("dewpoint"),
                                                        jobjhourlyForecast.getString("dewpoint_c"), jobjhourlyForecast.getString("uv_index"), jobjhourlyForecast.getString("uv_description"),
                                                        jobjhourlyForecast.getString("uv_warn"));

                                            }
                                        }

                                        // This refreshes the static list that updateWeatherView
                                        // reads, so the tile shows the rows just written.
                                        MainActivity.currents = MainAppDelegate.getDataSource().getWXCurrents();

                                        SharedPreferences.Editor edit = activity.sharedPrefs.edit();
                                        // The timestamp is written only after a location has
                                        // parsed fully. startWxDownload compares against it to
                                        // decide whether the cache is still under ten minutes old.
                                        edit.putLong("wx_updated_timestamp", System.currentTimeMillis());
                                        edit.apply();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }


                    // start forecast
                    String prefix = activity.sharedPrefs.getString("domainPrefix", "");
                    try {

                        URL url = new URL(prefix + "/arcio/rss/sites/weather/forecast/?sort=display_date:desc&size=1");

                        DocumentBuilder builder;

                        try {
                            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            Document document = builder.parse(new InputSource(url.openStream()));
                            document.getDocumentElement().normalize();

                            // Only the text of the first child of each content:encoded element is
                            // stored. With several matches, the last one wins.
                            NodeList nList = document.getElementsByTagName("content:encoded");

                            for (int i2 = 0; i2 < nList.getLength(); i2++) {

                                Element elm = (Element) nList.item(i2);
                                Node node = elm.getChildNodes().item(0);
                                activity.sharedPrefs.edit().putString("detailedForecastText", node.getNodeValue()).apply();
                            }


                        } catch (ParserConfigurationException | IOException |
                                SAXException e) {
                            e.printStackTrace();
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    // end forecast

                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success){

            super.onPostExecute(success);
            // The flag is cleared here rather than at the end of doInBackground, so a new task
            // cannot start until the result has been delivered on the UI thread.
            currentlyDownloadingFlag = false;
            final MainActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }


            // With ARC headlines in use, which is the default when the preference is missing, the
            // alert download is skipped. The tile is then drawn with whatever "weather_alert"
            // value is already stored.
            if (activity.sharedPrefs.getBoolean("using_arc_headlines", true)) {
                if(!activity.paused){
                    activity.updateWeatherView();
                }
            }
            else {
                if(!activity.paused){
                    // Otherwise the alert is fetched first, and that task redraws the tile when it
                    // finishes.
                    new DownloadWeatherAlertTask(activity).execute();
                }
            }
        }
    }

    /**
     * Fetches the severe-weather alert HTML fragment into the "weather_alert" preference. A
     * non-empty value makes updateWeatherView add the alert icon.
     */
    public static class DownloadWeatherAlertTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        DownloadWeatherAlertTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            final MainActivity activity = activityReference.get();
            if (activity == null) {
                return false;
            }
            String prefix = activity.sharedPrefs.getString("domainPrefix", "");
            String parsedString = "";

            //Random query value so the alert isn't served from a cache
            Random rand = new Random();
            // The number ranges from 0 to 998. It only makes the URL differ between requests.
            int n = rand.nextInt(999);


            try {

                URL url = new URL(prefix + "/templates/appSevereWeatherAlert?abc=" + n);
                HttpURLConnection httpConnection;

                try {

                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.setDoOutput(false);
                    httpConnection.setRequestMethod("GET");
                    httpConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    // Read timeout is 10 s and connect timeout is 15 s. On a timeout the
                    // IOException is logged and parsedString stays empty.
                    httpConnection.setReadTimeout(10000);
                    httpConnection.setConnectTimeout(15000);
                    httpConnection.connect();

                    try {

                        BufferedInputStream stream = new BufferedInputStream(httpConnection.getInputStream());

                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                        StringBuilder strBuff = new StringBuilder();
                        String line;

                        // readLine drops the line breaks, so the stored alert is one joined
                        // string.
                        while ((line = reader.readLine()) != null) {
                            strBuff.append(line);
                        }

                        httpConnection.disconnect();

                        parsedString = strBuff.toString();


                    } catch (IOException e) {
                        httpConnection.disconnect();
                        e.printStackTrace();
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor edit = activity.sharedPrefs.edit();


                // A body of 5 characters or fewer, or one containing "DOCTYPE", counts as no
                // alert. This covers empty responses and full HTML pages. An empty string clears
                // any earlier alert, so a failed request also removes the icon.
                if(parsedString.length() > 5 && !parsedString.contains("DOCTYPE")){
                    edit.putString("weather_alert", parsedString);
                }
                else{
                    edit.putString("weather_alert", "");
                }


            edit.apply();


            return true;
        }

        @Override
        protected void onPostExecute(Boolean success){

            final MainActivity activity = activityReference.get();
            if(activity != null && !activity.paused){
                activity.updateWeatherView();
            }
        }
    }

    /**
     * Draws the current conditions into the tile tagged "weather_tile", using the first row of the
     * static currents list. When that list is empty, as after a download that stored no weather,
     * the tile keeps its spinner and the next resume downloads again.
     */
    private void updateWeatherView(){

        final boolean celsiusEnabled = sharedPrefs.getBoolean("celsiusEnabled", false);

        LinearLayout layout = findViewById(R.id.main_layout);

        //Make sure we're not getting any cruft
        if (currents.size() > 0) {

            RelativeLayout wxTile = layout.findViewWithTag("weather_tile");

            ProgressBar pb = wxTile.findViewWithTag("weather_tile_progress");
            if(pb != null)
                pb.setVisibility(View.GONE);

            //Change the LinearLayout.LayoutParams to accommodate the new height params that are being set
            LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            //Create the layout for the wx content to live in
            LinearLayout wxContentContainer = new LinearLayout(this.mContext);
            wxContentContainer.setOrientation(LinearLayout.VERTICAL);

            //Pad the view to make it pretty
            wxContentContainer.setPadding(10, 4, 10, 4);

            //Set the layout params to the new height requirements
            wxContentContainer.setLayoutParams(linParams);

            //The children are weighted out of a total of 5
            wxContentContainer.setWeightSum(5);

            //Declare holder for font sizes, ---------- DECLARATION ----------
            float titleSize, tempSize;

            // showingLargeWx is set during layout when the weather tile is the large first tile
            // (portrait) or drawn at all (landscape). That tile gets the bigger fonts and the
            // 24-hour high/low line.
            if(showingLargeWx){
                titleSize = 24;
                tempSize = 48;
            }
            else{
                titleSize = 18;
                tempSize = 30;
            }

            LinearLayout.LayoutParams nameLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.4f);

            //Declare location object
            // ---------- DECLARATION ----------
            TextView location = new TextView(this.mContext);
            location.setMaxLines(1);
            location.setLayoutParams(nameLayParams);
            location.setTextColor(Color.WHITE);
            location.setTextSize(titleSize);

            wxContentContainer.addView(location);

            LinearLayout.LayoutParams infoLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.6f);

            //Declare the layout for the local info
            LinearLayout innerLayout = new LinearLayout(this.mContext);
            innerLayout.setOrientation(LinearLayout.HORIZONTAL);
            innerLayout.setLayoutParams(infoLayParams);
            // The temperature column and the icon share the row equally, each with weight 1 of 2.
            innerLayout.setWeightSum(2);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout tleft = new LinearLayout(this.mContext);
            tleft.setOrientation(LinearLayout.VERTICAL);
            tleft.setLayoutParams(lparams);

            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            //Declare text object for current temp
            // ---------- DECLARATION ----------
            TextView temp = new TextView(this.mContext);
            temp.setMaxLines(1);
            temp.setLayoutParams(layParams);
            temp.setTextColor(Color.WHITE);
            temp.setTypeface(null, Typeface.BOLD);
            temp.setTextSize(tempSize);
            temp.setGravity(Gravity.END);

            tleft.addView(temp);

            innerLayout.addView(tleft);

            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            wxContentContainer.addView(innerLayout);

            //Add the content view container to the outer layout
            wxTile.addView(wxContentContainer);

            //Set the weather ALERT icon on the wx tile
            if(!sharedPrefs.getString("weather_alert", "").equals("")){
                int resource = getResources().getIdentifier("wx_alert", "drawable", getPackageName());
                Drawable d = ContextCompat.getDrawable(this.mContext, resource);

                //Declare the image view for the alert icon
                //---------- DECLARATION ----------
                ImageView wxIconView = new ImageView(this.mContext);
                wxIconView.setImageDrawable(d);
                wxIconView.setLayoutParams(relParams);
                wxIconView.setPadding(8, 8,8,8);
                wxTile.addView(wxIconView);
            }

            //Declare the image view for the wx icon
            //---------- DECLARATION ----------
            ImageView wxIcon;

            // The tile's background colour follows the icon code of the current conditions (see
            // getWeatherBackgroundColor). This replaces the gradient set while loading.
            wxTile.setBackgroundColor(getWeatherBackgroundColor(currents.get(0).get_icon_code()));

            //Set the location from the array
            location.setText(currents.get(0).get_location());

            //Format and display the temp
            if(celsiusEnabled){
                temp.setText(String.format("%s°C", currents.get(0).get_temperatureC()));
            }
            else{
                temp.setText(String.format("%s°F", currents.get(0).get_temperature()));
            }
            LinearLayout.LayoutParams illParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

            // Icon drawables are named "wx1_" plus the icon code, for example code "74" looks up
            // "wx1_74". getIdentifier returns 0 when no such drawable exists.
            int resource = getResources().getIdentifier("drawable/wx1_"+currents.get(0).get_icon_code(), "drawable", getPackageName());
            Drawable d = ContextCompat.getDrawable(this.mContext, resource);

            //Declare the image view for the wx icon
            //---------- DECLARATION ----------
            wxIcon = new ImageView(this.mContext);
            wxIcon.setImageDrawable(d);
            wxIcon.setLayoutParams(illParams);
            wxIcon.setPadding(8, 8,8,8);

            innerLayout.addView(wxIcon);

            if(showingLargeWx){

                // The high/low line always uses °F values with a "°F" suffix, even when
                // celsiusEnabled is true.
                final String highLow = currents.get(0).get_twenty_four_hour_max() + "°F | " + currents.get(0).get_twenty_four_hour_min() + "°F";

                TextView twentyFourHourHighLowText = new TextView(this.mContext);

                twentyFourHourHighLowText.setMaxLines(1);
                twentyFourHourHighLowText.setLayoutParams(layParams);
                twentyFourHourHighLowText.setTextColor(Color.WHITE);
                twentyFourHourHighLowText.setText(highLow);
                twentyFourHourHighLowText.setTextSize(18);
                twentyFourHourHighLowText.setGravity(Gravity.END);

                //Add the 24 hour high low view to the LinearLayout
                tleft.addView(twentyFourHourHighLowText);
            }

        }
    }

    /**
     * Clears the weather tile and then either starts a new download or redraws from the cache. It
     * does nothing when the layout has no weather tile.
     */
    private void startWxDownload(final LinearLayout layout){

        if(layout.findViewWithTag("weather_tile") != null){

            RelativeLayout wxTile = layout.findViewWithTag("weather_tile");
            // All children are removed first, so neither path stacks a second set of views on the
            // tile.
            wxTile.removeAllViews();

            //Download again if the cached weather is older than 10 minutes or missing
            if((System.currentTimeMillis() - sharedPrefs.getLong("wx_updated_timestamp", 0)) > 600000 || currents.size() < 1){

                int background = getResources().getIdentifier("wx_background_gradient", "drawable", getPackageName());
                wxTile.setBackground(ContextCompat.getDrawable(this.mContext, background));

                //LayoutParams for the weather progress drawable
                RelativeLayout.LayoutParams rlMarker = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlMarker.addRule(RelativeLayout.CENTER_IN_PARENT);

                ProgressBar pb = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
                pb.setLayoutParams(rlMarker);
                pb.setTag("weather_tile_progress");

                wxTile.addView(pb);

                DownloadWeatherTask task = new DownloadWeatherTask(this);
                // The zip is passed as a parameter, but the task reads the zips from the
                // activity's locations list. locations always holds at least the default entry
                // added in onCreate.
                task.execute(locations.get(0).getZip());
            }
            else{
                // When the cache is fresh this calls updateWeatherView. currents is never empty
                // here, because the empty-list condition above forces a download.
                updateWeatherView();
            }
        }



    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (getString(R.string.call_letters).equals("GHD")) {
            getMenuInflater().inflate(R.menu.home_ghd, menu);
        } else {
            getMenuInflater().inflate(R.menu.home, menu);
        }

        MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchViewMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }

                query = query.trim();
                query = query.replace(" ", "+");

                String action = "action_headlines";
                String sectionId = "";
                String embedded = "";
                String title = "Search Results";
                ActionHandler handler = new ActionHandler(mContext);

                if (!sharedPrefs.getString("search_url", "").equals("")) {
                    // The query, with spaces already turned into '+', is placed into the
                    // configured search URL as a path segment followed by "/1/".
                    sectionId = query;
                    embedded = "false";
                    title = "Search";
                    query = sharedPrefs.getString("search_url", "") + sectionId + "/1/";

                    Intent singleIntent = handler.getSingleIntent("action_get_url", "" + sectionId, query, embedded, title, wnszNum, "", false);
                    startActivity(singleIntent);

                } else {

                    // The headline search is used only when no "search_url" preference is set.
                    // Without ARC the raw query itself is passed as the data for action_headlines.
                    if (sharedPrefs.getBoolean("using_arc_headlines", true)) {  // using ARC headlines

                        action = "action_arc_headlines";
                        // The query is placed inside %22 (an encoded double quote) so that it
                        // matches as a phrase in the headline. Only spaces have been replaced;
                        // other characters go through unescaped.
                        query = sharedPrefs.getString("arc_server", "https://api.newsroom.example") + "/feeds/ans/?query=type:story+AND+revision.published:true+AND+headlines.basic:%22" + query + "%22&website=" + getString(R.string.call_letters).toLowerCase();

                    }

                    embedded = "true";

                    Intent singleIntent = handler.getSingleIntent(action, title , query, embedded, "", wnszNum, trackerString, false);
                    startActivity(singleIntent);
                }

                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        // Refresh is consumed with no action.
        if (itemId == R.id.menu_refresh) {
            return true;
        }
        if (itemId == R.id.menu_settings) {
            //Go to the settings menu
            Intent i = new Intent(this, SettingsActivity.class);
                startActivityForResult(i, 1);

            return true;
        }
        if (itemId == R.id.menu_inbox) {
            Intent i = new Intent(this, InboxView.class);

            startActivityForResult(i, 1);

            return true;
        }
        if (itemId == R.id.location_picker) {

            // The GHD location picker lists "National" first and then one entry per cached
            // location. Spinner position p > 0 therefore maps to JSON index p - 1.
            final JSONArray locations = retrieveCachedGHDJson();
            ArrayList<String> items = new ArrayList<>();
            items.add("National");
            for (int i = 0; i < locations.length(); i++) {
                try {
                    // A location without "branding" is shown as an empty entry, because optString
                    // returns "" for a missing key.
                    items.add(locations.getJSONObject(i).optString("branding"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
            final Spinner spinner = new Spinner(this);
            LinearLayout.LayoutParams spinnerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            spinner.setLayoutParams(spinnerLP);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // "National" restores the default collection and clears the redirect URI.
                    if (pos == 0) {
                        sharedPrefs.edit().putString("GHD_sectionId", sharedPrefs.getString("GHD_defaultCollection", "XSJK7IY2YNA2LP777OD7IPBW2U")).apply();
                        sharedPrefs.edit().putString("GHD_id", "health-divide").apply();
                        sharedPrefs.edit().putString("GHD_branding", "National").apply();
                        sharedPrefs.edit().putString("GHD_redirectUri", null).apply();

                    } else {
                        try {

                            sharedPrefs.edit().putString("GHD_sectionId", locations.getJSONObject(pos - 1).optString("sectionId")).apply();
                            sharedPrefs.edit().putString("GHD_id", locations.getJSONObject(pos - 1).optString("_id")).apply();
                            sharedPrefs.edit().putString("GHD_branding", locations.getJSONObject(pos - 1).optString("branding")).apply();
                            sharedPrefs.edit().putString("GHD_redirectUri", locations.getJSONObject(pos - 1).optString("redirectUri")).apply();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Welcome to Bridging the Great Health Divide");
            builder.setMessage("Select your closest location for local stories.");
            // OK only closes the dialog. The choice has already been saved by the spinner
            // listener.
            builder.setNeutralButton("OK", (dialog, which) -> {

            });

            builder.setCancelable(false);

            // The positive button gets a null listener here and a real one after show(). Setting
            // it that way means a tap runs findSectionForGHD without dismissing the dialog.
            builder.setPositiveButton("Use My Location", null);

            builder.setView(spinner);

            // The dialog is built and shown only while the window's decor view is on screen.
            if(getWindow().getDecorView().isShown()) {
                AlertDialog dialog = builder.create();
                dialog.show();

                // This preselects the stored branding. animate=false makes it jump straight to the
                // entry. If the listener fires, it rewrites the same values.
                for(int i=0; i< items.size(); i++){
                    if(sharedPrefs.getString("GHD_branding", "National").equals(items.get(i))){
                        spinner.setSelection(i, false);
                    }
                }

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {

                    // After the location lookup, the spinner is moved to whatever branding is now
                    // stored.
                    findSectionForGHD(true);

                    for(int i=0; i< items.size(); i++){
                        if(sharedPrefs.getString("GHD_branding", "National").equals(items.get(i))){
                            spinner.setSelection(i, true);
                        }
                    }
                });

            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**Pause the ads and dismiss the error dialog while the activity is not in the foreground.
     */
    @Override
    protected void onPause(){
        super.onPause();

        if(adManagerAdView != null){
            adManagerAdView.pause();
        }
        if(headerAdManagerAdView != null){
            headerAdManagerAdView.pause();
        }

        // Background tasks check this flag and skip their downloads and redraws while paused.
        paused = true;

        // The load-error dialog is dismissed here so it is not left attached to a window that is
        // leaving the foreground.
        if(issueLoadingAlertDialog != null){
            issueLoadingAlertDialog.dismiss();
        }

    }

    /**
     * Overridden for when the activity is brought back from minimized...
     */
    @Override
    protected void onResume(){
        super.onResume();

        //Resume the ads if needed...
        if(adManagerAdView != null){
            adManagerAdView.resume();
        }
        if (headerAdManagerAdView != null) {
            headerAdManagerAdView.resume();
        }

        //Set the class instance variable
        paused = false;

        final LinearLayout layout = this.findViewById(R.id.main_layout);
        // The home grid is built once per activity instance. "phone" devices get the portrait
        // layout and all other devices get the landscape one. drewLayoutFlag stops a second set of
        // tiles on each resume.
        if(getString(R.string.device_type).equals("phone") && drewLayoutFlag == false) {
            drewLayoutFlag = true;
            //Check the dimensions and redraw the view based on what we find
            createLayout(layout);
        }

        else if(drewLayoutFlag == false){
            drewLayoutFlag = true;
            createLayoutLand(layout);
        }

        // Weather runs after the grid exists, because startWxDownload only acts when a
        // "weather_tile" view is found.
        startWxDownload(layout);

        // A push is handled only when freshPushFlag is set. The flag is cleared before anything
        // opens, so each push opens once even if the intent extras remain.
        if(getIntent() != null && getIntent().getExtras() != null && sharedPrefs.getBoolean("freshPushFlag", false)){
            //We have a push waiting, so force open it up
            Bundle pushBundle = getIntent().getExtras();

            //Flip the freshPushFlag off so the push is only handled once
            sharedPrefs.edit().putBoolean("freshPushFlag", false).apply();

            //Force open sid content
            if((pushBundle.containsKey("sid") && !pushBundle.getString("sid", "").equals("")) || (pushBundle.containsKey("url") && !pushBundle.getString("url", "").equals("")) || (pushBundle.containsKey("link") && !pushBundle.getString("link", "").equals(""))){

                String title = "No Title Found";

                // The title prefers "st", then "title", and otherwise keeps the placeholder.
                if(pushBundle.containsKey("st") && !pushBundle.getString("st", "").equals("")){
                    title = pushBundle.getString("st");
                }
                else if(pushBundle.containsKey("title") && !pushBundle.getString("title", "").equals("")){
                    title = pushBundle.getString("title");
                }

                Intent i = null;

                // Without ARC, only sid is passed to the article pager, so a push carrying just
                // url or link opens it with an empty sid.
                if (!sharedPrefs.getBoolean("using_arc_headlines", true)) {
                    i = new Intent(this, ScreenSlideActivity.class);
                    i.putExtra("startPage", 0);
                    i.putExtra("sid", pushBundle.getString("sid", ""));
                    i.putExtra("saved", "true");
                    i.putExtra("container", container);
                    i.putExtra("title", title);
                    i.putExtra("adzone", wnszNum);

                } else {

                    String sectionURL = "";

                    if (pushBundle.containsKey("sid") && !pushBundle.getString("sid", "").equals("")) {
                        sectionURL = pushBundle.getString("sid");
                    } else if (pushBundle.containsKey("url") && !pushBundle.getString("url", "").equals("")) {
                        sectionURL = pushBundle.getString("url");
                    } else if (pushBundle.containsKey("link") && !pushBundle.getString("link", "").equals("")) {
                        sectionURL = pushBundle.getString("link");
                    }

                    String action = "action_get_url";
                    i = new ActionHandler(mContext).getSingleIntent(action, "WebView from Push", sectionURL, "false", "", sharedPrefs.getString("default_adzone", ""), trackerString, false);
                }

                // This marks that the next screen was opened from a push.
                SplashScreen.pushNotification = true;
                getIntent().removeExtra("sid");
                startActivity(i);

                //Force open url content, asp and custom page
            }
            else if(pushBundle.containsKey("mn") && !pushBundle.getString("mn", "").equals("")){

                ActionHandler handler = new ActionHandler(mContext);

                // "mn" names either a built-in page, a full URL, or a button title. autoClosings
                // and autoSevere open fixed paths under domainPrefix.
                switch (pushBundle.getString("mn")){
                    case "autoClosings": {
                        Intent singleIntent = handler.getSingleIntent("action_get_url", "Closings", sharedPrefs.getString("domainPrefix", "") + "/weather/closings?hideNav=yes", "false", "", sharedPrefs.getString("default_adzone", ""), trackerString, false);
                        startActivity(singleIntent);
                        break;
                    }
                    case "autoSevere": {

                        Intent singleIntent = handler.getSingleIntent("action_get_url", "Severe Weather", sharedPrefs.getString("domainPrefix", "") + "/weather/alerts?hideNav=yes", "false", "", sharedPrefs.getString("default_adzone", ""), trackerString, false);
                        startActivity(singleIntent);
                        break;
                    }
                    default: {
                        //A full url opens in a web view, otherwise look the button up by title
                        if (pushBundle.getString("mn").contains("http://") || pushBundle.getString("mn").contains("https://")) {

                            Intent singleIntent = handler.getSingleIntent("action_get_url", "WebView from Push", pushBundle.getString("mn"), "false", "", sharedPrefs.getString("default_adzone", ""), trackerString, false);
                            startActivity(singleIntent);
                            break;

                        } else {

                        // "mc" narrows the button lookup to a container when the same title exists
                        // in more than one. If no button matches, nothing opens.
                        if (pushBundle.containsKey("mc")) {
                            ButtonSetup btn = MainAppDelegate.getDataSource().getSingleButtonFromTitleAndContainer(pushBundle.getString("mn", ""), pushBundle.getString("mc", ""));
                            if (btn != null) {
                                Intent singleIntent = handler.getSingleIntent(btn.getAction(), btn.getTitle(), btn.getData(), btn.getExtra(), "", btn.getAdZone(), trackerString, false);
                                startActivity(singleIntent);
                            }
                        } else {
                            ButtonSetup btn = MainAppDelegate.getDataSource().getSingleButtonFromTitle(pushBundle.getString("mn"));
                            if (btn != null) {
                                Intent singleIntent = handler.getSingleIntent(btn.getAction(), btn.getTitle(), btn.getData(), btn.getExtra(), "", btn.getAdZone(), trackerString, false);
                                startActivity(singleIntent);
                            }
                        }
                    }
                        break;
                    }
                }

                getIntent().removeExtra("mn");

            }
            else if(pushBundle.containsKey("pushText") && !pushBundle.getString("pushText", "").equals("")){
                //Just show an alert
                if(mActivity != null) {

                    if (!mActivity.isFinishing()) {

                        if (!mActivity.isDestroyed()) {
                            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                            String title = pushBundle.getString("pushTitle", "Title Not Found");
                            String message = pushBundle.getString("pushText", "Message Body Not Found");

                            dialog.setTitle(title);
                            dialog.setMessage(message);
                            dialog.setIcon(R.drawable.ic_launcher);
                            dialog.setCancelable(false);

                            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                            //Remove the bundle object so this doesn't pop again unless we go thru the flag process again
                            getIntent().removeExtra("pushText");

                        }

                    }
                }
            }

        }
        else{

            // A screen view is sent only when no push was handled on this resume.
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
            MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onDestroy(){

        if(adManagerAdView != null){
            // The ad views are detached and destroyed before super.onDestroy, while they still
            // belong to this activity.
            adManagerAdView.removeAllViews();
            adManagerAdView.destroy();
        }
        if (headerAdManagerAdView != null) {
            headerAdManagerAdView.removeAllViews();
            headerAdManagerAdView.destroy();
        }

        //Reset the draw layout so that it's able to be laid out again
        drewLayoutFlag = false;

        super.onDestroy();
    }

    @Override
    public void onStart(){
        super.onStart();

        //Quantcast measurement is skipped on Amazon devices and Amazon store installs
        if(!isAmazonDevice && !fromAmazonStore){
            String[] labels = new String[]{"Stations." + getString(R.string.call_letters)};
            QuantcastClient.activityStart(mContext, mActivity.getString(R.string.quantcast_api_key), null, labels);
        }
    }

    @Override
    public void onStop(){
        super.onStop();

        if(!isAmazonDevice && !fromAmazonStore){
            QuantcastClient.activityStop();
        }

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Requests the OneSignal tags. The notification popup runs only after they arrive, because it
     * preselects its checkboxes from them.
     */
    public void getTags(){
        OneSignal.getTags(new OneSignal.OSGetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                // tagsObject is assigned before the null default below. When the device has no
                // tags, it stays null, and showNotificationPopupIfNeeded skips the opt-in dialog
                // while still marking it shown.
                tagsObject = tags;
                //With no tags yet, subscribe to News by default
                if(tags == null){
                    tags = new JSONObject();
                    try {

                        // A device with no tags is subscribed to "News" by default.
                        tags.put("News", "true");
                        OneSignal.sendTags(tags);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The popup creates dialogs, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showNotificationPopupIfNeeded();
                    }
                });
            }
        });

    }


    //Maps a weather icon code to the tile background color
    private int getWeatherBackgroundColor(String iconCode){

        int red;
        int green;
        int blue;

        switch (iconCode){
            case"66":
            case"67":
            case"69":
            case"75":
            case"91":
            case"92":
            case"93":
            case"94":
                red = 52;
                green = 118;
                blue = 212;
                break;
            case"70":
            case"104":
                red = 170;
                green = 171;
                blue = 193;
                break;
            case"74":
            case"77":
            case"79":
            case"80":
            case"81":
            case"83":
            case"88":
                red = 147;
                green = 156;
                blue = 199;
                break;
            case"76":
            case"82":
            case"87":
            case"89":
            case"90":
                red = 81;
                green = 102;
                blue = 212;
                break;
            case"84":
            case"95":
            case"96":
                red = 138;
                green = 140;
                blue = 167;
                break;
            case"97":
            case"115":
                red = 57;
                green = 3;
                blue = 82;
                break;
            case"98":
            case"99":
            case"102":
            case"103":
                red = 74;
                green = 52;
                blue = 85;
                break;
            case"100":
            case"101":
            case"116":
                red = 57;
                green = 56;
                blue = 58;
                break;
            case"105":
            case"106":
            case"107":
            case"111":
            case"112":
                red = 56;
                green = 40;
                blue = 64;
                break;
            case"108":
            case"109":
            case"110":
            case"113":
            case"114":
                red = 111;
                green = 85;
                blue = 123;
                break;
            default:
                red = 51;
                green = 127;
                blue = 235;
                break;
        }
        return Color.rgb(red, green, blue);
    }




}
