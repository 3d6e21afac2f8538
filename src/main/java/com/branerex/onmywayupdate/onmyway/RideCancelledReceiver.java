/*
 * Broadcast receiver for RideFoundActivity that acts only on the "ride-cancelled" action: it shows
 * a toast in the session's locale, starts SetupActivity with the extra "message" set to
 * "searchingNew", and then stops the session's updates. Any other action is logged and otherwise
 * ignored.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

class RideCancelledReceiver extends BroadcastReceiver {
    final RideFoundActivity activity;

    RideCancelledReceiver(RideFoundActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent gcm_intent) {
        String type = gcm_intent.getAction();
        Log.i("Ride Found receiver", "notification type: " + type);

        // handle cancellation
        System.out.println("ride found view: processing broadcast message: " + type);

        if (type.equals("ride-cancelled")) {
            //toast that the ride was cancelled
            String msg = "Your ride was cancelled";
            // String.matches needs the whole locale to equal the pattern, so only exactly "pt" or
            // "es" pick those messages; the rest get English.
            if (activity.session.devLocale.matches("pt")) {
                msg = "A carona foi cancelada";
            } else if (activity.session.devLocale.matches("es")) {
                msg = "Tu viaje ha sido cancelado";
            }
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

            //go to setup and tell it you need a ride
            Intent backToSetup = new Intent(activity, SetupActivity.class);
            backToSetup.putExtra("message", "searchingNew");
            activity.startActivity(backToSetup);
            // Updates stop only after the setup screen has been started; this receiver does not
            // finish RideFoundActivity itself.
            activity.session.stopUpdating();
        }
    }
}
