package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class CoordinatesRetryListener implements DialogInterface.OnClickListener {
    final CoordinatesHandler handler;

    CoordinatesRetryListener(CoordinatesHandler handler) {
        this.handler = handler;
    }

    public void onClick(DialogInterface dialog, int id) {
        // Geocodes the destination again; its success sends the search request.
        handler.activity.geocodeDestination();
    }
}
