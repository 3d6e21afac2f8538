/*
 * Handles the reply to user creation. Success marks the user as new and stores the session id. Any
 * failure calls registerUser again; this handler keeps no retry count.
 */
package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class CreateUserHandler extends com.loopj.android.http.JsonHttpResponseHandler {
  final ChooseActivity chooseActivity;

  CreateUserHandler(ChooseActivity activity) {
    chooseActivity = activity;
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
    System.out.println("create fail");
    Log.e("omg android", statusCode + " " + error.getMessage());
    chooseActivity.registerUser();  // always register user on fail
  }

  @Override
  public void onSuccess(JSONObject response) {
    System.out.println("create success");
    Log.d("omg android", response.toString());
    // New users get false here, while CheckUserHandler sets true.
    chooseActivity.appState.returningUser = false;
    try {
      chooseActivity.appState.sessionId = (String) response.get("sessionid");
      // The userid is only printed and never stored in appState.
      System.out.println("userid: " + response.get("userid"));
    } catch (JSONException e) {

    }
    // current address handler will enable the buttons and dismiss the spinner
  }
}
