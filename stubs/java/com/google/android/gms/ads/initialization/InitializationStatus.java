// Stand-in for Google Mobile Ads' InitializationStatus: the real class is in play-services-ads-api, which the Maven registry does not serve.
// Empty marker.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
