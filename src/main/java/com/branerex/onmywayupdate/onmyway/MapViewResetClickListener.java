/*
 * Dialog button handler that calls sendCancel, then callDriver, then goToSetup on the
 * MapViewActivity it holds, in that order.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class MapViewResetClickListener implements DialogInterface.OnClickListener {
    final MapViewActivity activity;

    MapViewResetClickListener(MapViewActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.sendCancel();
        activity.callDriver();
        activity.goToSetup();
    }
}
