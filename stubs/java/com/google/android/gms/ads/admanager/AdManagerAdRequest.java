// Stand-in for Google Mobile Ads' AdManagerAdRequest: the real class is in play-services-ads-api, which the Maven registry does not serve.
// Holds the content URL.
package com.google.android.gms.ads.admanager;

public class AdManagerAdRequest {

    private final String contentUrl;

    private AdManagerAdRequest(Builder builder) {
        this.contentUrl = builder.contentUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public static class Builder {

        private String contentUrl;

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
