// Stand-in for comScore's StreamingAnalytics: the real SDK can't be used because
// its core is an Android-only native library (UnsatisfiedLinkError off-device).
// Tracks a playback session id and state, and logs state changes.
package com.comscore.streaming;

import android.util.Log;

import java.util.UUID;

public class StreamingAnalytics {

    private static final String TAG = "comScore";

    private String playbackSessionId;
    private String state;
    private Object metadata;

    public StreamingAnalytics() {
    }

    public void createPlaybackSession() {
        playbackSessionId = UUID.randomUUID().toString();
        state = "idle";
    }

    public void setMetadata(ContentMetadata metadata) {
        this.metadata = metadata;
    }

    public void setMetadata(AdvertisementMetadata metadata) {
        this.metadata = metadata;
    }

    public void notifyPlay() {
        changeState("playing");
    }

    public void notifyPause() {
        changeState("paused");
    }

    public void notifyEnd() {
        changeState("ended");
    }

    public void notifySeekStart() {
        changeState("seeking");
    }

    public String getPlaybackSessionId() {
        return playbackSessionId;
    }

    public String getState() {
        return state;
    }

    private void changeState(String newState) {
        state = newState;
        Log.i(TAG, "session " + playbackSessionId + " " + newState);
    }
}
