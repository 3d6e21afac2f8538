/*
 * Dialog button handler that clears readyFlag, so SetupActionReceiver can show the next
 * network-error dialog.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class SetupDialogDismissListener implements DialogInterface.OnClickListener {
    final SetupActivity activity;

    SetupDialogDismissListener(SetupActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.readyFlag = false;
    }
}
