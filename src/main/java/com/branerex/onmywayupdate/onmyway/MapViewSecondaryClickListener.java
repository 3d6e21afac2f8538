/*
 * Dialog button handler that, on click, calls onStartedState on the MapViewActivity it was built
 * with.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class MapViewSecondaryClickListener implements DialogInterface.OnClickListener {
    final MapViewActivity activity;

    MapViewSecondaryClickListener(MapViewActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.onStartedState();
    }
}
