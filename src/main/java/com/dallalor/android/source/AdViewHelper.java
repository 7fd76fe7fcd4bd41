/*
 * Creates an Ad Manager ad view for one ad unit, adds it horizontally centred to the given layout
 * and starts loading it, returning the view so the caller can manage it further.
 */
package com.dallalor.android.source;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

//Puts an ad of the given ad unit into a layout and requests it
public class AdViewHelper {

    public AdManagerAdView setupAdView(RelativeLayout layout, String adUnit, Context context, Activity activity,
                                       boolean mediumRectangle, String contentUrl) {
        AdManagerAdView adView = new AdManagerAdView(context);
        // A null ad unit becomes an empty id instead of being passed to the view.
        adView.setAdUnitId(adUnit == null ? "" : adUnit);
        // mediumRectangle picks the 300x250 size; otherwise the standard banner size.
        adView.setAdSizes(mediumRectangle ? AdSize.MEDIUM_RECTANGLE : AdSize.BANNER);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(adView, params);

        // The ad is requested only after the view is in the layout, and the request carries the
        // content URL with it.
        adView.loadAd(new AdManagerAdRequest.Builder().setContentUrl(contentUrl).build());
        return adView;
    }
}
