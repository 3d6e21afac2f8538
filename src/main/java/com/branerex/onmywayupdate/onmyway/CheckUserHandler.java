/*
 * Handles the reply to the user check. On success it marks the user as returning, clears the
 * shared failure counter and stores the new session id. On failure it calls registerUser again,
 * counting attempts in appState.failCount. After five retries it resets the counter and shows a
 * dialog whose only button calls registerUser through RetryClickListener.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.AlertDialog;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class CheckUserHandler extends com.loopj.android.http.JsonHttpResponseHandler {
  final ChooseActivity chooseActivity;

  CheckUserHandler(ChooseActivity chooseActivity) {
    this.chooseActivity = chooseActivity;
  }

  @Override
  public void onFailure(int statusCode, Throwable error, JSONObject response) {
    System.out.println("check fail");
    Log.e("omg android", statusCode + " " + error.getMessage());
    // Counts 0 to 4 each give a retry, so five retries run and the sixth straight failure shows
    // the dialog.
    if (chooseActivity.appState.failCount < 5) {
      ++chooseActivity.appState.failCount;
      System.out.println("Check user is failing: retry: " + chooseActivity.appState.failCount + " sessionid: " + chooseActivity.appState.sessionId);
      chooseActivity.registerUser();
    } else {
      String title, mssg, button;
      { // dialog
        title = "Network not connected";
        mssg = "Please check your internet connection so we can better service you";
        button = "Retry Connecting";
        // English text is the default, and a locale of exactly "pt" replaces all three strings.
        if (chooseActivity.appState.devLocale.matches("pt")) {
          title = "Sem conex\u00e3o com a internet";
          mssg = "Por favor cheque se a sua internet est\u00e1 ligada.";
          button = "tentar conectar novamente";
        }
        else if (chooseActivity.appState.devLocale.matches("es")) {

        }
      }
      System.out.println("Check user is failing: max retries sessionid: " + chooseActivity.appState.sessionId);
      // Reset before the dialog so that a retry from its button starts a fresh round of five
      // attempts.
      chooseActivity.appState.failCount = 0;
      AlertDialog.Builder builder = new AlertDialog.Builder(chooseActivity);
      builder.setTitle(title);
      // Not cancelable, so back cannot dismiss it, and the one button always retries.
      builder.setMessage(mssg).setCancelable(false).setPositiveButton(button, new RetryClickListener(this));
      final AlertDialog alert = builder.create();
      alert.show();
    }
  }

  @Override
  public void onSuccess(JSONObject response) {
    System.out.println("check success");
    Log.d("omg android", response.toString());
    // The opposite of CreateUserHandler, which sets this flag to false.
    chooseActivity.appState.returningUser = true;
    chooseActivity.appState.failCount = 0;
    try {
      // If sessionid is missing, the earlier session id stays in appState.
      chooseActivity.appState.sessionId = (String) response.get("sessionid");
      System.out.println("sessionid: " + chooseActivity.appState.sessionId);
    } catch (JSONException e) {

    }
    // current address handler will enable the buttons and dismiss the spinner
  }
}
