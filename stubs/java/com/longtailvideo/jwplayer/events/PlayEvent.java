// Stand-in for JW Player's PlayEvent: the real SDK is not served by the registry.
package com.longtailvideo.jwplayer.events;

public class PlayEvent {
}
