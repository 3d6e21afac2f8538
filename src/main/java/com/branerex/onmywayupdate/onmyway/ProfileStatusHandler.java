/*
 * Response handler for a status request made from ProfileActivity; both failure and reply are only
 * logged, and the activity is never changed.
 */
package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

class ProfileStatusHandler extends JsonHttpResponseHandler {
    final ProfileActivity activity;

    ProfileStatusHandler(ProfileActivity activity) {
        super();
        this.activity = activity;
    }

    //handle error if cant connect to the server to set the status
    @Override
    public void onFailure(int status, Throwable throwable, JSONObject error) {
        System.out.println("profile save fail");
        Log.e("getStatusError", status + " " + throwable.getMessage());
    }

    @Override
    public void onSuccess(JSONObject data) {
        // result stays null when the reply has no "result" key or it can't be read as a string,
        // and a null result skips the success log below.
        String result = null;
        if (data.has("result")) {
            try {
                result = data.getString("result");
            } catch (JSONException e) {
                System.out.println("result not parsed");
            }
        }

        System.out.println("should be success or failure: " + result);

        // Any result except the exact string "fail" counts as success: "ok" logs the whole reply,
        // while null or "fail" logs nothing more.
        if (result != null && !result.equals("fail")) {
            System.out.println("status success in set");
            Log.d("status", data.toString());
        }
    }
}
