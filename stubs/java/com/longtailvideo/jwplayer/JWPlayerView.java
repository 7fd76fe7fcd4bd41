// Stand-in for JW Player's JWPlayerView: the real SDK is not served by the registry.
// A plain black box that keeps its config and playlist item, tracks play state and notifies listeners.
// Like the real view it has a child, a plain view standing for the video surface.
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays nothing, unlike the real player: play, pause and stop only change the state and call the
 * play or pause listeners at once, and setup and load only store their arguments. The time, seek,
 * complete, viewable and ad listeners are kept but never called.
 */
public class JWPlayerView extends FrameLayout {

    private final List<VideoPlayerEvents.OnFullscreenListener> fullscreenListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnTimeListener> timeListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnPlayListener> playListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnSeekListener> seekListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnPauseListener> pauseListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnCompleteListener> completeListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnViewableListener> viewableListeners = new ArrayList<>();
    private final List<AdvertisingEvents.OnAdPlayListener> adPlayListeners = new ArrayList<>();
    private final List<AdvertisingEvents.OnAdTimeListener> adTimeListeners = new ArrayList<>();
    private final List<AdvertisingEvents.OnAdCompleteListener> adCompleteListeners = new ArrayList<>();
    private final List<AdvertisingEvents.OnAdPauseListener> adPauseListeners = new ArrayList<>();
    private final List<AdvertisingEvents.OnAdErrorListener> adErrorListeners = new ArrayList<>();

    private PlayerConfig config;
    private PlaylistItem playlistItem;
    private PlayerState state = PlayerState.IDLE;
    private boolean fullscreen;

    public JWPlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        addView(new View(context));
    }

    public JWPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        addView(new View(context));
    }

    public void addOnFullscreenListener(VideoPlayerEvents.OnFullscreenListener listener) {
        addOnce(fullscreenListeners, listener);
    }

    public void addOnTimeListener(VideoPlayerEvents.OnTimeListener listener) {
        addOnce(timeListeners, listener);
    }

    public void addOnPlayListener(VideoPlayerEvents.OnPlayListener listener) {
        addOnce(playListeners, listener);
    }

    public void addOnSeekListener(VideoPlayerEvents.OnSeekListener listener) {
        addOnce(seekListeners, listener);
    }

    public void addOnPauseListener(VideoPlayerEvents.OnPauseListener listener) {
        addOnce(pauseListeners, listener);
    }

    public void addOnCompleteListener(VideoPlayerEvents.OnCompleteListener listener) {
        addOnce(completeListeners, listener);
    }

    public void addOnViewableListener(VideoPlayerEvents.OnViewableListener listener) {
        addOnce(viewableListeners, listener);
    }

    public void addOnAdPlayListener(AdvertisingEvents.OnAdPlayListener listener) {
        addOnce(adPlayListeners, listener);
    }

    public void addOnAdTimeListener(AdvertisingEvents.OnAdTimeListener listener) {
        addOnce(adTimeListeners, listener);
    }

    public void addOnAdCompleteListener(AdvertisingEvents.OnAdCompleteListener listener) {
        addOnce(adCompleteListeners, listener);
    }

    public void addOnAdPauseListener(AdvertisingEvents.OnAdPauseListener listener) {
        addOnce(adPauseListeners, listener);
    }

    public void addOnAdErrorListener(AdvertisingEvents.OnAdErrorListener listener) {
        addOnce(adErrorListeners, listener);
    }

    public void setup(PlayerConfig config) {
        this.config = config;
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public void load(PlaylistItem item) {
        this.playlistItem = item;
    }

    public PlaylistItem getPlaylistItem() {
        if (playlistItem != null) {
            return playlistItem;
        }
        if (config != null && !config.getPlaylist().isEmpty()) {
            return config.getPlaylist().get(0);
        }
        return null;
    }

    public void play() {
        if (state == PlayerState.PLAYING) {
            return;
        }
        state = PlayerState.PLAYING;
        PlayEvent event = new PlayEvent();
        for (VideoPlayerEvents.OnPlayListener listener : new ArrayList<>(playListeners)) {
            listener.onPlay(event);
        }
    }

    public void pause() {
        boolean wasPlaying = state == PlayerState.PLAYING;
        state = PlayerState.PAUSED;
        if (wasPlaying) {
            firePause();
        }
    }

    public void stop() {
        boolean wasPlaying = state == PlayerState.PLAYING;
        state = PlayerState.IDLE;
        if (wasPlaying) {
            firePause();
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean getFullscreen() {
        return fullscreen;
    }

    /**
     * allowRotation is ignored in this stub, and going fullscreen changes no layout; only the flag
     * and the fullscreen listeners see the change.
     */
    public void setFullscreen(boolean fullscreen, boolean allowRotation) {
        if (this.fullscreen == fullscreen) {
            return;
        }
        this.fullscreen = fullscreen;
        FullscreenEvent event = new FullscreenEvent(fullscreen);
        for (VideoPlayerEvents.OnFullscreenListener listener : new ArrayList<>(fullscreenListeners)) {
            listener.onFullscreen(event);
        }
    }

    /**
     * onStart, onResume and onStop do nothing in this stub; of the lifecycle calls, only onPause
     * and onDestroy act.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
        if (state == PlayerState.PLAYING) {
            pause();
        }
    }

    public void onStop() {
    }

    /**
     * Destroying only resets the state to IDLE and drops every listener; nothing is released, and
     * the view can still be used afterwards.
     */
    public void onDestroy() {
        state = PlayerState.IDLE;
        fullscreenListeners.clear();
        timeListeners.clear();
        playListeners.clear();
        seekListeners.clear();
        pauseListeners.clear();
        completeListeners.clear();
        viewableListeners.clear();
        adPlayListeners.clear();
        adTimeListeners.clear();
        adCompleteListeners.clear();
        adPauseListeners.clear();
        adErrorListeners.clear();
    }

    private void firePause() {
        PauseEvent event = new PauseEvent();
        for (VideoPlayerEvents.OnPauseListener listener : new ArrayList<>(pauseListeners)) {
            listener.onPause(event);
        }
    }

    private static <T> void addOnce(List<T> list, T listener) {
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }
}
