/*
 * Response handler for a ride request sent from SetupActivity. Each failure resends via
 * sendSearchRequest while the failCount in activity.state is below 5; once it reaches 5 the count
 * is reset, the loading hidden, the ride cancelled and a non-cancelable dialog offers a new search
 * through RideNeededRetryListener. A reply sets status to 1, starts updates and zeroes failCount,
 * which other search handlers and geocoding share.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.AlertDialog;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

class RideNeededHandler extends JsonHttpResponseHandler {
    final SetupActivity activity;

    RideNeededHandler(SetupActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
        //request failed do this

        System.out.println("needed fail");
        Log.e("needed error", status + " " + throwable.getMessage());

        //retry up to 5 times
        if (activity.state.failCount < 5) {
            // Counting before resending means failures at counts 0 to 4 retry, five in all, and
            // the sixth failure, seeing 5, shows the dialog.
            activity.state.failCount++;
            activity.sendSearchRequest();
        } else {
            //failed 5+ times: hide the loading, give person a way out to retry

            String info = "Network not connected";
            String advice = "Please check your internet connection so we can better service you";
            String retry = "Retry Search";
            // matches is a whole-string regex match, so only a locale of exactly "pt" or "es"
            // swaps the English text.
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

            // Winding down before the dialog means retry starts a new search from a cancelled ride
            // with a zeroed count.
            activity.hideLoading();
            activity.cancelRide();

            System.out.println("max retries exceeded for ride needed");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(info);
            // cancelable false keeps back presses and outside taps from closing it; only the retry
            // button does.
            builder.setMessage(advice)
                    .setCancelable(false)
                    .setPositiveButton(retry, new RideNeededRetryListener(this));

            builder.create().show();
        }
    }

    @Override
    public void onSuccess(JSONObject data) {
        System.out.println("ride needed success");
        Log.d("ride needed response", data.toString());

        activity.state.status = 1;
        // 10000 is the same argument the other search handlers pass to startUpdating.
        activity.state.startUpdating(10000);

        //reset fail count
        activity.state.failCount = 0;
    }

}
