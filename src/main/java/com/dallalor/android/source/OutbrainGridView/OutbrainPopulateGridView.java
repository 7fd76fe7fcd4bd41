/*
 * Builds a two-column GridLayout in code, with one TextView per recommendation in the order
 * response.getAll() returns them, and returns the grid for the caller to place. Each cell shows
 * the recommendation's content above its source name, with the default thumbnail drawn above the
 * text.
 */
package com.dallalor.android.source.OutbrainGridView;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.dallalor.android.source.ActionHandler;
import com.dallalor.android.source.R;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;

//The Outbrain recommendations as a grid of two columns; a tap opens the recommendation's page
public class OutbrainPopulateGridView {

    public View populateGridView(final Activity activity, OBRecommendationsResponse response) {
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(2);
        // Each cell is half the screen width in pixels, so 1080 gives 540 and two cells fill a row
        // edge to edge; the padding sits inside that width.
        int cellWidth = activity.getResources().getDisplayMetrics().widthPixels / 2;
        for (final OBRecommendation recommendation : response.getAll()) {
            TextView cell = new TextView(activity);
            cell.setText(recommendation.getContent() + "\n" + recommendation.getSourceName());
            cell.setTextColor(Color.BLACK);
            cell.setPadding(8, 8, 8, 8);
            cell.setWidth(cellWidth);
            cell.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.default_thumb, 0, 0);
            cell.setOnClickListener(view -> activity.startActivity(new ActionHandler(activity).getSingleIntent("action_get_url",
                    recommendation.getContent(), recommendation.getUrl(), "false", "Outbrain", "", "Outbrain", true)));
            grid.addView(cell);
        }
        return grid;
    }
}
