// Stand-in for JW Player's PlaylistItem: the real SDK is not served by the registry.
// Sources, ad schedule, caption tracks and media id of one video.
package com.longtailvideo.jwplayer.media.playlists;

import com.longtailvideo.jwplayer.media.ads.AdBreak;
import com.longtailvideo.jwplayer.media.captions.Caption;

import java.util.ArrayList;
import java.util.List;

public class PlaylistItem {

    private final List<MediaSource> sources;
    private final List<Caption> tracks;
    private final String mediaId;
    private List<AdBreak> adSchedule;

    private PlaylistItem(Builder builder) {
        this.sources = copy(builder.sources);
        this.adSchedule = copy(builder.adSchedule);
        this.tracks = copy(builder.tracks);
        this.mediaId = builder.mediaId;
    }

    public List<MediaSource> getSources() {
        return sources;
    }

    public List<AdBreak> getAdSchedule() {
        return adSchedule;
    }

    public void setAdSchedule(List<AdBreak> adSchedule) {
        this.adSchedule = copy(adSchedule);
    }

    public List<Caption> getTracks() {
        return tracks;
    }

    public String getMediaId() {
        return mediaId;
    }

    private static <T> List<T> copy(List<T> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static class Builder {

        private List<MediaSource> sources;
        private List<AdBreak> adSchedule;
        private List<Caption> tracks;
        private String mediaId;

        public Builder sources(List<MediaSource> sources) {
            this.sources = sources;
            return this;
        }

        public Builder adSchedule(List<AdBreak> adSchedule) {
            this.adSchedule = adSchedule;
            return this;
        }

        public Builder tracks(List<Caption> tracks) {
            this.tracks = tracks;
            return this;
        }

        public Builder mediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public PlaylistItem build() {
            return new PlaylistItem(this);
        }
    }
}
