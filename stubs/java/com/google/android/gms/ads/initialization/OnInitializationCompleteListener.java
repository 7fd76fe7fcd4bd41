// Stand-in for Google Mobile Ads' OnInitializationCompleteListener: the real interface is in play-services-ads-api,
// which the Maven registry does not serve.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
