// Stand-in for comScore's streaming ContentMetadata: the real SDK can't be used because
// its core is an Android-only native library (UnsatisfiedLinkError off-device).
// Holds content labels, length and media type.
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only the custom labels, length and media type given to its builder; the builder copies the
 * labels map, and a null map becomes empty.
 */
public class ContentMetadata {

    private final Map<String, String> customLabels;
    private final long length;
    private final int mediaType;

    private ContentMetadata(Builder builder) {
        this.customLabels = builder.customLabels;
        this.length = builder.length;
        this.mediaType = builder.mediaType;
    }

    public Map<String, String> getCustomLabels() {
        return customLabels;
    }

    public long getLength() {
        return length;
    }

    public int getMediaType() {
        return mediaType;
    }

    public static class Builder {

        private Map<String, String> customLabels = new HashMap<>();
        private long length;
        private int mediaType;

        public Builder customLabels(Map<String, String> customLabels) {
            this.customLabels = customLabels == null ? new HashMap<>() : new HashMap<>(customLabels);
            return this;
        }

        public Builder length(long length) {
            this.length = length;
            return this;
        }

        public Builder mediaType(int mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public ContentMetadata build() {
            return new ContentMetadata(this);
        }
    }
}
