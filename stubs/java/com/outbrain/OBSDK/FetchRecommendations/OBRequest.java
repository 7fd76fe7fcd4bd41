// Stand-in for Outbrain's OBRequest: the real SDK is not served by the registry.
// The page URL and widget id to fetch recommendations for.
package com.outbrain.OBSDK.FetchRecommendations;

public class OBRequest {

    private String url;
    private String widgetId;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }

    public String getUrl() {
        return url;
    }

    public String getWidgetId() {
        return widgetId;
    }
}
