// Stand-in for JW Player's CaptionType: the real SDK is not served by the registry.
package com.longtailvideo.jwplayer.media.captions;

public enum CaptionType {
    CAPTIONS,
    CHAPTERS
}
