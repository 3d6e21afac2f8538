/*
 * Broadcast receiver for SetupActivity that dispatches on the intent action: "ride-found", "reset"
 * or "dialogFailFromUpdate", ignoring anything else. Each branch is gated by a flag on the
 * activity, rideFoundShown, searchInProgress and readyFlag, so repeated broadcasts yield one
 * reaction. A valid ride-found moves on to the found ride and posts a notification in the device
 * locale; reset shows the not-found dialog; an update failure shows the network error dialog.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class SetupActionReceiver extends BroadcastReceiver {
    final SetupActivity activity;

    SetupActionReceiver(SetupActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent gcm_intent) {
        String type = gcm_intent.getAction();
        Log.i("Setup receiver", "notification type: " + type);

        if (type.equals("ride-found")) {
            System.out.println("ride-found received");

            // rideFoundShown is set only after the other user's data passes the check below, so an
            // early broadcast with empty data leaves it false and a later one can still go
            // through.
            if (!activity.rideFoundShown) {

                // Moving on needs a non-null, non-empty otherUserName and a non-empty otherUserId;
                // otherwise nothing happens and no flag changes.
                System.out.println("on Create ride found:" + activity.state.otherUserName);
                System.out.println("on Create ride found:" + activity.state.otherUserId);

                //user found, go to that activity
                //only do if the information in state is valid
                if (activity.state.otherUserName != null &&
                        !activity.state.otherUserName.isEmpty() &&
                        !activity.state.otherUserId.isEmpty()) {
                    System.out.println("otherside valid: " + activity.state.otherUserName + " " +
                            "id: " + activity.state.otherUserId);
                    activity.onRideFound();

                    activity.rideFoundShown = true;

                    // The notification intent is built from the application context and targets
                    // NotificationActivity.
                    Intent notIntent = new Intent(MyApp.getAppContext(), NotificationActivity
                            .class);
                    String subject = "Ride Found";
                    String message = "A ride has just been found for you";

                    // matches compares the whole locale string, so only exactly "pt" or "es"
                    // replace the English subject and message.
                    if (activity.state.devLocale.matches("pt")) {
                        subject = "Uhul!!";
                        message = "Achamos alguém para ser a sua carona!";
                    } else if (activity.state.devLocale.matches("es")) {
                        subject = "Encontrando un vijae";
                        message = "Listo encontramos tranporte para ti!";
                    }

                    activity.showNotification(subject, message, notIntent);
                }
            }

        } else if (type.equals("reset")) {
            // set the flag in here so only 1 dialog is generated
            if (!activity.searchInProgress) {
                activity.showRideNotFound();
                // Set after showing the dialog, so later reset broadcasts are ignored until
                // searchInProgress is cleared elsewhere.
                activity.searchInProgress = true;
            }
        } else if (type.equals("dialogFailFromUpdate")) {
            if (!activity.readyFlag) {
                System.out.println("received update failed");
                activity.showNetworkError();
                // Blocks further network-error dialogs until SetupDialogDismissListener sets
                // readyFlag back to false.
                activity.readyFlag = true;
            }
        }
    }
}
