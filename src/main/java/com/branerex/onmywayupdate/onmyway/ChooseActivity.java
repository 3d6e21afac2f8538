/*
 * Shows the signed-in user's picture and greeting, then lets them pick the driver or passenger
 * role once the device position has been settled. onCreate saves the device language into the
 * shared Globals instance and disables both role buttons behind a progress bar. With no stored
 * user name it shows a popup and sends a "localUserIdNeeded" local broadcast; otherwise it posts a
 * create-user request at once. onStart connects the location client, and onConnected polls the
 * last known location, stores the coordinates in Globals and asks the geocoding service for an
 * address. onStop cancels pending polls, resets the retry budget and disconnects, so the next
 * onStart polls again from scratch.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.widget.ProfilePictureView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseActivity extends FragmentActivity implements View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	Button driverButton, passengerButton, profileSettingsButton;
	Globals appState;
	/**
	 * Set by onConnected only when a fix was found, together with appState.startLat and startLng.
	 */
	Location lastLocation;
	/**
	 * Read from TelephonyManager in onCreate and sent in both request bodies; org.json drops a key
	 * whose value is null, so the body has no "phone" key when the number is unavailable.
	 */
	String phoneNumber;
	ProgressBar progressBar;
	StringEntity createEntity;
	FrameLayout popupView;
	ImageView popupImage;
	/**
	 * Each request method replaces this client with a new one, so only the most recent client is
	 * referenced.
	 */
	com.loopj.android.http.AsyncHttpClient httpClient;
	// replies reach a handler through a weak reference only: each handler is held here
	AddressHandler addressHandler;
	CheckUserHandler checkUserHandler;
	CreateUserHandler createUserHandler;
	LocationClient locationClient;
	/**
	 * createUser posts to this URL; registerUser posts to checkUserUrl below.
	 */
	private String createUserUrl = "https://203.0.113.10/omw/api.php/user/create";
	private String checkUserUrl = "https://203.0.113.10/omw/api.php/user/check";
	/**
	 * Poll budget counted down by the delayed retries in getLocationWithRetry and reset to 5 in
	 * onStop.
	 */
	private int locationRetries = 5;
	/**
	 * Built with the activity, so its delayed runnables run on the main thread, where onConnected
	 * can touch views.
	 */
	private android.os.Handler locationRetry = new android.os.Handler();
	/**
	 * Registered for "localUserIdReceived" at the end of onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver localUserIdReceiver = new ChooseReceiver(this);
	
	/**
	 * The dialog cannot be dismissed with back, so the user has to answer either Yes or No.
	 */
	private void showGpsDisabledDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Your GPS seems to be disabled, do you want to enable it?").setCancelable(false).setPositiveButton("Yes", new ChooseLocationSettingsListener(this)).setNegativeButton("No", new CancelDialogListener(this));
		AlertDialog alert = dialog.create();
		alert.show();
	}
	
	/**
	 * Returns the client's last location and sets appState.useCurrentLocation when there is one.
	 * If there is none and retries remain, it schedules onConnected again and returns null. With
	 * retries at 0 it clears the flag and returns null. Starting from 5 the location is checked
	 * six times, the last about 7.5 s (5 × 1500 ms) after the first.
	 */
	public Location getLocationWithRetry(LocationClient client, int retries) {
		if (retries > 0) {
			if (client.getLastLocation() == null) {
				// the next try comes 1.5 s later; the main thread goes on meanwhile
				locationRetry.postDelayed(new Runnable() {
					public void run() {
						locationRetries--;
						// The Bundle argument is not read, so null is enough to reuse onConnected
						// as the retry step.
						onConnected(null);
					}
				}, 1500);
				return null;
			} else {
				appState.useCurrentLocation = true;
				return client.getLastLocation();
			}
		} else {
			appState.useCurrentLocation = false;
			return null;
		}
	}
	
	/**
	 * The URL is built from appState.startLat and startLng, not from the parameter, so onConnected
	 * must store the coordinates before calling this.
	 */
	public void fetchAddress(Location location) {
		String currentAddUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + appState.startLat + "," + appState.startLng;
		System.out.println("current address url: " + currentAddUrl);
		if (this.httpClient != null) {
			this.httpClient = null;
		}
		this.httpClient = new com.loopj.android.http.AsyncHttpClient();
		this.httpClient.get(ServerAddress.of(currentAddUrl), addressHandler = new AddressHandler(this));
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		System.out.println("onconnected before ret");
		System.out.println("connected: " + locationClient.isConnected());
		System.out.println("lat: " + locationClient.getLastLocation());
		// Each null result with retries left has already scheduled the next attempt, so nothing
		// more is done here in that case.
		Location location = this.getLocationWithRetry(locationClient, locationRetries);
		if (location != null) {
			String toastText = "Connected";
		    // String.matches needs the whole language code to equal "pt" or "es"; both currently
		    // give the same word.
		    if (appState.devLocale.matches("pt")){
		    	toastText = "Conectado";
		    } else if (appState.devLocale.matches("es")){
		    	toastText = "Conectado";
		    }
			Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
			this.appState.startLat = location.getLatitude();
			this.appState.startLng = location.getLongitude();
			this.lastLocation = location;
			fetchAddress(location);
		} else if (locationRetries == 0) {
			this.progressBar.setVisibility(View.INVISIBLE);
			driverButton.setEnabled(true);
			passengerButton.setEnabled(true);
			System.out.println("location is null");
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Request code 9000 comes back through onActivityResult, which forwards every code to the
		// Facebook session.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, 9000);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
		}
	}
	
	/**
	 * Posts the user id, device token, phone, language and Facebook session as JSON to the check
	 * endpoint, and CheckUserHandler receives the reply. If building the JSON or the entity fails,
	 * no request is sent.
	 */
	public void registerUser() {
		if (this.httpClient != null) {
			this.httpClient = null;
		}
		System.out.println("stored reg id: " + appState.devToken);
		this.httpClient = new com.loopj.android.http.AsyncHttpClient();
		
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("userid", appState.userId);
			jsonParams.put("devtoken", appState.devToken);
			jsonParams.put("devtype", "android");
			jsonParams.put("phone", this.phoneNumber);
			jsonParams.put("devlocale", appState.devLocale);
			jsonParams.put("fbsession", appState.fbSession);
		} catch (JSONException e) {
			System.out.println(e);
			return;
		}
		StringEntity createEntity = null;
		try {
			createEntity = new StringEntity(jsonParams.toString());
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			return;
		}
		createEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		// A null context is passed, so the request is not grouped under this activity for
		// cancellation.
		this.httpClient.post(null, ServerAddress.of(checkUserUrl), createEntity, "application/json", checkUserHandler = new CheckUserHandler(this));
	}
	
	/**
	 * Posts name, user id, device token, phone and language to the create endpoint, with the reply
	 * going to CreateUserHandler. The body entity is kept in the createEntity field.
	 */
	public void createUser() {
		System.out.println("creating");
		if (this.httpClient != null) {
			this.httpClient = null;
		}
		this.httpClient = new com.loopj.android.http.AsyncHttpClient();
		
		JSONObject jsonParams = new JSONObject();
		// NFD splits accented letters into a base letter plus combining marks, then every
		// non-ASCII character is removed: "José" becomes "Jose".
		String normalName = Normalizer.normalize(appState.userName, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		System.out.println("name: " + appState.userName);
		System.out.println("normal name: " + normalName);
		try {
			jsonParams.put("name", normalName);
			jsonParams.put("userid", appState.userId);
			jsonParams.put("devtoken", appState.devToken);
			jsonParams.put("devtype", "android");
			jsonParams.put("phone", this.phoneNumber);
			jsonParams.put("devlocale", appState.devLocale);
		} catch (JSONException e1) {
			// Only logged; the request is still sent with whatever keys were already put.
			System.out.println(e1);
		}
		System.out.println("Create dictionary: " + jsonParams.toString());
		try {
			createEntity = new StringEntity(jsonParams.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		createEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		this.httpClient.post(null, ServerAddress.of(createUserUrl), createEntity, "application/json", createUserHandler = new CreateUserHandler(this));
	}
	
	@Override
	public void onDisconnected() {
		String text = "Disconnected. Please re-connect.";
		if (appState.devLocale.matches("pt")){
			text = "Desconectado. Por favor conecte-se de novo";
		} else if (appState.devLocale.matches("es")){
			text = "Desconectado. Por favor, conectate de nuevo";
		}
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch( requestCode ) {
			default:
				super.onActivityResult(requestCode, resultCode, data);
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public void onClick(View view) {
		System.out.println("clicked");
		if(view.equals(driverButton)) {
			System.out.println("drive baby drive");
			appState.driver = true;
			startActivity(new Intent(this, SetupActivity.class));
		} else if(view.equals(passengerButton)) {
			System.out.println("ride till you die");
			appState.driver = false;
			startActivity(new Intent(this, SetupActivity.class));
		} else if(view.equals(popupView)){
			// Tapping the popup only stops it from taking further clicks; it stays visible.
			popupView.setClickable(false);
		} else if(view.equals(profileSettingsButton)){
			startActivity(new Intent(this, ProfileActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose);
		appState = Globals.getInstance();
		
		// Stored and saved before any later code reads devLocale to pick texts and images.
		appState.devLocale = Locale.getDefault().getLanguage();
		System.out.println("devLocale in ChooseActivity: " + appState.devLocale);
		appState.saveToPreferences();
		
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )){
			showGpsDisabledDialog();
		} else{
			Log.i("gps enabled","");
		}
		
		appState.status = 0;
		
		driverButton = (Button) findViewById(R.id.driver);
		driverButton.setOnClickListener(this);
		// Both role buttons stay disabled until a location attempt finishes.
		driverButton.setEnabled(false);
		passengerButton = (Button) findViewById(R.id.passenger);
		passengerButton.setOnClickListener(this);
		passengerButton.setEnabled(false);
		
		ProfilePictureView profilePictureView;
		profilePictureView = (ProfilePictureView) findViewById(R.id.user_profile_pic);
		profilePictureView.setCropped(true);
		profilePictureView.setProfileId(appState.userId);
		
		TextView userNameView = (TextView) findViewById(R.id.user_name);
		userNameView.setText("Welcome " + appState.userName + "!");
		if (appState.devLocale.matches("pt")){
			userNameView.setText("Seja bem vindo " + appState.userName + "!");
			driverButton.setBackgroundResource(R.drawable.drivept);
			passengerButton.setBackgroundResource(R.drawable.ridept);
			// popupImage is only looked up for Portuguese and Spanish; for other languages the
			// field stays null.
			popupImage = (ImageView) findViewById(R.id.imageInsidePopupView);
			popupImage.setBackgroundResource(R.drawable.disconnectpt);
		} else if (appState.devLocale.matches("es")){
			userNameView.setText("Bienvenido " + appState.userName + "!");
			driverButton.setBackgroundResource(R.drawable.drivesp);
			passengerButton.setBackgroundResource(R.drawable.ridesp);
			popupImage = (ImageView) findViewById(R.id.imageInsidePopupView);
			popupImage.setBackgroundResource(R.drawable.disconnectsp);
		}
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.VISIBLE);
		
		// Getting Phone Number
		this.phoneNumber = ((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		System.out.println("number: " + this.phoneNumber);

		// The activity serves as both callback listeners; the connection itself starts in onStart.
		this.locationClient = new LocationClient(this, this, this);
		
		this.popupView = (FrameLayout)findViewById(R.id.popupView);
		this.popupView.setOnClickListener(this);
		this.popupView.setEnabled(false);
		this.popupView.setVisibility(View.INVISIBLE);
		// A missing or empty name means the user id must come from elsewhere, so the request waits
		// for the "localUserIdReceived" broadcast instead of createUser.
		if (appState.userName == null || appState.userName.isEmpty()) {
			this.popupView.setVisibility(View.VISIBLE);
			System.out.println("sending localUserIdNeeded");
			Intent localUserIdAskingIntent = new Intent("localUserIdNeeded");
			LocalBroadcastManager.getInstance(this).sendBroadcast(localUserIdAskingIntent);
		} else {
			createUser();
		}
		this.profileSettingsButton = (Button)findViewById(R.id.profilesettings);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(localUserIdReceiver, new IntentFilter("localUserIdReceived"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choose, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Connecting leads to onConnected or onConnectionFailed.
		this.locationClient.connect();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localUserIdReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// The null token removes every pending retry, so no poll runs against a disconnected
		// client; the budget goes back to 5 for the next onStart.
		locationRetry.removeCallbacksAndMessages(null);
		locationRetries = 5;
		this.locationClient.disconnect();
		super.onStop();
	}
}
