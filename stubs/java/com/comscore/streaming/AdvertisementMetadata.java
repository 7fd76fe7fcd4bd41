// Stand-in for comScore's streaming AdvertisementMetadata: the real SDK can't be used because
// its core is an Android-only native library (UnsatisfiedLinkError off-device).
// Holds ad labels and media type.
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

public class AdvertisementMetadata {

    private final Map<String, String> customLabels;
    private final int mediaType;

    private AdvertisementMetadata(Builder builder) {
        this.customLabels = builder.customLabels;
        this.mediaType = builder.mediaType;
    }

    public Map<String, String> getCustomLabels() {
        return customLabels;
    }

    public int getMediaType() {
        return mediaType;
    }

    public static class Builder {

        private Map<String, String> customLabels = new HashMap<>();
        private int mediaType;

        public Builder customLabels(Map<String, String> customLabels) {
            this.customLabels = customLabels == null ? new HashMap<>() : new HashMap<>(customLabels);
            return this;
        }

        public Builder mediaType(int mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public AdvertisementMetadata build() {
            return new AdvertisementMetadata(this);
        }
    }
}
