/*
 * Plays one on-demand video or one live stream in a JW Player view and reports the playback to
 * several analytics services. onCreate reads the launching intent's extras. Devices or installs
 * that match the manufacturer and installer checks are handed to another activity and this one
 * closes. Otherwise it builds a playlist with optional HD and SD sources, captions and a pre-roll
 * ad, then starts playback. Live streams are loaded later by buildLivePlayer once it receives a
 * stream URL. The player callbacks drive Google Analytics progress events, comScore streaming
 * notifications, a Quantcast session and, for live streams, a repeating ad-context timer that
 * pause, completion and destroy cancel.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.comscore.Analytics;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.dallalor.android.source.JWPlayer.KeepScreenOnHandler;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.CaptionsConfig;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdErrorEvent;
import com.longtailvideo.jwplayer.events.AdPauseEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;
import com.longtailvideo.jwplayer.events.AdTimeEvent;
import com.longtailvideo.jwplayer.events.CompleteEvent;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;
import com.longtailvideo.jwplayer.events.SeekEvent;
import com.longtailvideo.jwplayer.events.TimeEvent;
import com.longtailvideo.jwplayer.events.ViewableEvent;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.ads.AdBreak;
import com.longtailvideo.jwplayer.media.ads.AdSource;
import com.longtailvideo.jwplayer.media.captions.Caption;
import com.longtailvideo.jwplayer.media.captions.CaptionType;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.quantcast.measurement.service.QuantcastClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own listener for each player and ad event it implements, and onCreate and
 * buildLivePlayer register it for all of them, so playback state lives in these fields and changes
 * only through the callbacks.
 */
