// Stand-in for Outbrain's Outbrain entry point: the real SDK is not served by the registry.
// There is no Outbrain server here, so tests register the recommendations each widget answers with.
package com.outbrain.OBSDK;

import android.os.Handler;
import android.os.Looper;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Outbrain {

    private static final Map<String, List<OBRecommendation>> registered = new HashMap<>();
    private static boolean testMode;

    private Outbrain() {
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static void fetchRecommendations(OBRequest request, RecommendationsListener listener) {
        String widgetId = request.getWidgetId();
        List<OBRecommendation> recommendations;
        synchronized (registered) {
            List<OBRecommendation> found = registered.get(widgetId);
            recommendations = found == null ? null : new ArrayList<>(found);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (recommendations != null) {
                listener.onOutbrainRecommendationsSuccess(new OBRecommendationsResponse(recommendations));
            } else {
                listener.onOutbrainRecommendationsFailure(
                        new Exception("No recommendations for widget " + widgetId));
            }
        });
    }

    public static void registerRecommendations(String widgetId, List<OBRecommendation> recommendations) {
        synchronized (registered) {
            registered.put(widgetId, new ArrayList<>(recommendations));
        }
    }

    public static void clearRecommendations() {
        synchronized (registered) {
            registered.clear();
        }
    }
}
