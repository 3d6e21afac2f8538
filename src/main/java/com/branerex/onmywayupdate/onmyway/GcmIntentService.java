/*
 * Turns GCM push messages into notifications and local broadcasts on the IntentService worker
 * thread. onHandleIntent sorts each intent by GCM message type. Send-error and deleted-message
 * types give a generic notification, and normal "gcm" messages go to handleMessage. handleMessage
 * parses the JSON "message" extra, picks a localized title and text by jobId, and posts a
 * notification. Some jobIds also set once-only flags in the shared Globals instance. Every intent
 * ends with GcmBroadcastReceiver.completeWakefulIntent, including one whose extras are empty.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Every notification uses this id, so each new one replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    String logTag = "GCM STUFF";
    /**
     * Assigned in onHandleIntent before handleMessage reads devLocale and the notified flags.
     */
    Globals appState;

    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    /**
     * jobId 4 is ride found, 1 arrived, 2 started, 3 ended and 5 cancelled; any other value shows
     * the message's "msg" text. If "message" has no "jobId", the default 1000 is kept and falls
     * into that last branch.
     */
    private void handleMessage(Bundle extras){
    	JSONObject message = null;
    	int jobId = 1000;
    	try {
    		message = new JSONObject(extras.getString("message"));
			jobId = Integer.parseInt(message.getString("jobId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	System.out.println(message.toString());
    	System.out.println("jobId: " + jobId);
    	if(jobId == 4){
    		Intent target = new Intent(this, NotificationActivity.class);
			String title = "Ride Found";
			String text = "A ride has just been found for you";
			
		    if (appState.devLocale.matches("pt")){
		    	title = "Uhul!!";
		    	text = "Achamos alguém para ser a sua carona!";
	    	} else if (appState.devLocale.matches("es")){
	    		title = "Encontrando un vijae";
	    		text = "Listo encontramos tranporte para ti!";
	    	}
			
			showNotification(title, text, "ride-found", message, target);
			
			passRideFound();
    	} else if(jobId == 1 && appState.arrivedNotified == false){
    		Intent target = new Intent(this, NotificationActivity.class);
			String title = "Ride Arrived";
			String text = "Your ride's here!";
			if (appState.devLocale.matches("pt")){
		    	title = "Chegou!";
		    	text = "Sua carona já está te esperando.";
	    	} else if (appState.devLocale.matches("es")){
	    		title = "Tu transporte esta esperandote";
	    		text = "Tu pareja ya esta a esperarte";
	    	}
			
			showNotification(title, text, "ride-arrived", message, target);
			
			appState.arrivedNotified = true;
			passRideArrived();
    	} else if (jobId == 2 && appState.startedNotified == false){
    		System.out.println("got ride-started pass it");
    		Intent target = new Intent(this, NotificationActivity.class);
			String title = "Ride Started";
			String text = "The ride is starting";
			
			if (appState.devLocale.matches("pt")){
		    	title = "Aperte o cinto";
		    	text = "A carona vai começar.";
	    	} else if (appState.devLocale.matches("es")){
	    		title = "Tu viaje a empezado";
	    		text = "Tu viaje esta empezando";
	    	}
	    	
			showNotification(title, text, "ride-start", message, target);

			appState.startedNotified = true;
			passRideStarted();
    	} else if (jobId == 3 && appState.endedNotified == false){
    		Intent target = new Intent(this, NotificationActivity.class);
			String title = "Ride Ending";
			String text = "Your ride just ended";
			
			if (appState.devLocale.matches("pt")){
		    	title = "A carona chegou ao fim";
		    	text = "A sua carona terminou, até logo!";
	    	} else if (appState.devLocale.matches("es")){
	    		title = "Viaje finalizado";
	    		text = "Tu viaje a terminado";
	    	}
			
	    	showNotification(title, text, "ride-ended", message, target);

			appState.endedNotified = true;
			passRideEnded();
    	} else if (jobId == 5){
    		Intent target = new Intent(this, NotificationActivity.class);
			String title = "Ride Cancelled";
			String text = "Your ride was cancelled";
			
			if (appState.devLocale.matches("pt")){
		    	title = "Carona cancelada";
		    	text = "A carona foi cancelada";
	    	} else if (appState.devLocale.matches("es")){
	    		
	    	}
			
			showNotification(title, text, "ride-cancelled", message, target);
			
			passRideCancelled();
    	} else if (jobId < 1 || jobId > 5) {
    		System.out.println("other notification: " + message);
    		String timeoutText = "Hello!";
    		try {
    			timeoutText = message.getString("msg");
    			if (appState.devLocale.matches("pt") && timeoutText.matches("Your ride has timedout")){
    				timeoutText = "A sua busca expirou";
    			}
    		} catch (JSONException e){
    			
    		}
    		// An empty process string means the broadcast sent by showNotification has an empty
    		// action.
    		showNotification(timeoutText, "", "", message, new Intent(this, NotificationActivity.class));
    	}
    }
    
	/**
	 * Fixed title, text shown expanded; the later setContentIntent replaces the empty intent, so a
	 * tap opens MainActivity.
	 */
	private void showGenericNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle("GCM Notification")
        .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setAutoCancel(true)
        .setContentText(msg)
        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    
	/**
	 * Posts the notification, then broadcasts the action named by process with the JSON payload as
	 * the "message" extra. For jobId 4 "ride-found" is sent twice, once with the payload here and
	 * once bare from passRideFound. For jobId 2 the payload goes out as "ride-start" while
	 * passRideStarted sends "ride-started".
	 */
	private void showNotification(String title, String text, String process, JSONObject message, Intent target){
    	mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                target, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        	.setSmallIcon(R.drawable.marker)
        	.setContentTitle(title)
        	.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
        			.bigText(text))
        	.setContentText(text)
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        // Replaces the empty content intent set above, so a tap opens the given target.
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    
        Intent broadcast = new Intent(process);
		broadcast.putExtra("message", message.toString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
    
    /**
     * These broadcasts carry only the action and no extras, so receivers learn the event but get
     * no payload.
     */
    public void passRideFound(){
		System.out.println("passing Ride Found from gcm");
		Intent rideFound = new Intent("ride-found");
		LocalBroadcastManager.getInstance(this).sendBroadcast(rideFound);
	}
	
	public void passRideArrived(){
		System.out.println("passing Ride Arrived from gcm");
		Intent rideArrived = new Intent("ride-arrived");
		LocalBroadcastManager.getInstance(this).sendBroadcast(rideArrived);
	}
	
	public void passRideStarted(){
		System.out.println("passing Ride Started from gcm");
		System.out.println("ride-stated was sent from passRideStarted");
		Intent rideStarted = new Intent("ride-started");
		LocalBroadcastManager.getInstance(this).sendBroadcast(rideStarted);
	}
	
	public void passRideEnded(){
		System.out.println("passing Ride Ended from gcm");
		Intent rideEnded = new Intent("ride-ended");
		LocalBroadcastManager.getInstance(this).sendBroadcast(rideEnded);
	}
	
	public void passRideCancelled(){
		System.out.println("passing Ride Cancelled from gcm");
		Intent rideCancelled = new Intent("ride-cancelled");
		LocalBroadcastManager.getInstance(this).sendBroadcast(rideCancelled);
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        
        appState = Globals.getInstance();
        if (!extras.isEmpty()) {
            if ("send_error".equals(messageType)) {
            	showGenericNotification("Send error: " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
            	showGenericNotification("Deleted messages on server: " + extras.toString());
            } else if ("gcm".equals(messageType)) {
                // Waits about 250 ms (five 50 ms sleeps, each logged) before handling the message;
                // an interrupt only cuts one sleep short.
                for (int i=0; i<5; i++) {
                    Log.i(logTag, "Working... " + (i+1) + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
                }
                Log.i(logTag, "Completed work @ " + SystemClock.elapsedRealtime());
                
                handleMessage(extras);
                Log.i(logTag, "Received: " + extras.toString());
            }
        }
        // Reached for every intent, whatever its type and even when its extras are empty.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
