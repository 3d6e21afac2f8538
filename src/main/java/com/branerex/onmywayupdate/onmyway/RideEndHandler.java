package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Handler for the ride-end request. Both overrides only log and leave the activity untouched.
 */
class RideEndHandler extends JsonHttpResponseHandler {
    final MapViewActivity activity;

    RideEndHandler(MapViewActivity activity) {
        super();
        this.activity = activity;
    }

    //handle error if cant connect to the server to make a request to end the ride
    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
        //request failed do this
        System.out.println("end fail");
        Log.e("end error", status + " " + throwable.getMessage());
    }

    /**
     * The activity reference is held but not used in this override.
     */
    @Override
    public void onSuccess(JSONObject data) {
        System.out.println("ride end success");
        Log.d("ride end response", data.toString());
    }

}
