/*
 * Dialog button handler that, on click, calls onEndedState on the MapViewActivity it was built
 * with.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class MapViewTertiaryClickListener implements DialogInterface.OnClickListener {
    final MapViewActivity activity;

    MapViewTertiaryClickListener(MapViewActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.onEndedState();
    }
}
