/*
 * Dialog button handler that, on click, calls onArrivedState on the MapViewActivity it was built
 * with.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class MapViewPrimaryClickListener implements DialogInterface.OnClickListener {
    final MapViewActivity activity;

    MapViewPrimaryClickListener(MapViewActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.onArrivedState();
    }
}
