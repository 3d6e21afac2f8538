package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Handler for declining a found ride. Both overrides only log, and the activity reference is never
 * used.
 */
class RideNayHandler extends JsonHttpResponseHandler {
    final RideFoundActivity activity;

    RideNayHandler(RideFoundActivity activity) {
        super();
        this.activity = activity;
    }

    //handle error if cant connect to the server to make a request to nay the ride
    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
        //request failed do this
        System.out.println("nay fail");
        Log.e("nay error", status + " " + throwable.getMessage());
    }

    @Override
    public void onSuccess(JSONObject data) {
        System.out.println("ride nay success");
        Log.d("ride nay response", data.toString());

    }

}
