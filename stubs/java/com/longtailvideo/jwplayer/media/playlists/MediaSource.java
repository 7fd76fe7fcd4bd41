// Stand-in for JW Player's MediaSource: the real SDK is not served by the registry.
// A media file URL.
package com.longtailvideo.jwplayer.media.playlists;

public class MediaSource {

    private final String file;

    public MediaSource(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public static class Builder {

        private String file;

        public Builder file(String file) {
            this.file = file;
            return this;
        }

        public MediaSource build() {
            return new MediaSource(file);
        }
    }
}
