/*
 * Receives ride broadcasts for the map screen and acts on the intent action. For arrived, started
 * and ended it shows a localized notification and dialog once, guarded by a per-event flag in
 * globals; arrived and started then move the activity to the matching state on every broadcast. A
 * cancelled ride shows, once, a dialog that cannot be dismissed without its button, which sends
 * the user back to setup, plus a notification. Arrival-time and address broadcasts are passed
 * straight to the activity.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class RideBroadcastReceiver extends BroadcastReceiver{
	

	final MapViewActivity activity;
	
	RideBroadcastReceiver(MapViewActivity activity){
		this.activity = activity;
	}
	@Override
public void onReceive(Context context, Intent intent) {
	
	String action = intent.getAction();
	Log.i("Map View receiver", "notification type: " + action);
	System.out.println("map view: processing broadcast message: " + action);
	if(action.equals("ride-arrived")) {
       Log.d("Map View receiver", "Got message: " + intent.getStringExtra("message"));
       // The flag is set after the first notification and is not reset here, so repeated
       // broadcasts only rerun the state change below.
       if(!activity.globals.arrivedNotified) {
           Intent notificationIntent = new Intent(MyApp.getAppContext(), NotificationActivity.class);
	 	   String title = "Ride Arrived";
	 	   String message = "Your ride is here!";
	 	   // matches needs the whole locale string to match, so "pt" picks Portuguese but "pt-BR"
	 	   // keeps the English text.
	 	   if(activity.globals.devLocale.matches("pt")) {
	 	   		title = "Chegou!";
	        	message = "Sua carona já está te esperando.";
	       }
	       else if(activity.globals.devLocale.matches("es")) {
	        	title = "Tu transporte esta esperandote";
	        	message = "Tu pareja ya esta a esperarte";
	       }
	 	   activity.showNotification(title, message, notificationIntent);
	 	   activity.globals.arrivedNotified = true;
	 	   activity.showArrivedDialog();
       } 
	// Runs on every ride-arrived broadcast, not only the first.
	activity.onArrivedState();
	}
else if(action.equals("ride-started")) {
       System.out.println("map view receiver: ride-started");
       Log.d("Map View receiver", "Got message: " + intent.getStringExtra("message"));
       if(!activity.globals.startedNotified) {
           Intent notificationIntent = new Intent(MyApp.getAppContext(), NotificationActivity.class);
	 	   String title = "Ride Started";
	 	   String message = "Your ride is starting";
	 	   if(activity.globals.devLocale.matches("pt")) {
	 	   		title = "Aperte o cinto";
	        	message = "A carona vai começar.";
	       }
	       else if(activity.globals.devLocale.matches("es")) {
	        	title = "Tu viaje a empezado";
	        	message = "Tu viaje esta empezando";
	       }
	       activity.showNotification(title, message, notificationIntent);
	       activity.globals.startedNotified = true;
	       activity.showStartingDialog();
       }
       // Like the arrived case, the state change runs even when the notification was already
       // shown.
       activity.onStartedState();
	}
else if(action.equals("ride-ended")) {
	   Log.d("Map View receiver", "Got message: " + intent.getStringExtra("message"));
	   if(!activity.globals.endedNotified) {
           Intent notificationIntent = new Intent(MyApp.getAppContext(), NotificationActivity.class);
	 	   String title = "Ride Ended";
	 	   String message = "Your ride is over, say bye!";
	      if(activity.globals.devLocale.matches("pt")) {
	   		  title = "A carona chegou ao fim";
	   		  message = "A sua carona terminou, até logo!";
	      }
	      else if(activity.globals.devLocale.matches("es")) {
	        	title = "Viaje finalizado";
	        	message = "Tu viaje a terminado";
	       }
	       activity.showNotification(title, message, notificationIntent);
	       activity.globals.endedNotified = true;
    	   activity.showEndedDialog();
	   }
	   activity.showEndedDialog();
	}
else if(action.equals("ride-cancelled")) {
       System.out.println("in ride cancelled: " + activity.globals.cancelledNotified);
       // Unlike the other events, the log, dialog and notification all sit inside the flag check,
       // so a repeat broadcast does nothing.
       if(!activity.globals.cancelledNotified) {
	   Log.d("Map View receiver", "Got message: " + intent.getStringExtra("message"));
	   String title = "Ride Cancelled";
 	   String message = "Your ride was cancelled";
 	  String okText = "Ok, I'll search again";
 	   String notificationMessage = "Your ride was cancelled. Search for another!";
 	  if(activity.globals.devLocale.matches("pt")) {
   		  title = "Carona cancelada";
   		  message = "A carona foi cancelada";
   		  okText = "Ok, vou procurar novamente";
   		  notificationMessage = "Sua carona foi cancelada. Procurar por outra!";
 	  }
 	  else if(activity.globals.devLocale.matches("es")) {
       	
       }
 	  // Built with the activity as its context, so the dialog belongs to the map screen.
 	  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
       builder.setTitle(title); 
       // Non-cancelable, so the button is the only way out; its listener takes the user back to
       // setup.
       builder.setMessage(message).setCancelable(false).setPositiveButton(okText, new RideCancelledDialogListener(this));
       AlertDialog alert = builder.create();
       alert.show();
	
       Intent notificationIntent = new Intent(MyApp.getAppContext(), NotificationActivity.class);
       activity.showNotification(title, notificationMessage, notificationIntent);
       activity.globals.cancelledNotified = true;
	 }
}
else if(action.equals("arrivalTime")) {
	   // -2 is the default when the extra is missing, and it goes to updateArrivalTime unchanged.
	   int arrivalTime = intent.getIntExtra("message", -2);
	   activity.updateArrivalTime(arrivalTime);
	   
}
else if(action.equals("address-received")) {
	   String address = intent.getStringExtra("address");
	   System.out.println("address received: " + address);
		 // The text field is overwritten directly with the broadcast address.
		 activity.addressText.setText(address);
}
}

}
