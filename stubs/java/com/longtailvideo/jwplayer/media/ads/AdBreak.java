// Stand-in for JW Player's AdBreak: the real SDK is not served by the registry.
// One scheduled ad: when, which ad client, and the ad tag URL.
package com.longtailvideo.jwplayer.media.ads;

public class AdBreak {

    private final String offset;
    private final AdSource source;
    private final String tag;

    public AdBreak(String offset, AdSource source, String tag) {
        this.offset = offset;
        this.source = source;
        this.tag = tag;
    }

    public String getOffset() {
        return offset;
    }

    public AdSource getSource() {
        return source;
    }

    public String getTag() {
        return tag;
    }
}
