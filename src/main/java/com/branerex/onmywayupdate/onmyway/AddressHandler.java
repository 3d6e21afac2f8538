/*
 * Turns the JSON reply to a current-position address lookup into the activity's shared state. It
 * stores the city, state and formatted address of the first result in appState, then enables the
 * driver and passenger buttons and hides the progress bar. A JSONException while parsing is routed
 * to onFailure, so either path ends with the buttons enabled and the spinner gone.
 */
package com.branerex.onmywayupdate.onmyway;

import android.util.Log;
import android.view.View;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AddressHandler extends com.loopj.android.http.JsonHttpResponseHandler {
  /**
   * Activity whose appState, buttons and progress bar both callbacks update.
   */
  final ChooseActivity chooseActivity;

  AddressHandler(ChooseActivity activity) {
    chooseActivity = activity;
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
    System.out.println("getting address fail");
    Log.e("current address", statusCode + " " + error.getMessage());
    // without an address the buttons still open, and the start is typed there
    chooseActivity.driverButton.setEnabled(true);
    chooseActivity.passengerButton.setEnabled(true);
    chooseActivity.progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onSuccess(JSONObject response) {
    System.out.println("success address: " + response.toString());
    try {
      JSONArray results = (JSONArray) response.get("results");
      // Only the first result is used; an empty results array throws.
      JSONObject bestResult = results.getJSONObject(0);
      JSONArray addrCompArray = bestResult.getJSONArray("address_components");
      for (int i = 0; i < addrCompArray.length(); ++i) {
        JSONObject addrComp = (JSONObject) addrCompArray.get(i);
        JSONArray addrType = addrComp.getJSONArray("types");
        // Only the first type of each component is checked, and matches() with these literal
        // patterns is a whole-string test, so the first type must equal "locality" or
        // "administrative_area_level_1" exactly.
        String typeString = (String) addrType.get(0);
        if (typeString.matches("locality")) {  // this is city
          chooseActivity.appState.startCity = addrComp.getString("short_name");
        } else if (typeString.matches("administrative_area_level_1")) { // this is state / province
          chooseActivity.appState.startState = addrComp.getString("short_name");
        }
      }
      // Read after the loop, so a missing formatted_address throws after city and state have
      // already been stored.
      chooseActivity.appState.startAddress = (String) bestResult.get("formatted_address"); // this is the (formatted) address
      chooseActivity.driverButton.setEnabled(true);
      chooseActivity.passengerButton.setEnabled(true);
      chooseActivity.progressBar.setVisibility(View.GONE);
      System.out.println("address: " + chooseActivity.appState.startAddress);
    } catch (JSONException e) {
      System.out.println("address didn't work");
      // Reuses the failure path with status 0 and null headers and body, so only the exception's
      // message gets logged.
      onFailure(0, null, (String) null, e);
    }
  }
}
