/*
 * Registers the device with Google Cloud Messaging off the main thread. It creates the activity's
 * shared client if none exists yet, then keeps the returned registration ID on the activity,
 * passes it on through updateRegistrationId and saves it with storeRegistrationId.
 */
package com.branerex.onmywayupdate.onmyway;

import android.os.AsyncTask;

import java.io.IOException;

class GcmRegisterTask extends AsyncTask<Void, Void, String> {

	final MainActivity activity;
	
	GcmRegisterTask(MainActivity activity){
		this.activity = activity;
	}
	@Override
    protected String doInBackground(Void... params) {
        String msg = "";
        try {
            if (activity.gcmClient == null) {
                // Created lazily and kept on the activity, so later runs reuse the same client.
                activity.gcmClient = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(activity.appContext);
            }
            activity.registrationId = activity.gcmClient.register(activity.senderId);
            msg = "Device registered, registration ID=" + activity.registrationId;

            // Runs only once register has returned; an IOException from register skips both update
            // and store, and the returned message then carries the error text.
            activity.updateRegistrationId();
            activity.storeRegistrationId(activity.appContext, activity.registrationId);
        }
        catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        return msg;
}

    @Override
    protected void onPostExecute(String msg) {
    	
    }
}
