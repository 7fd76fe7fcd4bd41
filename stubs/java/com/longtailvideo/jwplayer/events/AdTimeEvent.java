// Stand-in for JW Player's AdTimeEvent: the real SDK is not served by the registry.
package com.longtailvideo.jwplayer.events;

public class AdTimeEvent {

    private final double position;
    private final double duration;

    public AdTimeEvent(double position, double duration) {
        this.position = position;
        this.duration = duration;
    }

    public double getPosition() {
        return position;
    }

    public double getDuration() {
        return duration;
    }
}
