/*
 * Each run starts UpdateLocationIntentService once and posts Globals.updateRunnable again after
 * updateInterval ms. The service therefore restarts periodically until stopUpdating removes the
 * pending post.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.Intent;

class UpdateRunnable implements Runnable {
  final Globals appState;

  UpdateRunnable(Globals appState) {
    this.appState = appState;
  }

  @Override
  public void run() {  // method to start updating location
    Intent serviceIntent = new Intent(MyApp.getAppContext(), UpdateLocationIntentService.class);
    System.out.println("updating from Info");
    MyApp.getAppContext().startService(serviceIntent);
    // The interval is read on every run, so a new updateInterval takes effect from the next post.
    appState.handler.postDelayed(appState.updateRunnable, appState.updateInterval);
  }
}
