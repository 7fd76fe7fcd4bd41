// Stand-in for JW Player's CaptionsConfig: the real SDK is not served by the registry.
// Caption styling; only the font size.
package com.longtailvideo.jwplayer.configuration;

public class CaptionsConfig {

    private final int fontSize;

    private CaptionsConfig(Builder builder) {
        this.fontSize = builder.fontSize;
    }

    public int getFontSize() {
        return fontSize;
    }

    public static class Builder {

        private int fontSize;

        public Builder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public CaptionsConfig build() {
            return new CaptionsConfig(this);
        }
    }
}
