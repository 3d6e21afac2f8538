/*
 * Receives local broadcasts for ChooseActivity and acts only on the "localUserIdReceived" action:
 * it hides the activity's popup view, then calls createUser. Any other action is only logged.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

class ChooseReceiver extends BroadcastReceiver {
  final ChooseActivity chooseActivity;

  ChooseReceiver(ChooseActivity chooseActivity) {
    this.chooseActivity = chooseActivity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    //Extracting the type of notification
    String type = intent.getAction();

    Log.i("Choose Activity Receiver", "notification type: " + type);

    //if local device's user ID is received
    if (type.equals("localUserIdReceived")) {
      Log.d("Choose Activity receiver:", "local user id recvd");
      System.out.println("Activity receiver: local user id recvd");
      chooseActivity.popupView.setVisibility(View.INVISIBLE);
        chooseActivity.createUser();
    }



  }

}
