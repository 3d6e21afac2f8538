/*
 * Dialog button handler that reaches the MapViewActivity through its ArrivedResponseHandler and
 * calls callDriver on it.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class OwnerFirstActionListener implements DialogInterface.OnClickListener {
    final ArrivedResponseHandler owner;

    OwnerFirstActionListener(ArrivedResponseHandler owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        owner.mapViewActivity.callDriver();
    }
}
