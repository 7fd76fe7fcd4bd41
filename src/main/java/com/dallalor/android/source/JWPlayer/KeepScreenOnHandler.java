/*
 * Ties the window's keep-screen-on flag to playback. The constructor registers this object for
 * play, pause and complete events on the player view; play then sets the flag, and pause or
 * completion clears it.
 */
package com.dallalor.android.source.JWPlayer;

import android.view.Window;
import android.view.WindowManager;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.events.CompleteEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;

//Keeps the screen on while the player plays
public class KeepScreenOnHandler implements VideoPlayerEvents.OnPlayListener, VideoPlayerEvents.OnPauseListener,
        VideoPlayerEvents.OnCompleteListener {

    private final Window window;

    public KeepScreenOnHandler(JWPlayerView playerView, Window window) {
        this.window = window;
        // Registration happens in the constructor, so creating the handler is the only setup
        // needed.
        playerView.addOnPlayListener(this);
        playerView.addOnPauseListener(this);
        playerView.addOnCompleteListener(this);
    }

    @Override
    public void onPlay(PlayEvent playEvent) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause(PauseEvent pauseEvent) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onComplete(CompleteEvent completeEvent) {
        // Completion clears the flag just as pause does, so the screen can time out again once
        // playback ends.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
