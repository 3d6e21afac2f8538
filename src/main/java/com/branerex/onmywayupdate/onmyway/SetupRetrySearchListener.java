/*
 * Dialog button handler that resumes the ride search by calling sendSearchRequest again; failCount
 * is left as it is.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class SetupRetrySearchListener implements DialogInterface.OnClickListener {
    final SetupActivity activity;

    SetupRetrySearchListener(SetupActivity activity) {
        this.activity = activity;
    }

    //resume the ride search
    public void onClick(DialogInterface dialog, int id) {
        activity.sendSearchRequest();
    }
}
