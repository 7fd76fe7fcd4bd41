// Stand-in for JW Player's ViewableEvent: the real SDK is not served by the registry.
package com.longtailvideo.jwplayer.events;

public class ViewableEvent {

    private final boolean viewable;

    public ViewableEvent(boolean viewable) {
        this.viewable = viewable;
    }

    public boolean getViewability() {
        return viewable;
    }
}
