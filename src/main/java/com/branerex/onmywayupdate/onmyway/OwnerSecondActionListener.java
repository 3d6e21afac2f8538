/*
 * Dialog button handler that reaches the MapViewActivity through its ArrivedResponseHandler and
 * calls textDriver on it when clicked.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class OwnerSecondActionListener implements DialogInterface.OnClickListener {
    final ArrivedResponseHandler owner;

    OwnerSecondActionListener(ArrivedResponseHandler owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        owner.mapViewActivity.textDriver();
    }
}
