// Stand-in for the Facebook SDK 3 sign-in service (not available here): while its activity lives,
// the helper's callback hears every state change of the active session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.helperCallbacks.add(callback);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session.helperCallbacks.remove(callback);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
