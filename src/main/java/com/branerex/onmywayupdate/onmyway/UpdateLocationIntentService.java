/*
 * Background service that, for each intent, sends the current start coordinates and session id to
 * the location update endpoint. It waits for the reply on its worker thread before taking the next
 * intent. Shared values come from the Globals singleton, fetched again on every intent. The
 * broadcast methods turn ride events into local broadcasts whose action names are the ones
 * receivers such as SetupActivity's register for, and the reply handler is given this service.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.IntentService;
import android.content.Intent;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLocationIntentService extends IntentService {

	/**
	 * Synchronous client: post() blocks the calling thread until the reply handler has run, which
	 * suits onHandleIntent's worker thread.
	 */
	com.loopj.android.http.SyncHttpClient httpClient;
	// held as every sender holds its reply handler, though this client hands its reply on directly
	LocationUpdateHandler updateHandler;
	StringEntity requestBody;
	Globals state;
	android.support.v4.content.LocalBroadcastManager broadcastManager; 
	
	 private String locationUpdateUrl = "https://203.0.113.10/omw/api.php/location/update";
    public UpdateLocationIntentService() {
        super("UpdateLocationIntentService");
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
 /**
  * Marks location updating as active and saves state before building the request, so those flags
  * are stored even if encoding fails and nothing is sent. Body shape: {"sessionid": ...,
  * "location": {"lat": ..., "lng": ...}}.
  */
 public void sendLocationUpdate() {
    	
    	System.out.println("location update inside intentservice");
    	
    	state.updatingLocation = true;
    	state.status = 1;
    	state.saveToPreferences();
		 if(httpClient != null) {
		 httpClient = null;
		 }
		 httpClient = new com.loopj.android.http.SyncHttpClient();
		 JSONObject json = new JSONObject();
 		JSONObject startLatLng = new JSONObject();
 	    try {
    	startLatLng.put("lat", state.startLat);
    	startLatLng.put("lng", state.startLng);
 	    } catch (JSONException e) {}
 	    try {
	        	json.put("sessionid", state.sessionId);
	        	json.put("location", startLatLng);
	        	
	        } catch(JSONException e) {
	        	System.out.println(e);
	        }
	        try {
	        	requestBody = new StringEntity(json.toString());
	        }catch (UnsupportedEncodingException e) {
	    	    e.printStackTrace();
	        	return;
	        }
	        	requestBody.setContentType(new BasicHeader("Content-Type", "application/json"));
		   httpClient.post(null, ServerAddress.of(locationUpdateUrl), requestBody, "application/json", updateHandler = new LocationUpdateHandler(this));
    }  
 public void broadcastArrivalTime(int arrivalTime) {
	 	System.out.println("arrival time = "+arrivalTime);
	 	Intent intent = new Intent("arrivalTime");
	 	// Sent as an int extra under "message", so receivers must read it with getIntExtra.
	 	intent.putExtra("message", arrivalTime);
	 	broadcastManager.sendBroadcast(intent); 
	    }
 
 public void broadcastRequestFailed() {
	 	System.out.println("passingRideRequestedUpdateFailed");
	 	Intent intent = new Intent("dialogFailFromUpdate");
	 	broadcastManager.sendBroadcast(intent); 
	    }
 
 public void broadcastRideFound() {
	 	System.out.println("passing Ride Found from intent service");
	 	// Action names must equal the IntentFilter strings receivers register; SetupActivity
	 	// listens for "ride-found" and "dialogFailFromUpdate".
	 	Intent intent = new Intent("ride-found");
 	  	android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	    }
 public void broadcastRideArrived() {
	 	System.out.println("passing Ride Arrived from intent service");
	 	Intent intent = new Intent("ride-arrived");
	  	android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	    }
 public void broadcastRideStarted() {
    	System.out.println("passing Ride Started from intent service");
    	Intent intent = new Intent("ride-started");
     	android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
public void broadcastRideEnded() {
	 	System.out.println("passing Ride Ended from intent service");
	 	Intent intent = new Intent("ride-ended");
	  	android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	    }
public void broadcastRideCancelled() {
	 	System.out.println("passing Ride Cancelled from intent service");
	 	Intent intent = new Intent("ride-cancelled");
	  	android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	System.out.println("updatelocation intent being handled");
    	state = Globals.getInstance();
    	sendLocationUpdate();
    	try {
    	    // IntentService handles queued intents one at a time, so this one-second pause keeps
    	    // consecutive location updates at least a second apart.
    	    Thread.sleep(1000);
    	} catch (InterruptedException e) {
    	    e.printStackTrace();
    	}	
    }
}
