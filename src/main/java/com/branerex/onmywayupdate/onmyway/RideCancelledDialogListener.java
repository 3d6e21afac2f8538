/*
 * Button listener for the ride-cancelled dialog: a click reaches the map activity through the
 * receiver that built the dialog and calls goToSetup, whatever button id is passed.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class RideCancelledDialogListener implements DialogInterface.OnClickListener {
	final RideBroadcastReceiver receiver;
	RideCancelledDialogListener(RideBroadcastReceiver receiver) {
		this.receiver = receiver;
	}
    @Override
    public void onClick(DialogInterface dialog, int id) {
		 receiver.activity.goToSetup();
	 }
}
