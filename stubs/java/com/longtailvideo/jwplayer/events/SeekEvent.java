// Stand-in for JW Player's SeekEvent: the real SDK is not served by the registry.
package com.longtailvideo.jwplayer.events;

public class SeekEvent {

    private final double position;
    private final double offset;

    public SeekEvent(double position, double offset) {
        this.position = position;
        this.offset = offset;
    }

    public double getPosition() {
        return position;
    }

    public double getOffset() {
        return offset;
    }
}
