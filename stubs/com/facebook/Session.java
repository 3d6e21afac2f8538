// Stand-in for the Facebook SDK 3 sign-in service (not available here). The person who signs in is
// the one named by the system properties fb.id and fb.name; with nobody named the sign-in fails and
// the session stays closed. As with the real login screen, the outcome arrives a moment later on
// the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static final long SIGN_IN_DELAY_MS = 300;
    private static Session activeSession;
    static final List<StatusCallback> helperCallbacks = new ArrayList<StatusCallback>();

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    final String userId = System.getProperty("fb.id");
    final String userName = System.getProperty("fb.name");

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
        final Session session = new Session();
        activeSession = session;
        session.state = SessionState.OPENING;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean named = session.userId != null && !session.userId.isEmpty();
                Exception error = named ? null : new IllegalStateException("nobody signed in");
                if (named) {
                    session.accessToken = UUID.randomUUID().toString();
                }
                session.state = named ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
                for (StatusCallback helper : new ArrayList<StatusCallback>(helperCallbacks)) {
                    helper.call(session, session.state, error);
                }
                callback.call(session, session.state, error);
            }
        }, SIGN_IN_DELAY_MS);
        return session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
