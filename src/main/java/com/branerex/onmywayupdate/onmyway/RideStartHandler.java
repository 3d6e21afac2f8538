package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Handler for the ride-start request. Both overrides only log, so the map screen is not changed by
 * either outcome.
 */
class RideStartHandler extends JsonHttpResponseHandler {
    final MapViewActivity activity;

    RideStartHandler(MapViewActivity activity) {
        super();
        this.activity = activity;
    }

    //handle error if cant connect to the server to make a request to start the ride
    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
        //request failed do this
        System.out.println("start fail");
        Log.e("start error", status + " " + throwable.getMessage());
    }

    /**
     * The activity reference is held but not used in this override.
     */
    @Override
    public void onSuccess(JSONObject data) {
        System.out.println("ride start success");
        Log.d("ride start response", data.toString());
    }

}
