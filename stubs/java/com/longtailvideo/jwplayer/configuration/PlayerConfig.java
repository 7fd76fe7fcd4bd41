// Stand-in for JW Player's PlayerConfig: the real SDK is not served by the registry.
// Playlist, captions styling and autostart flag.
package com.longtailvideo.jwplayer.configuration;

import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the playlist, captions config and autostart flag set on its builder; the playlist is
 * copied at build, and an unset one becomes empty.
 */
public class PlayerConfig {

    private final List<PlaylistItem> playlist;
    private final CaptionsConfig captionsConfig;
    private final boolean autostart;

    private PlayerConfig(Builder builder) {
        this.playlist = builder.playlist == null ? new ArrayList<>() : new ArrayList<>(builder.playlist);
        this.captionsConfig = builder.captionsConfig;
        this.autostart = builder.autostart;
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public CaptionsConfig getCaptionsConfig() {
        return captionsConfig;
    }

    public boolean getAutostart() {
        return autostart;
    }

    public static class Builder {

        private List<PlaylistItem> playlist;
        private CaptionsConfig captionsConfig;
        private boolean autostart;

        public Builder playlist(List<PlaylistItem> playlist) {
            this.playlist = playlist;
            return this;
        }

        public Builder captionsConfig(CaptionsConfig captionsConfig) {
            this.captionsConfig = captionsConfig;
            return this;
        }

        public Builder autostart(boolean autostart) {
            this.autostart = autostart;
            return this;
        }

        public PlayerConfig build() {
            return new PlayerConfig(this);
        }
    }
}
