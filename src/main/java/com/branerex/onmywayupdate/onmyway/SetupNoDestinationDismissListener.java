/*
 * Dialog button handler that stops a search started without a destination: it hides the loading
 * spinner and the no-destination alert, re-enables the find-rides button, then stops the state's
 * updates.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

class SetupNoDestinationDismissListener implements DialogInterface.OnClickListener {
        final SetupActivity activity;

        SetupNoDestinationDismissListener(SetupActivity activity) {
            this.activity = activity;
        }

        //stop the ride search
        public void onClick(DialogInterface dialog, int id) {
            // do ui rearrangement here
            ProgressBar loading = (ProgressBar) activity.findViewById(R.id.loading);
            // INVISIBLE rather than GONE keeps the views' layout space, so the screen does not
            // shift when they hide.
            loading.setVisibility(ProgressBar.INVISIBLE);

            activity.findRidesButton.setEnabled(true);
            TextView noDestText = (TextView) activity.findViewById(R.id
                    .passenger_no_destination_alert);
            noDestText.setVisibility(TextView.INVISIBLE);

            // Stopping updates here is what ends the search; the UI changes above only reset the
            // screen.
            activity.state.stopUpdating();
        }
}
