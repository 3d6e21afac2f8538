/*
 * Dialog button handler that calls openProfile on the SetupActivity it holds, the same action
 * SetupRetryClickListener performs.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class SetupConfirmClickListener implements DialogInterface.OnClickListener {
    final SetupActivity activity;

    SetupConfirmClickListener(SetupActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.openProfile();
    }
}
