/*
 * Response handler for a cancel request sent from SetupActivity; failure and reply are only
 * logged, with no retry and no state change.
 */
package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

class SetupCancelHandler extends JsonHttpResponseHandler {
    final SetupActivity activity;

    SetupCancelHandler(SetupActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
        //request failed do this
        System.out.println("cancel fail");
        Log.e("cancel error", status + " " + throwable.getMessage());
    }

    @Override
    public void onSuccess(JSONObject data) {
        System.out.println("ride cancel success");
        // The reply is logged whole at debug level; its content is never checked.
        Log.d("ride cancel response", data.toString());
    }

}
