/*
 * Passes every Facebook session state change, with its exception, straight to
 * MainActivity.onSessionStateChanged, which decides what each state means.
 */
package com.branerex.onmywayupdate.onmyway;

import com.facebook.Session;
import com.facebook.SessionState;

class SessionStatusCallback implements Session.StatusCallback {
  final MainActivity mainActivity;

  SessionStatusCallback(MainActivity mainActivity) {
    this.mainActivity = mainActivity;
  }

  @Override
  public void call(Session session, SessionState state, Exception exception) {
    mainActivity.onSessionStateChanged(session, state, exception);
  }
}
