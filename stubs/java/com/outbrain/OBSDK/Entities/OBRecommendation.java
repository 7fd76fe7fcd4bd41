// Stand-in for Outbrain's OBRecommendation: the real SDK is not served by the registry.
// One recommended article.
package com.outbrain.OBSDK.Entities;

public class OBRecommendation {

    private final String content;
    private final String url;
    private final String sourceName;

    public OBRecommendation(String content, String url, String sourceName) {
        this.content = content;
        this.url = url;
        this.sourceName = sourceName;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getSourceName() {
        return sourceName;
    }
}
