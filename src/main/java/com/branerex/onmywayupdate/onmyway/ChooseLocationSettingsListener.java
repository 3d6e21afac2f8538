/*
 * Dialog button handler that sends the user to the system location-source settings screen, started
 * from the ChooseActivity it holds.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;
import android.content.Intent;

class ChooseLocationSettingsListener implements DialogInterface.OnClickListener {
    final ChooseActivity activity;

    ChooseLocationSettingsListener(ChooseActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        // Only the settings screen is opened; nothing here waits for or checks what the user
        // changes there.
        activity.startActivity(new Intent(android.provider.Settings
                .ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
