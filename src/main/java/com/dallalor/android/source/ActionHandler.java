/*
 * Builds the Intent that opens a screen for a button's action. Headline actions go to
 * ViewArcHeadlines, video and livestream actions go to ViewVideoPlayer, and every other action
 * goes to WebViewActivity. getHomeAction feeds a home tile's fields into getSingleIntent, which
 * picks the target and its own extras by action, then adds the same tracking extras to every
 * intent. The caller starts the returned intent; nothing is started here.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.content.Intent;

import com.dallalor.android.source.Arc.ViewArcHeadlines;

//Turns a button's action into the intent of the screen that shows it
public class ActionHandler {

    private final Context mContext;

    public ActionHandler(Context context) {
        mContext = context;
    }

    public Intent getHomeAction(HomeButton btn, String adzone, String trackerString) {
        // Home tiles always use container "Home" and isAdFlag false.
        return getSingleIntent(btn.getAction(), btn.getTitle(), btn.getData(), btn.getExtra(), "Home", adzone, trackerString, false);
    }

    public Intent getSingleIntent(String action, String title, String data, String extra, String container, String adzone,
                                  String trackerString, boolean isAdFlag) {
        Intent intent;
        // Switching on a String throws NullPointerException when action is null, so callers must
        // pass a non-null action.
        switch (action) {
            case "action_arc_headlines":
            case "action_headlines":
            case "action_pwa_headlines":
                intent = new Intent(mContext, ViewArcHeadlines.class);
                intent.putExtra("path", data);
                intent.putExtra("search", extra);
                break;
            case "action_video":
                intent = new Intent(mContext, ViewVideoPlayer.class);
                intent.putExtra("video_url_hd", data);
                break;
            case "action_livestream":
                intent = new Intent(mContext, ViewVideoPlayer.class);
                intent.putExtra("is_livestream", "true");
                intent.putExtra("channelAffiliation", data);
                break;
            default:
                //action_get_url, the weather pages and any other action open the web page
                intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", data);
                // An absent or empty extra becomes "false"; any other value passes through as is,
                // e.g. extra "true" gives openExternal "true".
                intent.putExtra("openExternal", extra == null || extra.isEmpty() ? "false" : extra);
                break;
        }
        // These extras are added after the switch so every target screen gets them, whichever
        // branch built the intent.
        intent.putExtra("action", action);
        intent.putExtra("title", title);
        intent.putExtra("container", container);
        intent.putExtra("adzone", adzone);
        intent.putExtra("trackerString", trackerString);
        intent.putExtra("isAdFlag", isAdFlag);
        return intent;
    }
}
