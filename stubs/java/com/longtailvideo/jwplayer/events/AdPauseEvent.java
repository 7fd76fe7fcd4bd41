// Stand-in for JW Player's AdPauseEvent: the real SDK is not served by the registry.
package com.longtailvideo.jwplayer.events;

public class AdPauseEvent {
}
