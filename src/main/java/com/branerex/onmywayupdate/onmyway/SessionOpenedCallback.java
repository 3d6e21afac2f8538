/*
 * Facebook session callback that, once the session is open, sends an asynchronous me request whose
 * reply goes to SessionUserCallback. Other states are ignored.
 */
package com.branerex.onmywayupdate.onmyway;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

class SessionOpenedCallback implements Session.StatusCallback {
  final MainActivity mainActivity;

  SessionOpenedCallback(MainActivity mainActivity) {
    this.mainActivity = mainActivity;
  }

  @Override
  public void call(Session session, SessionState state, Exception exception) {
    if (session.isOpened()) {
      Request.newMeRequest(session, new SessionUserCallback(this, session)).executeAsync();
    }
  }
}
