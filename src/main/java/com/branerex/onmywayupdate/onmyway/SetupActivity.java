/*
 * Trip setup screen where a rider or driver confirms a start point and destination, then starts or
 * cancels a search. Find Rides stores the typed addresses and geocodes one through the Google
 * Geocoding API, with a reply handler given this activity. sendSearchRequest posts the coordinates
 * to ride/available for drivers or ride/needed for passengers. Shared values live in the Globals
 * singleton held as state. The broadcasts ride-found, reset and dialogFailFromUpdate reach a
 * SetupActionReceiver registered in onCreate and removed in onDestroy. The intent extra "message"
 * decides whether onCreate resumes, restarts or just refills a search.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both click and touch listener itself, so onClick and onTouch tell views apart by
 * comparing the passed view with the stored fields.
 */
public class SetupActivity extends android.support.v7.app.ActionBarActivity
       implements View.OnClickListener, View.OnTouchListener{

	EditText startAddressField, destAddressField;
	TextView trackingLabel;
	TextView destinationAlertView, cancelView;
	ImageView bannerImage;
	Button findRidesButton, profileButton;
	/**
	 * searchInProgress is cleared whenever a search request is built; rideFoundShown is cleared on
	 * each Find Rides press and set once RideFoundActivity is started.
	 */
	boolean searchInProgress, rideFoundShown, readyFlag;
	/**
	 * Replaced by a new client before every request; the previous one is dropped without being
	 * cancelled.
	 */
	com.loopj.android.http.AsyncHttpClient httpClient;
	// replies reach a handler through a weak reference only: each handler is held here
	RideAvailableHandler rideAvailableHandler;
	RideAvailableNoDestHandler rideAvailableNoDestHandler;
	RideNeededHandler rideNeededHandler;
	CoordinatesHandler coordinatesHandler;
	StartAddressHandler startAddressHandler;
	SetupCancelHandler cancelHandler;
	StringEntity requestBody;
	private NotificationManager notificationManager;
	Globals state;
	/**
	 * Launch mode read from the "message" extra in onCreate: "", "searching", "searchingNew" or
	 * "fromCancel"; onBackPressed only acts in "" and "fromCancel".
	 */
	String mode;
	boolean searchPending = false;
	
    /**
     * Server endpoints, passed through ServerAddress.of before each request.
     */
    private String rideNeededUrl = 
      "https://203.0.113.10/omw/api.php/ride/needed";
    private String rideAvailableUrl = 
    	      "https://203.0.113.10/omw/api.php/ride/available";
    private String rideCancelUrl = 
  	      "https://203.0.113.10/omw/api.php/ride/cancel";

	/**
	 * Posts a notification with sound and vibration defaults whose tap opens the given intent.
	 */
	void showNotification(String notificationTitle, String notificationContent, Intent intent){
		System.out.println("notification from setupActivity");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.marker)
		.setContentTitle(notificationTitle)
		.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
		.bigText(notificationContent))
		.setContentText(notificationContent)
		.setContentIntent(PendingIntent.getActivity(this, 0,new Intent(), 0));
		mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		// Overrides the empty-intent content intent set in the builder chain above, so a tap
		// launches the caller's intent.
		mBuilder.setContentIntent(pendingIntent);
		// the id allows you to update the notification later on.
		notificationManager.notify(1, mBuilder.build());
	}
	public void openProfile() {
		Intent i = new Intent(this, ProfileActivity.class);
		startActivity(i);
	}
	/**
	 * Builds and posts one of three request bodies from state. A driver with a destination sends
	 * srclocation and dstlocation to ride/available. A driver without one sends only srclocation
	 * there, with a different reply handler. A passenger sends both locations to ride/needed.
	 * Example body: {"sessionid": "...", "srclocation": {"lat": ..., "lng": ...}, "dstlocation":
	 * {"lat": ..., "lng": ...}}.
	 */
	public void sendSearchRequest() {

		// Set before any request is built, so status stays 1 even when encoding fails and the
		// method returns without sending.
		state.status = 1;
		searchInProgress = false;
		System.out.println("send Searching sessionid: "+state.sessionId +"error count:"+ state.failCount); 
		 
		if(state.driver) {
			
			if(state.driverHasDestination) {
		    
			 if(httpClient != null) httpClient = null;
			 httpClient = new com.loopj.android.http.AsyncHttpClient();
			    
			// Create JSON request body
			 JSONObject json = new JSONObject();
			 JSONObject dest = new JSONObject();
			 JSONObject src = new JSONObject();
		        	// A put that throws is swallowed, leaving that key out while the request is
		        	// still sent.
		        	try {
		        		src.put("lat",state.startLat);
		        		src.put("lng",state.startLng);
		        		dest.put("lat",state.destLat);
		        		dest.put("lng",state.destLng);
		        	} catch (JSONException e) {}
		        	try {
		        		json.put("sessionid", state.sessionId);
		        		json.put("srclocation",src);
		        		json.put("dstlocation", dest);
		        	} catch(JSONException e) {
		        		System.out.println(e);
		        	}
		        	try {
		        		requestBody = new StringEntity(json.toString());
		        	}catch (UnsupportedEncodingException e) {
		        	    e.printStackTrace();
		        		// Without a body nothing is posted and no reply handler is created for
		        		// this search.
		        		return;
		        	}
		        	requestBody.setContentType(new BasicHeader("Content-Type", "application/json"));	         
			// Driver with a destination: RideAvailableHandler gets the reply.
			httpClient.post(null, ServerAddress.of(rideAvailableUrl), requestBody, "application/json", rideAvailableHandler = new   RideAvailableHandler(this));
		}
		else {
		    
			 if(httpClient != null) httpClient = null;
			 httpClient = new com.loopj.android.http.AsyncHttpClient();
			    
			// Create JSON request body
			        	JSONObject json = new JSONObject();
			        	JSONObject src = new JSONObject();
				        	try {
				        		src.put("lat",state.startLat);
				        		src.put("lng",state.startLng);
				        	} catch (JSONException e) {}
				        	try {
				        		json.put("sessionid", state.sessionId);
				        		json.put("srclocation",src);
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
		        	// Driver with no destination: same endpoint, but RideAvailableNoDestHandler
		        	// takes the reply.
		        	httpClient.post(null, ServerAddress.of(rideAvailableUrl), requestBody, "application/json", rideAvailableNoDestHandler = new RideAvailableNoDestHandler(this));
		        	
		    
		}
		}
		else {
		    if(httpClient != null) httpClient = null;
			httpClient = new com.loopj.android.http.AsyncHttpClient();
		    
	       // Create JSON request body
	        	JSONObject json = new JSONObject();
	        	JSONObject dest = new JSONObject();
	        	JSONObject src = new JSONObject();
	        	try {
	        		src.put("lat",state.startLat);
	        		src.put("lng",state.startLng);
	        		dest.put("lat",state.destLat);
	        		dest.put("lng",state.destLng);
	        	} catch (JSONException e) {}
	        	try {
	        		json.put("sessionid", state.sessionId);
	        		json.put("srclocation",src);
	        		json.put("dstlocation", dest);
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
	        	
	        	// Passengers always send a destination, which onClick insists on before any
	        	// geocoding starts.
	        	httpClient.post(null, ServerAddress.of(rideNeededUrl), requestBody, "application/json", rideNeededHandler = new RideNeededHandler(this));
		}
	}
	
	/**
	 * Sets the role banner: the English image first, then replaced when devLocale is exactly "pt"
	 * or "es".
	 */
	public void updateRideOrDriveImage() {
		// passenger (or driver as appropriate) GUI
		ImageView rideOrDrive = (ImageView) findViewById(R.id.ride_or_drive);
		if (state.driver) {
			rideOrDrive.setImageResource(R.drawable.youdrive);	
			if (state.devLocale.matches("pt")) {
				rideOrDrive.setImageResource(R.drawable.youdrivept);
			}
			if (state.devLocale.matches("es")) {
				rideOrDrive.setImageResource(R.drawable.youdrivesp);
			}
		}
		else {
			rideOrDrive.setImageResource(R.drawable.youride);		
			if (state.devLocale.matches("pt")) {
				rideOrDrive.setImageResource(R.drawable.youridept);
			}
			if (state.devLocale.matches("es")) {
				rideOrDrive.setImageResource(R.drawable.youridesp);
			}
		}
	}
	
	public void openRideFound() {
		Intent intent = new Intent(this, RideFoundActivity.class);

		 startActivity(intent);
		 // Set right after startActivity returns; the new screen has only been requested, not
		 // shown yet.
		 rideFoundShown = true;
	}
	
	public void onRideFound() {
		openRideFound();
	}

    /**
     * Non-cancelable network error dialog in English or Portuguese; SetupDialogDismissListener
     * handles its one button.
     */
    public void showNetworkError() {
		// default text is English
		String title="Network not connected";
		String message = "Please check your internet connection so we can better service you";
		String buttonText = "Try Again";

		if (state.devLocale.matches("pt")) {
			title="Sem conexão com a internet";
			message = "Por favor cheque se a sua internet está ligada.";
			buttonText = "tente novamente";
		} else if (state.devLocale.matches("es")) {
			
		}
	   
	    System.out.println("requested and update failed pop up running");
	        // prepare the alert box
	        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	        alertbox.setTitle(title);

	        // set the message to display
	        alertbox.setMessage(message).setCancelable(false)
				.setPositiveButton(buttonText, new SetupDialogDismissListener(this));

	        alertbox.create().show();
	}
    /**
     * Asks whether to keep searching: Cancel goes to SetupNoDestinationDismissListener and Retry
     * to SetupRetrySearchListener. The phone buzzes for 500 milliseconds as the dialog appears.
     */
    public void showRideNotFound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "Ride Not Found Yet";
		String message = "Keep Looking?";
		String cancelText= "Cancel";
		String retryText = "Retry";

		if (state.devLocale.matches("pt")) {
			title = "Ainda não encontramos uma carona para você";
			message = "Continuar procurando?";
			cancelText = "Cancelar";
			retryText = "Continuar procurando";
		} else if (state.devLocale.matches("es")) {            			
			title = "Todavia no encontramos un viaje para ti";
			message = "Seguir buscando?";
			cancelText = "Cancelar";
			retryText = "Vuelva a intentario";
		}
        builder.setTitle(title);
        builder.setMessage(message)
            .setCancelable(false)
            .setNegativeButton(cancelText, new SetupNoDestinationDismissListener(this))
            .setPositiveButton(retryText,  new SetupRetrySearchListener(this));
        AlertDialog alert = builder.create();
        alert.show();

        Vibrator v = (Vibrator) getApplicationContext().getSystemService( Context.VIBRATOR_SERVICE ) ;
        v.vibrate( 500 );    	
    }
    


    @Override
	public void onBackPressed() {
// In "searching" and "searchingNew" modes the back key is ignored entirely. mode == "" compares
// references, and it holds here because onCreate assigns the literal "", which is interned with
// this one.
if(mode == "" || mode.equals("fromCancel")) {
    	
	    	((ProgressBar)findViewById(R.id.loading)).setVisibility(View.INVISIBLE);
			findRidesButton.setEnabled(true);
			((TextView)findViewById(R.id.passenger_no_destination_alert)).setVisibility(View.INVISIBLE);

			Intent i = getIntent();
			String message = i.getStringExtra("message");
			// Stops location updates, if they are running, before leaving this screen.
			if(state.updatingLocation)
				state.stopUpdating();
			
			// Both ChooseActivity paths start a new screen without finishing this one; only the
			// last branch falls back to the default back handling.
			if(state.returningToChoose)
				startActivity(new Intent(this, ChooseActivity.class));
			
			else { 
				if(message != null && message.equals("fromCancel"))
					startActivity(new Intent(this, ChooseActivity.class));
				else
				super.onBackPressed();
			}
		}
	}

	/**
     * Button onClick that listens for 'Find Rides' click
     */
    @Override
	public void onClick(View v) {
	 // Runs for every clicked view: the destination text is saved and the keyboard hidden before
	 // the view is checked.
	 state.destAddress = destAddressField.getText().toString();
	  state.saveToPreferences();
	  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	  imm.hideSoftInputFromWindow(destAddressField.getWindowToken(), 0);
	  
	  	if (v.equals(findRidesButton)) {
			
			// Cleared for the new search. The search then needs a start: either current location
			// is in use or the start field is non-empty, where matches("") is true only for the
			// empty string.
			rideFoundShown = false;
			
			// if we're using current location...
			if (state.useCurrentLocation || (startAddressField.getText() != null && !(startAddressField.getText().toString().matches("")))){
				
			//check if destAddress field contains text and does NOT contain hint
				if(state.driver) {
					state.driverHasDestination = false;
					// The hint string is used as a whole-text pattern. With startCity "Austin" and
					// startState "TX", typing "Austin, TX" counts as no destination, just like an
					// empty field.
					if(!destAddressField.getText().toString().matches(state.startCity + ", " + state.startState) 
							&& !destAddressField.getText().toString().matches("")) {
						state.driverHasDestination = true;
					}
					
					showLoading();
					
					// With current location, only the destination is geocoded here; otherwise the
					// typed start address is geocoded.
					if(state.useCurrentLocation) {
						geocodeDestination();
					}
					else {
						geocodeStartAddress();
					}
				}
				else {
					// Passengers must give a real destination; without one, only the alert is
					// shown and no request starts.
					if(destAddressField.getText().toString().matches(state.startCity + ", " + state.startState) 
							|| destAddressField.getText().toString().matches("")) {
						TextView alert = (TextView)findViewById(R.id.passenger_no_destination_alert);
						
						String message = "Please enter a destination location...";
			            if (state.devLocale.matches("pt")) {
			            	message = "Por favor, digite o endereço de destino";
			            } else if (state.devLocale.matches("es")) {
			            	message = "Por favor escribe la dirección de destino";
			            }
			            alert.setText(message);
					alert.setVisibility(View.VISIBLE);
					}
					else {
						showLoading();
						
						if(state.useCurrentLocation) {
							geocodeDestination();
						}
						else {
							geocodeStartAddress();
						}
					}
				}
			} 
			else {
					// No start location: nothing is geocoded or sent.
					TextView alert = (TextView)findViewById(R.id.passenger_no_destination_alert);
					alert.setText("Please enter a start location...");
					alert.setVisibility(View.VISIBLE);
			}
		}
		else if (v.equals(cancelView)) {
			
			// send CANCEL and stop updating
			cancelRide();
			
			// back to initial layout
			hideLoading();
		}
		else if (v.equals(profileButton)) {            			
			Intent intent = new Intent(this, ProfileActivity.class);
			startActivity(intent);
		}

	}
	
	/**
     * Initializes all the views, components, and settings
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        System.out.println("OnCreate: begin setup");
        // Singleton shared with the other screens and the location service, fetched again whenever
        // this screen is created.
        state = Globals.getInstance();
        
        // The language code, such as "pt" or "es", drives every translated text and image on this
        // screen.
        state.devLocale = Locale.getDefault().getLanguage();
        searchInProgress = false;
        rideFoundShown = false;
        readyFlag = false;
        state.loggedIn = false;
        
        findRidesButton = (Button) findViewById(R.id.find_rides);
        findRidesButton.setEnabled(true);
        findRidesButton.setOnClickListener(this);
		if (state.devLocale.matches("pt")) {
			findRidesButton.setBackgroundResource(R.drawable.searchpt);
        } else if (state.devLocale.matches("es")) {        
			findRidesButton.setBackgroundResource(R.drawable.searchsp);
		}

        cancelView = (TextView) findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);
        // Cancel stays disabled until showLoading enables it.
        cancelView.setEnabled(false);
        if (state.devLocale.matches("pt")) {
           	cancelView.setText("Cancelar");
        } else if (state.devLocale.matches("es")) {            			
	    	cancelView.setText("Cancelar");
	    }
        
        profileButton = (Button)findViewById(R.id.profilesettings);
        
        state.saveToPreferences();
        
        trackingLabel = (TextView)findViewById(R.id.tracking_label);
        destinationAlertView = (TextView)findViewById(R.id.passenger_no_destination_alert);
        
        bannerImage = (ImageView)findViewById(R.id.freebanner);
        bannerImage.setOnTouchListener(this);

        // default text is English
        
        if (state.devLocale.matches("pt")) {
        	trackingLabel.setText("A sua localização é:");
        	destinationAlertView.setText("Por favor digite o seu endereço de destino");
        	// Clears the background so only the localized banner image shows.
        	bannerImage.setBackgroundResource(0);
        	bannerImage.setImageResource(R.drawable.freept);
        } else if (state.devLocale.matches("es")) {            			
        	trackingLabel.setText("Tu ubicación es:");
        	destinationAlertView.setText("Por favor escribe la dirección de destino");
        	bannerImage.setBackgroundResource(0);
        	bannerImage.setImageResource(R.drawable.freesp);
	   	}

        
        // get the form
        startAddressField = (EditText) findViewById(R.id.startAddress);
        
        //leave loading bar out 
        ((ProgressBar)findViewById(R.id.loading)).setVisibility(View.INVISIBLE);

        destAddressField = (EditText) findViewById(R.id.destAddress);
        destAddressField.setOnTouchListener(this);

        // A known start address is shown read-only, and the destination hint becomes "City,
        // State", the same text onClick treats as no destination.
        if(state.startAddress != null) {
	        startAddressField.setText(state.startAddress);
	        startAddressField.setEnabled(false);
	            
	        destAddressField.setHint(state.startCity + ", " + state.startState);
        }
        else {
            startAddressField.setEnabled(true);
        }

        updateRideOrDriveImage();
        
        
        // One receiver handles three actions; the single unregisterReceiver call in onDestroy
        // removes it from all of them.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(rideReceiver,
                new IntentFilter("ride-found"));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(rideReceiver,
                new IntentFilter("reset"));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(rideReceiver,
                new IntentFilter("dialogFailFromUpdate"));
        
				
        // Drivers need car make, model, plates and colour; if any is null or empty, a
        // non-cancelable dialog with SetupRetryClickListener appears.
        if(state.driver) {
			// check for missing car or driving information

			if (state.yourCarMake == null || state.yourCarMake.isEmpty() ||
					state.yourCarModel == null || state.yourCarModel.isEmpty() ||
					state.yourCarLicensePlates == null || state.yourCarLicensePlates.isEmpty() ||
					state.yourCarColor == null || state.yourCarColor.isEmpty())
			{

				// message that explains that the car and driving information is not set up
		    	// default text is English
		    			
		    	String title = "No Car/Driving information";
	        	String message = "Please provide required information";
	        	String buttonText = "OK";

	        	if (state.devLocale.matches("pt")) {
	        		title = "Não possui Carro/Informações do Motorista";
	        		message = "Por favor, forneça as informações solicitadas";
	        		buttonText = "OK";
	        	} else if (state.devLocale.matches("es")) {            			
	        		title = "Sin Carro / Información para conducir";
	        		message = "Por favor proporcione la información requerida";
	        		buttonText = "Aceptar";
	    		}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(title);
	            builder.setMessage(message)
     	                .setCancelable(false)
		                .setPositiveButton(buttonText, new SetupRetryClickListener(this));
	            AlertDialog cardAlert = builder.create();
	            
	            cardAlert.show();		
				}
		}
		else {
			// check for no Credit Card on file

			if (state.yourCCNum == null || state.yourCCNum.isEmpty())
			{
				// message that explains that the credit card is not set up
		    	// default text is English
		    			
		    	String title = "No Credit Card on file";
	        	String message = "Please provide a valid credit card";
	        	String buttonText = "OK";

	        	if (state.devLocale.matches("pt")) {
	        		title = "Cartão de Crédito não Disponível";
	        		message = "Por favor forneça um cartão de crédito válido";
	        		buttonText = "OK";
	        	} else if (state.devLocale.matches("es")) {            			
	        		title = "Sin tarjeta de Crédito";
	        		message = "Por favor proporcione una tarjeta de crédito válida";
	        		buttonText = "Aceptar";
	    		}

				 // Passengers without a stored card number get a similar dialog handled by
				 // SetupConfirmClickListener.
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setTitle(title);
		            builder.setMessage(message)
	 	                .setCancelable(false)
			                .setPositiveButton(buttonText, new SetupConfirmClickListener(this));
		            AlertDialog cardAlert = builder.create();
		            
		            cardAlert.show();		
					}
		}
		
		if(state.driver) {
	        String message = "Your Destination (Optional):";
	        if (state.devLocale.matches("pt")) {
	        	message = "Para onde você vai? (opcional):";
	        } else if (state.devLocale.matches("es")) {
	        	message = "Cual es tu destino (opcional):";
	        }
			TextView youTextView = (TextView) findViewById(R.id.you);
			youTextView.setText(message);
			// Drivers never see the banner; passengers can tap it away through onTouch.
			bannerImage.setVisibility(View.INVISIBLE);
		}
		
		else {
			String message = "Your Destination:";
	        if (state.devLocale.matches("pt")) {
	        	message = "Para onde você vai?:";
	        } else if (state.devLocale.matches("es")) {            
	        	message = "Su destino es:";    	
	        }
			TextView youTextView = (TextView) findViewById(R.id.you);
			youTextView.setText(message);
			bannerImage.setOnTouchListener(this);
			bannerImage.setVisibility(View.VISIBLE);
		}	
        
        System.out.println("onCreate: SetupActivity");
        
        // Default mode, left as "" when there are no extras or the message is unrecognised.
        mode = ""; 
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	String message = extras.getString("message");
        	System.out.println("get extras message:" + message);	
        	// "searching" resumes a search already on the server: the fields are refilled, loading
        	// is shown and location updates restart, with no new request sent.
        	if(message.equals("searching")) {
        		startAddressField.setText(state.startAddress);
        		destAddressField.setText(state.destAddress);
        		showLoading();
        		state.startUpdating(15000);
        		mode = "searching";
        	}
        	else if(message.equals("searchingNew")) {
        		startAddressField.setText(state.startAddress);
        		destAddressField.setText(state.destAddress);
        		showLoading();
        		// "searchingNew" sends a fresh search request before restarting location updates.
        		sendSearchRequest();
        		state.startUpdating(15000);
        		mode = "searchingNew";
        		
        	}
        	else if(message.equals("fromCancel")) {
        		// "fromCancel" only refills the fields; loading stays hidden, and onBackPressed
        		// then returns to ChooseActivity.
        		mode = "fromCancel";
        		startAddressField.setText(state.startAddress);
        		destAddressField.setText(state.destAddress);
        	}
        } else {
        	System.out.println("no message");
        }
        
    }

	/**
     * Overrides onCreateOptionsMenu() to inflate the menu with the
     * ActionBar.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it
        // is present.
        getMenuInflater().inflate(R.menu.setup, menu);
        return true;
    }

    /**
     * Overrides onDestroy() to unregister the broadcast
     * receiver.
     */
    @Override
	protected void onDestroy() {
    	android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(rideReceiver);
    	super.onDestroy();
    }

    /**
     * Overrides onOptionsItemSelected() to handle all the
     * ActionBar item clicks.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        
        // Take appropriate action for each action item click.
          	
        switch (item.getItemId()) {
        // The settings item is consumed without any action.
        case R.id.action_settings:
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Created with the activity object itself, before onCreate registers it.
	 */
	private BroadcastReceiver rideReceiver = new SetupActionReceiver(this);

    /**
     * Overrides onTouch() to hide the banner when it is touched.
     * Returns false so the event is not consumed.
     */
    @Override
	public boolean onTouch(View v, MotionEvent event) {
    	if (v.equals(destAddressField)) {
    	}
    	if(v.equals(bannerImage)) { 	
    		bannerImage.setVisibility(View.INVISIBLE);
    	}
    	return false;
    }
    
    public void geocodeDestination() {
		state.destAddress = destAddressField.getText().toString();
    	// Runs of whitespace become "+", which Uri.encode leaves as is, while other reserved
    	// characters are percent-encoded: "Austin, TX" becomes "Austin,+TX" and then
    	// "Austin%2C+TX".
    	String u = "https://maps.googleapis.com/maps/api/geocode/json?address="+Uri.encode(state.destAddress.replaceAll("\\s+", "+"), "+");
    	System.out.println("url = " +u);
    	if(httpClient != null) httpClient = null;
		httpClient = new com.loopj.android.http.AsyncHttpClient();
		// CoordinatesHandler, given this activity, receives the geocode result.
		httpClient.get(ServerAddress.of(u), coordinatesHandler = new CoordinatesHandler(this));
    }

	public void geocodeStartAddress() {
		state.startAddress = startAddressField.getText().toString();
    	// Same encoding as geocodeDestination, but for the start field; StartAddressHandler gets
    	// the reply.
    	String u = "https://maps.googleapis.com/maps/api/geocode/json?address="+Uri.encode(state.startAddress.replaceAll("\\s+", "+"), "+");
    	System.out.println("url = " +u);
    	if(httpClient != null) httpClient = null;
		httpClient = new com.loopj.android.http.AsyncHttpClient();
		httpClient.get(ServerAddress.of(u), startAddressHandler = new StartAddressHandler(this));
	}
    
	/**
	 * Search-in-progress layout: spinner on, Find Rides disabled so a second search can't start,
	 * alert hidden, cancel shown and enabled, banner hidden.
	 */
	public void showLoading() {
		((ProgressBar)findViewById(R.id.loading)).setVisibility(View.VISIBLE);
		findRidesButton.setEnabled(false);
		((TextView)findViewById(R.id.passenger_no_destination_alert)).setVisibility(View.INVISIBLE);
		cancelView.setVisibility(View.VISIBLE);
		cancelView.setEnabled(true);
		bannerImage.setVisibility(View.INVISIBLE);
	}
	/**
	 * Sends sessionid and rideid to ride/cancel and stops location updates at once, without
	 * waiting for the reply. If the body can't be encoded, it returns before stopping updates.
	 */
	public void cancelRide() {
		 if(httpClient != null) httpClient = null;
		 httpClient = new com.loopj.android.http.AsyncHttpClient();
		 
		 JSONObject json = new JSONObject();
		 try {
	        	json.put("sessionid", state.sessionId);
	        	json.put("rideid", state.rideId);
	        } catch(JSONException e) {
	        	System.out.println(e);
	        }
		 StringEntity se;
	        try {
	        	se = new StringEntity(json.toString());
	        }catch (UnsupportedEncodingException e) {
	    	    e.printStackTrace();
	        	return;
	        }
	        se.setContentType(new BasicHeader("Content-Type", "application/json"));
		 httpClient.post(null, ServerAddress.of(rideCancelUrl), se , "application/json", cancelHandler = new SetupCancelHandler(this));
		 state.stopUpdating();
	}
	
	/**
	 * Reverses showLoading except for the banner, which stays hidden.
	 */
	public void hideLoading() {
		((ProgressBar)findViewById(R.id.loading)).setVisibility(View.INVISIBLE);
		findRidesButton.setEnabled(true);
		
		((TextView)findViewById(R.id.passenger_no_destination_alert)).setVisibility(View.INVISIBLE);
		cancelView.setVisibility(View.INVISIBLE);
		cancelView.setEnabled(false);
	}
}