public class ViewVideoPlayer extends BaseActivity implements
        VideoPlayerEvents.OnFullscreenListener,
        VideoPlayerEvents.OnTimeListener,
        VideoPlayerEvents.OnPlayListener,
        VideoPlayerEvents.OnCompleteListener,
        VideoPlayerEvents.OnPauseListener,
        VideoPlayerEvents.OnSeekListener,
        VideoPlayerEvents.OnViewableListener,
        AdvertisingEvents.OnAdPlayListener,
        AdvertisingEvents.OnAdCompleteListener,
        AdvertisingEvents.OnAdPauseListener,
        AdvertisingEvents.OnAdErrorListener,
        AdvertisingEvents.OnAdTimeListener {

    private JWPlayerView mPlayerView;
    private CoordinatorLayout mCoordinatorLayout;
    private Bundle extras;
    private String trackerString;
    /**
     * Whole second at which progress counting began; 0 means not set yet, and onTime fills it in
     * on its first pass.
     */
    private int playbackStartingPosition;
    /**
     * Last whole second seen by onTime; the 15-second progress event can fire only when
     * secondsCounter has moved away from this value.
     */
    private int lastPlaybackPosition;
    /**
     * Set in onCreate from the manufacturer and installer checks; either one makes onCreate hand
     * off to another activity and stops onPlay from starting a Quantcast session.
     */
    private boolean isAmazonDevice = false;
    private boolean fromAmazonStore = false;
    private boolean isLivestream = false;
    /**
     * HD source URL for on-demand video, or the stream URL passed to buildLivePlayer for live
     * playback; empty means there is no HD source.
     */
    private String vidUrlHD = "";
    private Context context;
    private ViewVideoPlayer mActivity;
    private SharedPreferences sharedPrefs;
    private String title;
    private String uploadID;
    /**
     * Position in whole seconds as counted by onTime; after seeding it grows by one on each time
     * event whose whole-second position differs from it.
     */
    private int secondsCounter;
    /**
     * Each milestone flag is set when its Google Analytics event is sent, so every milestone goes
     * out at most once per activity instance.
     */
    private boolean trackedStart = false;
    private boolean trackedQuarter = false;
    private boolean trackedHalf = false;
    private boolean trackedThird = false;
    private boolean trackedComplete = false;
    /**
     * Set from viewability events in onViewable.
     */
    private boolean appInForeground = true;
    /**
     * Non-null while the repeating ad-context timer is scheduled; onPlay starts a new timer only
     * when this is null, and stopAdContextTimers resets it.
     */
    public Handler mAdContextHandler;
    /**
     * Handler for the one-shot send scheduled by manualAdContextCall; stopAdContextTimers clears
     * it together with the repeating one.
     */
    public Handler manualAdContextHandler;
    private Runnable mAdContextRunnable;
    private Runnable manualAdContextRunnable;
    /**
     * Whole-second duration of the latest ad, taken from onAdTime and sent as the ad length label
     * in onAdPlay; 0 until an ad time event arrives.
     */
    private int adDurationForComscore;

    // Network
    private String network = "";

    /**
     * Created only for live streams, and both ad-context runnables call it, so those timers must
     * be scheduled only when isLivestream is true.
     */
    private SyncbakAPIHelper syncbakAPIHelper = null;

    /**
     * Static, so every instance of this activity shares one StreamingAnalytics object;
     * createCMObject reuses it and opens a new playback session on it each time.
     */
    private static StreamingAnalytics comscoreStreamingAnalytics;
    /**
     * Content labels that createCMObject builds and onPlay attaches to the comScore content
     * metadata.
     */
    private HashMap<String, String> comscoreLabels;

    /**
     * Extras must be present, or requireNonNull throws. The fields are assigned before
     * createCMObject runs because that method reads isLivestream, uploadID, title and network.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_video_player);

        context = this;
        mActivity = ViewVideoPlayer.this;
        mPlayerView = findViewById(R.id.playerView);
        mCoordinatorLayout = findViewById(R.id.activity_jwplayerview);
        new KeepScreenOnHandler(mPlayerView, getWindow());

        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        String installerPackageName = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        // getInstallerPackageName returns null when the installer is unknown, so the null check
        // comes before the comparison.
        fromAmazonStore = (installerPackageName != null) && (installerPackageName.equalsIgnoreCase("com.amazon.venezia"));

        extras = getIntent().getExtras();
        title = Objects.requireNonNull(extras).getString("title", "");
        container = extras.getString("container");
        trackerString = extras.getString("trackerString", "");
        network = extras.getString("channelAffiliation", "");

        // A live stream is flagged only when the extra is the string "true". The helper is then
        // created and asked for the stream URL at once, even on the hand-off path below.
        isLivestream = false;
        if (extras.containsKey("is_livestream")) {
            if (extras.getString("is_livestream", "false").equals("true")) {
                isLivestream = true;
                syncbakAPIHelper = new SyncbakAPIHelper(context, network);
                syncbakAPIHelper.startGetStreamURLForNetwork();
            }
        }

        // Matched devices or installs never play here. They launch the intent built by
        // ActionHandler for the saved domainPrefix plus "/livestream", with "Unknown Video" and
        // "homepage" as fallbacks for the title and adzone, and this activity finishes.
        if ((isAmazonDevice) || (fromAmazonStore)) {
            sharedPrefs = getSharedPreferences("GDM", Context.MODE_PRIVATE);
            ActionHandler actionHandler = new ActionHandler(context);
            String livestreamUrl = sharedPrefs.getString("domainPrefix", "") + "/livestream";
            startActivity(actionHandler.getSingleIntent("action_get_url", extras.getString("title", "Unknown Video"), livestreamUrl, "false", container, extras.getString("adzone", "homepage"), extras.getString("trackerString", ""), false));
            finish();
        } else {
            sharedPrefs = getSharedPreferences("GDM", Context.MODE_PRIVATE);

            // The system HTTP agent string is applied to the first WebView among the player's
            // direct children, if there is one; the loop stops after that view.
            String userAgent = System.getProperty("http.agent");

            for (int i = 0; i < mPlayerView.getChildCount(); i++) {
                View view = mPlayerView.getChildAt(i);
                if (view instanceof WebView) {
                    ((WebView) view).getSettings().setUserAgentString(userAgent);
                    break;
                }
            }

            if (extras.containsKey("video_url_hd")) {
                vidUrlHD = extras.getString("video_url_hd");
            }
            // When present, video_title replaces the title read from the title extra above.
            if (extras.containsKey("video_title")) {
                title = extras.getString("video_title");
            }

            if (extras.containsKey("upload_id")) {
                uploadID = extras.getString("upload_id");
            }

            // Runs for both on-demand and live playback, before the live case skips the rest of
            // the setup below.
            comscoreStreamingAnalytics = createCMObject();

            if (!isLivestream) {
                String vidUrlSD = "";
                if (extras.containsKey("video_url_sd")) {
                    vidUrlSD = extras.getString("video_url_sd");
                }
                String captionUrl = "";
                if (extras.containsKey("caption_url")) {
                    // A caption_url key holding null is treated as having no captions, so the
                    // equals check further down cannot throw.
                    if (extras.getString("caption_url") == null) {
                        captionUrl = "";
                    } else {
                        captionUrl = extras.getString("caption_url");
                    }
                }
                // The category extra supplies the pre-roll VAST URL template. When the key is
                // present its value must not be null, or requireNonNull below throws.
                String category = "";
                if (extras.containsKey("category")) {
                    category = extras.getString("category");
                }

                Random random = new Random();
                // Cache-buster in the range 111111 to 999998. String.replace puts it in place of
                // every "[timestamp]" token, so "...ts=[timestamp]" becomes something like
                // "...ts=523410".
                int cb = random.nextInt(888888) + 111111;
                String preVastURL = Objects.requireNonNull(category);

                if (!preVastURL.equals("")) {
                    preVastURL = preVastURL.replace("[timestamp]", Integer.toString(cb));
                }
                List<MediaSource> sources = new ArrayList<>();
                // HD is added as the first source when it is non-empty. SD is added only when it
                // is non-empty and differs from HD, so no duplicate sources are listed.
                if (!"".equals(vidUrlHD)) {
                    sources.add(new MediaSource.Builder().file(vidUrlHD).build());
                }

                // Built even when vidUrlSD is empty; the checks below decide whether it is added.
                final MediaSource customSource = new MediaSource.Builder()
                        .file(vidUrlSD)
                        .build();

                // Examples: HD "a" with SD "a" gives one source, HD "" with SD "b" gives only the
                // SD source, and both empty gives an empty source list.
                if (!vidUrlSD.equals("")) {
                    if (!vidUrlHD.equals(vidUrlSD)) {
                        sources.add(customSource);
                    }
                }

                List<Caption> captions = new ArrayList<>();
                if (!captionUrl.equals("")) {
                    captions.add(new Caption.Builder().file(captionUrl).kind(CaptionType.CAPTIONS).isdefault(false).build());
                }

                CaptionsConfig.Builder captionsConfig = new CaptionsConfig.Builder();
                // The smaller caption font is set only when the activity is created in portrait;
                // later rotations leave it unchanged.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    captionsConfig.fontSize(8);
                }

                LinkedList<AdBreak> schedule = new LinkedList<>();
                if (!preVastURL.equals("")) {
                    AdBreak preroll = new AdBreak("pre", AdSource.IMA, preVastURL);
                    schedule.add(preroll);
                }

                // With a pre-roll URL the item carries the ad schedule and a fixed media id.
                // Without one it is rebuilt below with no schedule and no media id.
                PlaylistItem item = new PlaylistItem.Builder()
                        .sources(sources)
                        .adSchedule(schedule)
                        .tracks(captions)
                        .mediaId("9u9u90sd")
                        .build();

                if (preVastURL.equals("")) {
                    item = new PlaylistItem.Builder()
                            .sources(sources)
                            .tracks(captions)
                            .build();
                }

                List<PlaylistItem> playlist = new ArrayList<>();
                playlist.add(item);

                // autostart starts playback once setup finishes, and play() is also called
                // explicitly after setup.
                PlayerConfig config = new PlayerConfig.Builder()
                        .playlist(playlist)
                        .captionsConfig(captionsConfig.build())
                        .autostart(true)
                        .build();

                // Listeners are registered before setup so that events raised once playback starts
                // reach this activity.
                mPlayerView.addOnFullscreenListener(this);
                mPlayerView.addOnTimeListener(this);
                mPlayerView.addOnPlayListener(this);
                mPlayerView.addOnSeekListener(this);
                mPlayerView.addOnPauseListener(this);
                mPlayerView.addOnCompleteListener(this);
                mPlayerView.setKeepScreenOn(true);

                mPlayerView.addOnAdPlayListener(this);
                mPlayerView.addOnAdTimeListener(this);
                mPlayerView.addOnAdCompleteListener(this);
                mPlayerView.addOnAdPauseListener(this);
                mPlayerView.addOnAdErrorListener(this);
                mPlayerView.addOnViewableListener(this);

                mPlayerView.setup(config);
                mPlayerView.play();
            }
        }
    }

    /**
     * Lifecycle callbacks forward to the player view so it can follow the activity state; the null
     * checks cover a view that was not found in the layout.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mPlayerView != null) {
            mPlayerView.onStart();
        }
    }

    /**
     * Sets and sends a Google Analytics screen view. On the first resume a non-empty trackerString
     * extra gets "/" plus the title appended, so "news" with title "Storm" gives "news/Storm".
     * onPause empties trackerString, so later resumes use container + "/" + title.
     */
    @Override
    protected void onResume() {
        if (mPlayerView != null) {
            mPlayerView.onResume();
        }

        if (!trackerString.equals(""))  {
            trackerString = trackerString + "/" + title;
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        } else {
            trackerString = container + "/" + title;
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        }

        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());

        super.onResume();
    }

    /**
     * Stops the player only when it is in the PLAYING state, then forwards onPause. trackerString
     * is cleared here so the next onResume rebuilds the screen name.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayerView != null) {
            if (mPlayerView.getState() == PlayerState.PLAYING) {
                mPlayerView.stop();
            }
            mPlayerView.onPause();
        }
        trackerString = "";
    }

    /**
     * Ends the comScore playback on the shared static instance before the player view is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (comscoreStreamingAnalytics != null) {
            comscoreStreamingAnalytics.notifyEnd();
        }
        if (mPlayerView != null) {
            mPlayerView.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayerView != null) {
            mPlayerView.onDestroy();
        }

        // Cancels pending ad-context posts so the runnables do not reach the helper after the
        // activity is destroyed.
        if (this.isLivestream) {
            stopAdContextTimers();
        }

        if (comscoreStreamingAnalytics != null) {
            Log.e("HERE", comscoreStreamingAnalytics.getPlaybackSessionId());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in fullscreen only leaves fullscreen and returns false without calling super.
        // Otherwise the activity finishes and the key still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPlayerView.getFullscreen()) {
                mPlayerView.setFullscreen(false, true);
                return false;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true so the menu the superclass builds is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Landscape enters fullscreen and any other orientation leaves it. This runs only for
     * configuration changes the activity handles itself instead of being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mPlayerView != null) {
            mPlayerView.setFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, true);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fullscreen hides the action bar, and the coordinator layout stops fitting system windows so
     * the video can use the area behind them; leaving fullscreen reverses both.
     */
    @Override
    public void onFullscreen(FullscreenEvent event) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (event.getFullscreen()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
        mCoordinatorLayout.setFitsSystemWindows(!event.getFullscreen());
    }

    /**
     * For a live stream, a repeating ad-context timer starts only if none is running. Because a
     * pause clears the handler, the next play event starts a fresh ten-minute period.
     */
    @Override
    public void onPlay(PlayEvent playEvent) {
        if (this.isLivestream) {
            if (mAdContextHandler == null) {
                startAdContextTimer();
            }
        }

        if (comscoreStreamingAnalytics != null) {
            // Content metadata reuses the labels from createCMObject. Live content gets length 0
            // and a different media type code than on-demand.
            ContentMetadata.Builder contentMetadataBuilder = new ContentMetadata.Builder()
                    .customLabels(comscoreLabels);

            int mediaType = !isLivestream ? 111 : 113;

            if (isLivestream) {
                contentMetadataBuilder.length(0);
            }

            comscoreStreamingAnalytics.setMetadata(contentMetadataBuilder.mediaType(mediaType).build());

            comscoreStreamingAnalytics.notifyPlay();
        }

        // Quantcast is skipped for the same devices and installs that onCreate hands off, and the
        // station call letters are sent as its label.
        if (!isAmazonDevice && !fromAmazonStore) {
            String[] labels = {"Stations." + getString(R.string.call_letters)};
            QuantcastClient.activityStart(context, getString(R.string.quantcast_api_key), null, labels);
        }

        // Only when the fromViewPlaylist extra is non-empty, a long press on any direct child of
        // the player starts the share intent. The listener returns false, so the long press is not
        // marked as handled.
        if (!extras.getString("fromViewPlaylist", "").equals("")) {
            for (int i = 0; i < mPlayerView.getChildCount(); i++) {
                View view = mPlayerView.getChildAt(i);
                view.setLongClickable(true);
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        createShareIntent();
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Builds Google Analytics progress reporting from each time event: a heartbeat every 15
     * counted seconds, plus one-time milestone events.
     */
    @Override
    public void onTime(TimeEvent timeEvent) {
        double position = timeEvent.getPosition();
        // A zero counter is seeded from the current whole-second position. After that it rises by
        // one on each event whose whole position differs from it, so a jump in position takes
        // several events to reach.
        if (secondsCounter == 0) {
            secondsCounter = (int) position;
        }
        if (secondsCounter != (int) position) {
            secondsCounter++;
            Log.d("Video Playback", String.format("Position: %d", secondsCounter));
        }

        // Example: the first event at 3.4 seeds secondsCounter to 3, and because
        // playbackStartingPosition is still 0, both it and lastPlaybackPosition become 3. When the
        // counter reaches 18, 33 and so on, (counter - 3) % 15 == 0 sends a 15-second event.
        if (playbackStartingPosition == 0) {
            playbackStartingPosition = lastPlaybackPosition = secondsCounter;
        }

        if (secondsCounter != lastPlaybackPosition) {
            lastPlaybackPosition = secondsCounter;
            if ((secondsCounter - playbackStartingPosition) % 15 == 0) {
                MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("video_progress")
                        .setAction("video_duration")
                        .setLabel(title + "_" + uploadID)
                        .setValue(15)
                        .build());
                Log.d("Video Playback", "Position: 15 seconds since last tracking event");
            }
        }

        // A duration of -1 or less is treated as live and sends only the livestream start event. A
        // zero duration or zero position falls to the inner else branch.
        if (timeEvent.getDuration() > -1) {
            if (timeEvent.getPosition() > 0 && timeEvent.getDuration() > 0) {
                // Example: position 45 of duration 180 gives 0.25, which sends the 25% event. Only
                // one milestone can fire per event, and nothing fires between 0.05 and 0.25. A
                // range that passes with no time event inside it, as when a seek jumps from 0.2 to
                // 0.6, leaves its milestone unsent.
                double playbackPercentage = (float) timeEvent.getPosition() / (float) timeEvent.getDuration();

                /**
                 * START
                 */
                if (playbackPercentage < 0.05 && !trackedStart) {
                    trackedStart = true;
                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("video_progress")
                            .setAction("video_start")
                            .setLabel(title + "_" + uploadID)
                            .setValue(0)
                            .build());
                }

                /**
                 * QUARTER
                 */
                else if (playbackPercentage >= 0.25 && playbackPercentage < 0.50 && !trackedQuarter) {
                    trackedQuarter = true;
                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("video_progress")
                            .setAction("video_progress_25")
                            .setLabel(title + "_" + uploadID)
                            .setValue(25)
                            .build());
                }

                /**
                 * HALF
                 */
                else if (playbackPercentage >= 0.50 && playbackPercentage < 0.75 && !trackedHalf) {
                    trackedHalf = true;
                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("video_progress")
                            .setAction("video_progress_50")
                            .setLabel(title + "_" + uploadID)
                            .setValue(50)
                            .build());
                }

                /**
                 * THIRD QUARTER
                 */
                else if (playbackPercentage >= 0.75 && playbackPercentage < 0.99 && !trackedThird) {
                    trackedThird = true;
                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("video_progress")
                            .setAction("video_progress_75")
                            .setLabel(title + "_" + uploadID)
                            .setValue(75)
                            .build());
                }

                /**
                 * COMPLETE
                 */
                else if (playbackPercentage >= 0.99 && !trackedComplete) {
                    trackedComplete = true;
                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("video_progress")
                            .setAction("video_complete")
                            .setLabel(title + "_" + uploadID)
                            .setValue(100)
                            .build());
                }
            } else {
                // Zero position or zero duration: the start event is sent once, labelled as
                // livestream when isLivestream is set and as a normal start otherwise.
                if (!trackedStart) {
                    trackedStart = true;
                    if (isLivestream) {
                        MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("video_progress")
                                .setAction("video_livestream")
                                .setLabel(title + "_" + uploadID)
                                .setValue(0)
                                .build());
                    } else {
                        MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("video_progress")
                                .setAction("video_start")
                                .setLabel(title + "_" + uploadID)
                                .setValue(0)
                                .build());
                    }
                }
            }
        } else {
            // The start flag is shared with the on-demand branches, so at most one start or
            // livestream event is sent.
            if (!trackedStart) {
                trackedStart = true;
                MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("video_progress")
                        .setAction("video_livestream")
                        .setLabel(title + "_" + uploadID)
                        .setValue(0)
                        .build());
            }
        }
    }

    /**
     * Reports the start of a seek to comScore.
     */
    @Override
    public void onSeek(SeekEvent seekEvent) {
        if (comscoreStreamingAnalytics != null) {
            comscoreStreamingAnalytics.notifySeekStart();
        }
    }

    @Override
    public void onPause(PauseEvent pauseEvent) {
        // This is the player's pause event; the activity itself stays resumed.
        if (comscoreStreamingAnalytics != null) {
            comscoreStreamingAnalytics.notifyPause();
        }

        // Pausing a live stream cancels the ad-context timers. onPlay starts a new repeating timer
        // afterwards because stopAdContextTimers leaves mAdContextHandler null.
        if (this.isLivestream) {
            stopAdContextTimers();
        }
    }

    @Override
    public void onComplete(CompleteEvent completeEvent) {
        // Content completion closes the activity, after any live ad-context timers are cancelled.
        if (this.isLivestream) {
            stopAdContextTimers();
        }

        finish();
    }

    /**
     * Reports the end of the ad to comScore through the same notifyEnd that onStop uses.
     */
    @Override
    public void onAdComplete(AdCompleteEvent adCompleteEvent) {
        if (comscoreStreamingAnalytics != null) {
            comscoreStreamingAnalytics.notifyEnd();
        }
    }

    @Override
    public void onAdPause(AdPauseEvent adPauseEvent) {
        if (comscoreStreamingAnalytics != null) {
            comscoreStreamingAnalytics.notifyPause();
        }
    }

    @Override
    public void onAdPlay(AdPlayEvent adPlayEvent) {
        // The ad length label is in milliseconds: a 30-second duration from onAdTime gives
        // "30000", and with no duration yet it is "0". Ad media type codes differ between
        // on-demand and live, like the content codes do.
        if (comscoreStreamingAnalytics != null) {
            HashMap<String, String> labels = new HashMap<>();

            if (adDurationForComscore > 0) {
                labels.put("ns_st_cl", String.valueOf(TimeUnit.SECONDS.toMillis(adDurationForComscore)));
            } else {
                labels.put("ns_st_cl", String.valueOf(adDurationForComscore));
            }

            AdvertisementMetadata.Builder advertisementMetadataBuilder = new AdvertisementMetadata.Builder()
                    .customLabels(labels);

            int mediaType = !isLivestream ? 211 : 221;

            comscoreStreamingAnalytics.setMetadata(advertisementMetadataBuilder.mediaType(mediaType).build());
            comscoreStreamingAnalytics.notifyPlay();
        }
    }

    @Override
    public void onAdTime(AdTimeEvent adTimeEvent) {
        // The cast drops the fraction, so 15.7 seconds is stored as 15. Each ad time event
        // overwrites the previous value.
        adDurationForComscore = (int) adTimeEvent.getDuration();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Logs the tag and message of the ad error for diagnostics.
        Log.e("HERE ViewVideoPlayer", "onAdError -- Tag: " + (!adErrorEvent.getTag().isEmpty() ? adErrorEvent.getTag() : "") + " ERROR: " + (!adErrorEvent.getMessage().isEmpty() ? adErrorEvent.getMessage() : ""));
    }

    /**
     * Shares a plain-text link made from the saved domainPrefix and the upload id: prefix P and id
     * 123 give P + "/video?vid=123". The intent is started directly, with the title as subject.
     */
    public void createShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        String shareURL = sharedPrefs.getString("domainPrefix", "") + "/video?vid=" + uploadID;

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    /**
     * Reuses the static StreamingAnalytics object and opens a new playback session on it. When
     * extras exist, it then builds the comScore content labels and sends a view event. The value
     * returned is that same static object.
     */
    private StreamingAnalytics createCMObject() {
        if (comscoreStreamingAnalytics == null) {
            comscoreStreamingAnalytics = new StreamingAnalytics();
        }

        comscoreStreamingAnalytics.createPlaybackSession();

        String duration;
        String streamType;
        String publishDate = "";
        Date todayDate = new Date();
        SimpleDateFormat sdfETHS = new SimpleDateFormat("EE, d LLLL yyyy HH:mm:ss Z", Locale.US);
        SimpleDateFormat sdfDDT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        if (extras != null) {
            if (extras.containsKey("publish_date")) {
                publishDate = extras.getString("publish_date");
            }

            // The duration extra is in seconds. For on-demand video it becomes milliseconds, so
            // "90" becomes "90000", and it must be a whole-number string because parseInt throws
            // on anything else. Live streams keep the value as given.
            duration = "0";
            if (extras.containsKey("duration")) {
                duration = extras.getString("duration");
            }

            if (!isLivestream) {
                duration = String.valueOf(Integer.parseInt(Objects.requireNonNull(duration)) * 1000);
                streamType = "vod";
                // publish_date must match the day-name, day, month, year, time and zone pattern.
                // If parsing fails, the current date is kept and used for the date label.
                try {
                    todayDate = sdfETHS.parse(publishDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                streamType = "live";
            }

            // The date is formatted as year-month-day for the ns_st_ddt label.
            String ddt = sdfDDT.format(todayDate);

            comscoreLabels = new HashMap<>();
            comscoreLabels.put("ns_st_ci", uploadID);
            comscoreLabels.put("ns_st_cl", duration);
            comscoreLabels.put("ns_st_pu", "Example Broadcasting Group");
            comscoreLabels.put("ns_st_pr", title);
            comscoreLabels.put("ns_st_ep", title);
            comscoreLabels.put("ns_st_sn", "*null");
            comscoreLabels.put("ns_st_en", "*null");
            comscoreLabels.put("ns_st_ge", "News");
            comscoreLabels.put("ns_st_ia", "0");
            comscoreLabels.put("ns_st_ddt", ddt);
            comscoreLabels.put("ns_st_tdt", "*null");
            comscoreLabels.put("ns_st_st", getString(R.string.call_letters));
            comscoreLabels.put("ns_st_ce", "0");
            comscoreLabels.put("c2", "YOUR_COMSCORE_C2_ID");
            comscoreLabels.put("c3", getString(R.string.call_letters));
            comscoreLabels.put("c4", streamType);
            comscoreLabels.put("c6", "*null");
            comscoreLabels.put("ns_st_sta", network);

            // The labels are sent once per call, so each activity creation reports one view event.
            Analytics.notifyViewEvent(comscoreLabels);
        }

        return comscoreStreamingAnalytics;
    }

    /**
     * Loads a live stream into the player view created in onCreate, or shows the error dialog when
     * the URL is empty. Unlike the on-demand path, it calls load instead of setup and takes the
     * pre-roll template from the vast_url_live preference.
     */
    void buildLivePlayer(String streamURL) {
        vidUrlHD = streamURL;

        if (!vidUrlHD.isEmpty()) {
            Log.e("Info 8", "URL Player uses: " + vidUrlHD);

            if (extras.containsKey("video_title")) {
                title = extras.getString("video_title");
            }

            List<MediaSource> sources = new ArrayList<>();
            sources.add(new MediaSource(vidUrlHD));

            Random randomGenerator = new Random();
            int cacheBuster = randomGenerator.nextInt(888888) + 111111;

            String preVastURL = sharedPrefs.getString("vast_url_live", "");

            // Same "[timestamp]" substitution as on-demand, with a cache-buster from 111111 to
            // 999998.
            if (!preVastURL.equals("")) {
                preVastURL = preVastURL.replace("[timestamp]", Integer.toString(cacheBuster));
            }

            PlaylistItem item = new PlaylistItem.Builder()
                    .sources(sources)
                    .build();

            // The ad schedule is attached only when the preference holds a URL; with none, the
            // stream starts without a pre-roll.
            if (!preVastURL.equals("")) {
                AdBreak preroll = new AdBreak("pre", AdSource.IMA, preVastURL);
                LinkedList<AdBreak> schedule = new LinkedList<>();
                schedule.add(preroll);
                item.setAdSchedule(schedule);
            }

            // These registrations match the on-demand setup in onCreate, which the live path
            // skipped.
            mPlayerView.addOnFullscreenListener(this);
            mPlayerView.addOnTimeListener(this);
            mPlayerView.addOnPlayListener(this);
            mPlayerView.addOnSeekListener(this);
            mPlayerView.addOnPauseListener(this);
            mPlayerView.addOnCompleteListener(this);
            mPlayerView.setKeepScreenOn(true);

            mPlayerView.addOnAdPlayListener(this);
            mPlayerView.addOnAdTimeListener(this);
            mPlayerView.addOnAdCompleteListener(this);
            mPlayerView.addOnAdPauseListener(this);
            mPlayerView.addOnAdErrorListener(this);
            mPlayerView.addOnViewableListener(this);

            mPlayerView.load(item);
            mPlayerView.play();
        } else {
            showErrorDialog();
        }
    }

    /**
     * Schedules one ad-context send on the main thread, five seconds after the given duration in
     * seconds. Example: 30.5 becomes 35.5, the int cast truncates it to 35, and the send runs
     * after 35000 ms. Each call replaces the handler and runnable fields.
     */
    public void manualAdContextCall(float duration) {
        duration += 5f;

        manualAdContextHandler = new Handler(Looper.getMainLooper());

        manualAdContextRunnable = new Runnable() {
            public void run() {
                if (manualAdContextHandler != null) {
                    syncbakAPIHelper.startSendAdContext();
                }
            }
        };

        manualAdContextHandler.postDelayed(manualAdContextRunnable, ((int) duration * 1000));
    }

    /**
     * Schedules the first send ten minutes out. Each run sends the ad context and then reschedules
     * itself while mAdContextHandler is non-null, so the cycle continues until stopAdContextTimers
     * clears it.
     */
    public void startAdContextTimer() {
        mAdContextHandler = new Handler(Looper.getMainLooper());
        mAdContextRunnable = () -> {
            syncbakAPIHelper.startSendAdContext();

            if (mAdContextHandler != null) {
                mAdContextHandler.postDelayed(mAdContextRunnable, 10 * 60 * 1000);
            }
        };

        // 10 Minutes * 60 Seconds * 1000 Milliseconds
        mAdContextHandler.postDelayed(mAdContextRunnable, 10 * 60 * 1000);
    }

    /**
     * Removes the pending runnables, then nulls both handlers. onPlay checks that null before
     * starting a new repeating timer, the repeating runnable checks it before rescheduling, and
     * the one-shot runnable checks it before sending.
     */
    public void stopAdContextTimers() {
        if (mAdContextHandler != null) {
            mAdContextHandler.removeCallbacks(mAdContextRunnable);
        }

        if (manualAdContextHandler != null) {
            manualAdContextHandler.removeCallbacks(manualAdContextRunnable);
        }

        mAdContextHandler = null;
        manualAdContextHandler = null;
    }

    /**
     * When the player stops being viewable, comScore is told playback paused. Becoming viewable
     * again only sets the flag and sends no play notification.
     */
    @Override
    public void onViewable(ViewableEvent event) {
        if (event.getViewability()) {
            appInForeground = true;
        } else {
            appInForeground = false;

            if (comscoreStreamingAnalytics != null) {
                comscoreStreamingAnalytics.notifyPause();
            }
        }
    }

    /**
     * Posted to the main looper so callers on any thread can use it. The dialog appears only while
     * the activity is neither finishing nor destroyed. Retry starts a new instance of this
     * activity with the same extras and closes this one, and Go Back just closes it.
     */
    private void showErrorDialog() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if ((mActivity != null) && (!mActivity.isFinishing() && !mActivity.isDestroyed())) {
                new AlertDialog.Builder(mActivity)
                        .setMessage("There was a problem showing the live video. Please check your network connection and try again. If problem continues please contact the station's help desk." +
                                "\n\nError message: buildLivePlayer - Error Code: 140 - Response Code: There was an issue finding the live stream URL.")
                        .setPositiveButton("Retry", (dialog, which) -> {
                            Bundle extras = mActivity.getIntent().getExtras();
                            Intent intent = new Intent(mActivity, ViewVideoPlayer.class);
                            intent.putExtras(Objects.requireNonNull(extras));
                            mActivity.startActivity(intent);
                            mActivity.finish();
                        })
                        .setNegativeButton("Go Back", ((dialog, which) -> {
                            mActivity.finish();
                        }))
                        .setTitle("Issue with Live Video")
                        .show();
            }
        });
    }
}
