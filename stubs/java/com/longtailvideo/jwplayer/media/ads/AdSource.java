// Stand-in for JW Player's AdSource: the real SDK is not served by the registry.
package com.longtailvideo.jwplayer.media.ads;

public enum AdSource {
    IMA,
    VAST
}
