package com.branerex.onmywayupdate.onmyway;

import android.app.AlertDialog;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Response handler for a ride search sent from SetupActivity when no destination is given.
 * Failures resend the search while the failCount in activity.state is below 5, then it resets the
 * count, hides the loading, cancels the ride and shows a non-cancelable retry dialog wired to
 * RideAvailableNoDestRetryListener. A reply sets status to 1, starts updates every cycle via
 * startUpdating and clears the counter shared with the other search handlers.
 */
class RideAvailableNoDestHandler extends JsonHttpResponseHandler {
    final SetupActivity activity;

    RideAvailableNoDestHandler(SetupActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
        //request failed do this

        System.out.println("available fail");
        Log.e("available fail", status + " " + throwable.getMessage());

        //retry up to 5 times
        if (activity.state.failCount < 5) {
            // Incremented before the resend: failures at counts 0 through 4 retry, giving five
            // retries, and the sixth failure finds 5 and takes the else branch.
            activity.state.failCount++;
            activity.sendSearchRequest();
        } else {
            //repeated failures: hide the loading, let them try again

            String info = "Network not connected";
            String advice = "Please check your internet connection so we can better service you";
            String retry = "Retry Search";
            // matches needs the whole locale string to equal the pattern, so only "pt" and "es"
            // change the text and anything else stays English.
            if (activity.state.devLocale.matches("pt")) {
                info = "Sem conexão com a internet";
                advice = "Por favor cheque se a sua internet está ligada.";
                retry = "tentar de novo";
            } else if (activity.state.devLocale.matches("es")) {
                info = "Sin conexión a internet";
                advice = "Por favor revisa si tu internet está conectado.";
                retry = "intentar de nuevo";
            }

            //reset fail count
            activity.state.failCount = 0;

            // Loading is hidden and the ride cancelled before the dialog, so tapping retry begins
            // a new search rather than resuming one.
            activity.hideLoading();
            activity.cancelRide();

            //failed 5+ times, give person a way out to retry
            System.out.println("max retries exceeded for ride available no dest");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(info);
            // With cancelable false, back and outside taps leave the dialog up until the retry
            // button is pressed.
            builder.setMessage(advice)
                    .setCancelable(false)
                    .setPositiveButton(retry, new RideAvailableNoDestRetryListener(this));

            builder.create().show();
        }
    }

    @Override
    public void onSuccess(JSONObject data) {
        System.out.println("ride available success");
        Log.d("ride available response", data.toString());

        activity.state.status = 1;
        // The argument 10000 matches the value used by the other search handlers in this package.
        activity.state.startUpdating(10000);

        //reset fail count
        activity.state.failCount = 0;
    }

}
