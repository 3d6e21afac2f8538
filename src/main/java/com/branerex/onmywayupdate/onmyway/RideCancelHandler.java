package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Handler for the ride-cancel request. Both overrides only log, and the activity reference is not
 * used.
 */
class RideCancelHandler extends JsonHttpResponseHandler {
    final MapViewActivity activity;

    RideCancelHandler(MapViewActivity activity) {
        super();
        this.activity = activity;
    }

    //handle error if cant connect to the server to make a request to cancel the ride
    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
        //request failed do this
        System.out.println("cancel fail");
        Log.e("cancel error", status + " " + throwable.getMessage());
    }

    @Override
    public void onSuccess(JSONObject data) {
        System.out.println("ride cancel success");
        Log.d("ride cancel response", data.toString());
    }

}
