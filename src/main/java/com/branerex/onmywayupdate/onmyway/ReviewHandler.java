/*
 * Response handler for a review submission: a failure is only logged and leaves ReviewActivity
 * open, while any JSON reply closes it.
 */
package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

class ReviewHandler extends JsonHttpResponseHandler {
    final ReviewActivity activity;

    ReviewHandler(ReviewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
        //request failed do this
        System.out.println("review fail");
        Log.e("onmyway review", status + " " + throwable.getMessage());
    }

    @Override
    public void onSuccess(JSONObject data) {
        System.out.println("review success");
        Log.d("onmyway review", data.toString());

        // The activity is finished whatever the reply holds; no field of it is checked first.
        activity.finish();
    }

}
