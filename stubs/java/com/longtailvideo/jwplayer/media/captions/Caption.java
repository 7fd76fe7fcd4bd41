// Stand-in for JW Player's Caption: the real SDK is not served by the registry.
// A caption or chapter track.
package com.longtailvideo.jwplayer.media.captions;

public class Caption {

    private final String file;
    private final CaptionType kind;
    private final boolean isDefault;

    private Caption(Builder builder) {
        this.file = builder.file;
        this.kind = builder.kind;
        this.isDefault = builder.isDefault;
    }

    public String getFile() {
        return file;
    }

    public CaptionType getKind() {
        return kind;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public static class Builder {

        private String file;
        private CaptionType kind;
        private boolean isDefault;

        public Builder file(String file) {
            this.file = file;
            return this;
        }

        public Builder kind(CaptionType kind) {
            this.kind = kind;
            return this;
        }

        public Builder isdefault(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        public Caption build() {
            return new Caption(this);
        }
    }
}
