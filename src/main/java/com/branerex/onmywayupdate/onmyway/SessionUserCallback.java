/*
 * Receives the Facebook user fetched for an open session. When a user is returned, it marks the
 * main activity's services ready and copies the user id, first name and session access token into
 * globals. It then either syncs the profile or, when the activity is waiting on a local user id,
 * clears that flag and sends a local "localUserIdReceived" broadcast. A null user leaves
 * everything unchanged.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.Intent;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

class SessionUserCallback implements Request.GraphUserCallback {
	
	final SessionOpenedCallback owner;
	final Session session;

	SessionUserCallback(SessionOpenedCallback owner, Session session) {
		this.owner = owner;
		this.session = session;
	}
	
	@Override
	public void onCompleted(GraphUser user, Response response) {
		if(user != null) {
			owner.mainActivity.servicesReady = true;
			System.out.println("User's name: " + user.getName());
			System.out.println("User id: " + user.getId());
			owner.mainActivity.globals.userId = user.getId();
			// Only the first name is stored; the full name is only printed.
			owner.mainActivity.globals.userName = user.getFirstName();
		    System.out.println("access token received");
		    owner.mainActivity.globals.fbSession = session.getAccessToken();
		    if(!owner.mainActivity.localUserIdNeeded) {
		    	owner.mainActivity.syncProfile();
		     }
		     else {
		       	// Cleared before the broadcast, so a later callback takes the syncProfile path.
		       	owner.mainActivity.localUserIdNeeded = false;
		       	System.out.println("sending localUserIdReceived");
		 	   	Intent intent = new Intent("localUserIdReceived");
		 	   	android.support.v4.content.LocalBroadcastManager.getInstance(owner.mainActivity.appContext).sendBroadcast(intent);
		     }
		}		
	}

}
