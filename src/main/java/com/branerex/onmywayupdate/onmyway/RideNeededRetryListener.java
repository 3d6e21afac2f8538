/*
 * Retry button for the ride-request dialog: sends the search again, with failCount already reset
 * to zero.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class RideNeededRetryListener implements DialogInterface.OnClickListener {
    final RideNeededHandler handler;

    RideNeededRetryListener(RideNeededHandler handler) {
        this.handler = handler;
    }

    public void onClick(DialogInterface dialog, int id) {
        handler.activity.sendSearchRequest();
    }
}
