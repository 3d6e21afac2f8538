/*
 * Retry button for the no-destination search dialog: calls sendSearchRequest again, and failCount
 * was reset before the dialog appeared, so five retries remain.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class RideAvailableNoDestRetryListener implements DialogInterface.OnClickListener {
    final RideAvailableNoDestHandler handler;

    RideAvailableNoDestRetryListener(RideAvailableNoDestHandler handler) {
        this.handler = handler;
    }

    public void onClick(DialogInterface dialog, int id) {
        handler.activity.sendSearchRequest();
    }
}
