// Stand-in for JW Player's AdErrorEvent: the real SDK is not served by the registry.
package com.longtailvideo.jwplayer.events;

public class AdErrorEvent {

    private final String tag;
    private final String message;

    public AdErrorEvent(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }
}
