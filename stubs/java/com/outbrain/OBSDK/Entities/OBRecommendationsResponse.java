// Stand-in for Outbrain's OBRecommendationsResponse: the real SDK is not served by the registry.
// A list of recommendations.
package com.outbrain.OBSDK.Entities;

import java.util.ArrayList;
import java.util.List;

public class OBRecommendationsResponse {

    private final List<OBRecommendation> recommendations;

    public OBRecommendationsResponse(List<OBRecommendation> recommendations) {
        this.recommendations = recommendations == null ? new ArrayList<>() : new ArrayList<>(recommendations);
    }

    public ArrayList<OBRecommendation> getAll() {
        return new ArrayList<>(recommendations);
    }
}
