/*
 * Dialog button handler that calls openProfile on the SetupActivity it holds, the same action
 * SetupConfirmClickListener performs.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class SetupRetryClickListener implements DialogInterface.OnClickListener {
    final SetupActivity activity;

    SetupRetryClickListener(SetupActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.openProfile();
    }
}
