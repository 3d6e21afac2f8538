package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class CoordinatesRetryListener implements DialogInterface.OnClickListener {
    final CoordinatesHandler handler;

    CoordinatesRetryListener(CoordinatesHandler handler) {
        this.handler = handler;
    }

    public void onClick(DialogInterface dialog, int id) {
        // This retry sends the search request directly and does not geocode again.
        handler.activity.sendSearchRequest();
    }
}
