/*
 * Response handler for geocoding the start address. A reply is parsed as
 * results[0].geometry.location into startLat and startLng, and then geocodeDestination is called,
 * so the destination is looked up only after the start is known. A reply that can't be parsed
 * hides the loading and stops there; a network failure is only logged, with no retry and no
 * further step.
 */
package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StartAddressHandler extends JsonHttpResponseHandler {
    final SetupActivity activity;

    StartAddressHandler(SetupActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
        //request failed do this
        System.out.println("getting start address fail");
        Log.e("start address", status + " " + throwable.getMessage());

        //nothing else is done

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
            // Only the first result is used; an empty results array makes getJSONObject(0) throw
            // JSONException, which takes the catch branch.
            geoData = results.getJSONObject(0);

            geometry = geoData.getJSONObject("geometry");

            JSONObject coordinates = geometry.getJSONObject("location");

            // Both coordinates are set before the destination lookup starts, so the search that
            // follows has a start point.
            activity.state.startLat = (Double) coordinates.get("lat");
            activity.state.startLng = (Double) coordinates.get("lng");

            System.out.println("coordinates lat: " + activity.state.startLat + " lng: " + activity
                    .state.startLng);

        } catch (JSONException e) {
            // a start that was not found is not searched from
            System.out.println("start coordinates didn't work");
            activity.hideLoading();
            return;
        }

        // Reached only after a successful parse, because the catch branch returns early.
        activity.geocodeDestination();

    }

}
