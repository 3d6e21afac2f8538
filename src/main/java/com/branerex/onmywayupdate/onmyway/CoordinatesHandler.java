package com.branerex.onmywayupdate.onmyway;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for geocoding the destination. A reply sends the search request unless a destination
 * that was asked for is not found, and failure re-runs geocoding up to five times.
 */
class CoordinatesHandler extends JsonHttpResponseHandler {
    final SetupActivity activity;

    CoordinatesHandler(SetupActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
        //request failed do this
        System.out.println("getting coordinates fail");
        Log.e("fail coordinates", status + " " + throwable.getMessage());

        //retry up to 5 times
        if (activity.state.failCount < 5) {
            // Starting from failCount 0, five failures re-run geocoding, and the sixth in a row
            // shows the dialog. The count is shared through state with the search handlers.
            activity.state.failCount++;
            System.out.println("find coordinates failed");
            activity.geocodeDestination();
        } else {
            //failed 5+ times, give person a way out to retry
            String info = "Network not connected";
            String advice = "Please check your internet connection so we can better service you";
            String retry = "Retry Search";
            if (activity.state.devLocale.matches("pt")) {
                info = "Sem conexão com a internet";
                advice = "Por favor cheque se a sua internet está ligada.";
                retry = "tentar de novo";
            } else if (activity.state.devLocale.matches("es")) {
            }

            //reset fail count
            activity.state.failCount = 0;

            // Unlike the search handlers, this does not hide loading or cancel the ride before the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(info);
            builder.setMessage(advice)
                    .setCancelable(false)
                    .setPositiveButton(retry, new CoordinatesRetryListener(this));

            builder.create().show();

            System.out.println("can't find coordinates after max retries");
        }

    }

    @Override
    public void onSuccess(JSONObject data) {
        System.out.println("success coordinates: " + data.toString());

        JSONObject geoData;
        JSONObject geometry;
        JSONArray results;
        //parse them
        try {

            results = (JSONArray) data.get("results");
            // Only the first result is used; an empty results array throws and is caught below.
            geoData = results.getJSONObject(0);

            geometry = geoData.getJSONObject("geometry");

            JSONObject coordinates = geometry.getJSONObject("location");

            // The casts require lat and lng to come back as doubles.
            activity.state.destLat = (Double) coordinates.get("lat");
            activity.state.destLng = (Double) coordinates.get("lng");

            System.out.println("coordinates lat: " + activity.state.destLat + " lng: " + activity
                    .state.destLng);

        } catch (JSONException e) {
            // Only a driver without a destination searches on; a destination that was not found
            // is asked for again.
            System.out.println("coordinates didn't work");
            if (!activity.state.driver || activity.state.driverHasDestination) {
                activity.hideLoading();
                activity.destinationAlertView.setVisibility(View.VISIBLE);
                return;
            }
        }

        //now geocoding is done, send the request to the server
        activity.sendSearchRequest();
        //reset fail count
        activity.state.failCount = 0;

    }

}
