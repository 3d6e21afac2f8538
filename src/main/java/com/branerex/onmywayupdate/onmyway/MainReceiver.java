package com.branerex.onmywayupdate.onmyway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class MainReceiver extends BroadcastReceiver {
  final MainActivity mainActivity;

  MainReceiver(MainActivity mainActivity) {
    this.mainActivity = mainActivity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    //Extracting the type of notification
    String type = intent.getAction();

    Log.i("Main View Receiver", "notification type: " + type);

    //if a local user id is needed
    // Only "localUserIdNeeded" is handled. The flag is set before checkConnectivity runs.
    if (type.equals("localUserIdNeeded")) {
      Log.d("Main View receiver:", "local user id needed");
      System.out.println("Main View Received localUserIdNeeded");
      mainActivity.localUserIdNeeded = true;
      mainActivity.checkConnectivity();
    }

  }

}
