/*
 * Drives the ride-in-progress screen for both driver and rider. onCreate reads the shared Globals
 * singleton and chooses localized images and text. It registers one receiver for six local
 * broadcast actions and starts the geocoding and directions lookups. Clicks in onClick post
 * arrived, start, end or cancel JSON to the ride API, then move the UI through onArrivedState,
 * onStartedState and onEndedState, which set globals.status to 4, 5 and 6. Replies and broadcasts
 * come back through separate handler, receiver and dialog-listener objects that call this
 * activity's public methods, and every request method replaces the shared requestClient field
 * before sending.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.ProfilePictureView;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class MapViewActivity extends android.support.v7.app.ActionBarActivity implements View.OnClickListener{

	Button rideEndButton;
	Button rideStartButton;
	Button rideArrivedButton;
	Button cancelRideButton;
	Button callButton;
	Button textButton;
    Button navigateButton;
	Globals globals;
	/**
	 * onCreate sets this to 1. onClick treats 1 as "show the cancel confirmation" and any other
	 * value as "open setup directly".
	 */
	int mode;
	/**
	 * resolveAddress returns this value and then clears it to null, so each stored address is
	 * handed out at most once.
	 */
	String address;
	TextView addressText;
    TextView arrivalTimeText;
    ImageView addressWidget;

    private NotificationManager notificationManager;

		/**
		 * Every lookup and ride request assigns a new client here, so the field only refers to the
		 * client of the latest request.
		 */
		com.loopj.android.http.AsyncHttpClient requestClient;
	// replies reach a handler through a weak reference only: each handler is held here
	java.util.Map<String, AddressResponseHandler> addressHandlers = new java.util.HashMap<String, AddressResponseHandler>();
	/**
	 * Keyed by leg number: 1 to 3 for forward routes, 1 and 2 for backward routes. A new fetch for
	 * the same leg replaces the handler held for it.
	 */
	java.util.Map<Integer, DirectionsResponseHandler> routeHandlers = new java.util.HashMap<Integer, DirectionsResponseHandler>();
	/**
	 * Each field is assigned at the moment its request is posted, so it keeps the newest handler
	 * of that kind referenced.
	 */
	ArrivedResponseHandler arrivedHandler;
	RideStartHandler startHandler;
	RideEndHandler endHandler;
	RideCancelHandler cancelHandler;
	/**
	 * fetchRoute callers append origin, destination and sensor parameters to this base.
	 */
	String directionsUrl =	"https://maps.googleapis.com/maps/api/directions/json?";


	/**
	 * Each endpoint receives a JSON body with sessionid and rideid, sent from sendArrived,
	 * sendStart, sendEnd and sendCancel respectively.
	 */
	private String arrivedUrl = "https://203.0.113.10/omw/api.php/ride/arrived";
	private String startUrl = "https://203.0.113.10/omw/api.php/ride/start";
	private String endUrl = "https://203.0.113.10/omw/api.php/ride/end";
	private String cancelUrl = "https://203.0.113.10/omw/api.php/ride/cancel";

	/**
	 * Returns true whenever the system returns any active NetworkInfo; getActiveNetworkInfo gives
	 * null when there is none.
	 */
	private boolean hasNetwork(){

		ConnectivityManager cm =
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		return activeNetwork != null;

	}
	/**
	 * Posts under the fixed id 2, so each call replaces the last notification shown by this
	 * method.
	 */
	void showNotification(String title, String message, Intent intent) {
        System.out.println("notification in mapview");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.marker)
				.setContentTitle(title)
				.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));

		builder.setDefaults(Notification.DEFAULT_SOUND);
		builder.setDefaults(Notification.DEFAULT_VIBRATE);

		// This replaces the empty-intent action set in the builder chain, so tapping the
		// notification opens the given intent.
		builder.setContentIntent(pendingIntent);

		notificationManager.notify(2, builder.build());
	}


	/**
	 * A single receiver instance serves all six actions registered in onCreate and is unregistered
	 * once in onDestroy.
	 */
	private BroadcastReceiver rideEventReceiver = new RideBroadcastReceiver(this);

	/**
	 * Starts an asynchronous reverse-geocode request with the Google Geocoding API and returns
	 * without waiting for it. retries counts the attempts left: for type "start" or "dest" at zero
	 * or below, it shows the retry dialog instead of sending and returns null.
	 */
	public String resolveAddress(double latitude, double longitude, String type, int retries) {

        if(retries <= 0 && type.equals("start")){
            showNoInternetDialog(latitude,longitude, type);
            return  null;
        }
        else if(retries <= 0 && type.equals("dest")){
            showNoInternetDialog(latitude,longitude,type);
            return null;
        }

        String addressUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+latitude+","+longitude;
		System.out.println("mapview current address url: " + addressUrl);

        if(requestClient != null){
            requestClient = null;
        }
        requestClient = new com.loopj.android.http.AsyncHttpClient();

        // The handler gets the type, the coordinate and the retry count. It is stored under type,
        // so a second "start" lookup replaces the held "start" handler.
        AddressResponseHandler addressHandler = new AddressResponseHandler(this, type, latitude, longitude, retries);
        addressHandlers.put(type, addressHandler);
        requestClient.get(ServerAddress.of(addressUrl), addressHandler);

        // the lookup is asynchronous; this hands back the address stored by an earlier lookup
        String resolvedAddress = address;
        // After this, a second call made before any new address is stored returns null.
        address = null;
        System.out.println("address: "+resolvedAddress);

		return resolvedAddress;
	}
	public void checkConnectionAndResolve(double lat, double lng, String type){
		// hasInternet and hasNetwork are each called twice, once for this log line and once for
		// the test below.
		System.out.println("network: " + hasNetwork() + "internet: " + hasInternet());
		// The dialog appears only when both checks fail; otherwise a lookup starts with 5 retries.
		if(!hasInternet() && !hasNetwork()){
			showNoInternetDialog(lat,lng, type);
		}
		else{
            resolveAddress(lat, lng, type, 5);
		}
	}
	/**
	 * type is the leg number the handler is built with and stored under, so each concurrent leg
	 * keeps its own handler.
	 */
	public void fetchRoute(String url, final int type) {

        System.out.println("URL: " + url);
        if(requestClient != null){
            requestClient = null;
        }
        requestClient = new com.loopj.android.http.AsyncHttpClient();

        DirectionsResponseHandler routeHandler = new DirectionsResponseHandler(this, type);
        routeHandlers.put(type, routeHandler);
        requestClient.get(ServerAddress.of(url), routeHandler);
    }

	/**
	 * The dialog can only be closed by its one button, whose listener is given the coordinates and
	 * type of the failed lookup.
	 */
	public void showNoInternetDialog(final double lat, final double lng,final String type){
		String title = "Network not connected"; String message = "Please check your internet connection so we can better service you";
		String buttonText = "Retry";


		// matches is a full-string regex match, so only the exact language code "pt" selects
		// Portuguese; the empty "es" branch keeps the English text.
		if(globals.devLocale.matches("pt")){
			title = "Sem conexão com a internet";
			message = "Por favor cheque se a sua internet está ligada.";
			buttonText = "Continuar procurando";
		}
		else if(globals.devLocale.matches("es")){
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(buttonText, new LocationDialogListener(this, lat, lng, type));

		AlertDialog dialog = builder.create();
		dialog.show();
	}
    /**
     * arrivalTime is in minutes. -2 only logs and -1 leaves the text unchanged. 0 shows a
     * localized "Arriving". Any other value is shown as a number, so 7 becomes "7 min" and -3
     * becomes "-3 min".
     */
    public void updateArrivalTime(int arrivalTime){
        System.out.println("update arrival time : "+arrivalTime);
        if(arrivalTime == -2){
            System.out.println("no value sent");
        }else if(arrivalTime == -1){

        }
        else if(arrivalTime == 0){
            arrivalTimeText.setText("Arriving");
			if(globals.devLocale.matches("pt")){
				arrivalTimeText.setText("Chegando");
			}
			else if(globals.devLocale.matches("es")){
				arrivalTimeText.setText("Llegando");
			}
        }
        else{
			arrivalTimeText.setText(arrivalTime + " min");
        }
    }

    public void updateRideOrDriveIcon(){
        ImageView rideOrDriveIcon = (ImageView) findViewById(R.id.ride_or_drive);
        // The English image is set first and then overwritten for pt or es, so any other language
        // keeps the English image.
        if(globals.driver == true){
            rideOrDriveIcon.setImageResource(R.drawable.youdrive);

			if(globals.devLocale.matches("pt")){
				rideOrDriveIcon.setImageResource(R.drawable.youdrivept);
			}
			else if(globals.devLocale.matches("es")){
				rideOrDriveIcon.setImageResource(R.drawable.youdrivesp);
			}
        }
        else{
            rideOrDriveIcon.setImageResource(R.drawable.youride);
			if(globals.devLocale.matches("pt")){
				rideOrDriveIcon.setImageResource(R.drawable.youridept);
			}
			else if(globals.devLocale.matches("es")){
				rideOrDriveIcon.setImageResource(R.drawable.youridesp);
			}
        }
    }
    /**
     * The legs are numbered 1 to 3 in travel order so their handlers can be told apart. The three
     * requests are sent one after another without waiting, and their replies may arrive in any
     * order.
     */
    public void fetchForwardRoutes(){
        //route legs: current -> start -> destination -> end
        fetchRoute(directionsUrl+"&origin="+globals.currentLat +","+globals.currentLng +"&destination="+globals.startLat +","+globals.startLng +"&sensor=false",1);

        fetchRoute(directionsUrl+"&origin="+globals.startLat +","+globals.startLng +"&destination="+globals.destLat +","+globals.destLng +"&sensor=false",2);

        fetchRoute(directionsUrl+"&origin="+globals.destLat +","+globals.destLng +"&destination="+globals.endLat +","+globals.endLng +"&sensor=false",3);


    }
    /**
     * Only legs 1 and 2 are requested; onCreate uses this path for the rider.
     */
    public void fetchBackwardRoutes(){
        //route legs: start -> current -> end
        fetchRoute(directionsUrl+"&origin="+globals.startLat +","+globals.startLng +"&destination="+globals.currentLat +","+globals.currentLng +"&sensor=false",1);

        fetchRoute(directionsUrl+"&origin="+globals.currentLat +","+globals.currentLng +"&destination="+globals.endLat +","+globals.endLng +"&sensor=false",2);


    }
	/**
	 * Sends the current position as curlocation together with sessionid and rideid.
	 */
	public void sendArrived(){
        if(requestClient != null){
            requestClient = null;
        }
        requestClient = new com.loopj.android.http.AsyncHttpClient();

        JSONObject jsonRequest = new JSONObject();
		JSONObject curLocation = new JSONObject();

		try{
			curLocation.put("lat",globals.currentLat);
			curLocation.put("lng",globals.currentLng);
		}
		catch(JSONException ex){

		}

        try {
            jsonRequest.put("sessionid",globals.sessionId);
            jsonRequest.put("curlocation", curLocation);
            jsonRequest.put("rideid",globals.rideId);
        }
        catch (JSONException e){
            System.out.println(e);
        }

        StringEntity postRequest;

        try	{
            postRequest = new StringEntity(jsonRequest.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        }
        postRequest.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));

        // No Context is passed to the client. The new handler is kept in arrivedHandler before the
        // request goes out.
        requestClient.post(null, ServerAddress.of(arrivedUrl), postRequest,  "application/json", arrivedHandler = new ArrivedResponseHandler(this));
	}

    /**
     * Has the same body shape as sendArrived, but reports the current position under
     * startlocation.
     */
    public void sendStart(){
        if(requestClient != null){
            requestClient = null;
        }
        requestClient = new com.loopj.android.http.AsyncHttpClient();

        JSONObject jsonRequest = new JSONObject();
        JSONObject startLocation = new JSONObject();
        try{
            startLocation.put("lat",globals.currentLat);
            startLocation.put("lng",globals.currentLng);
        }
        catch(JSONException ex){

        }

        try {
            jsonRequest.put("sessionid",globals.sessionId);
            jsonRequest.put("startlocation", startLocation);
            jsonRequest.put("rideid",globals.rideId);
        }
        catch (JSONException e){
            System.out.println(e);
        }

        StringEntity postRequest;

        try	{
            postRequest = new StringEntity(jsonRequest.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        }
        postRequest.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));

        requestClient.post(null, ServerAddress.of(startUrl), postRequest,  "application/json", startHandler = new RideStartHandler(this));
    }

    /**
     * Unlike the start and arrived requests, this reports the planned endLat and endLng under
     * endlocation, not the current position.
     */
    public void sendEnd(){
        if(requestClient != null){
            requestClient = null;
        }
        requestClient = new com.loopj.android.http.AsyncHttpClient();

        JSONObject jsonRequest = new JSONObject();
        JSONObject endLocation = new JSONObject();
        try{
            endLocation.put("lat",globals.endLat);
            endLocation.put("lng",globals.endLng);
        }
        catch(JSONException ex){

        }

        try {
            jsonRequest.put("sessionid",globals.sessionId);
            jsonRequest.put("endlocation", endLocation);
            jsonRequest.put("rideid",globals.rideId);
        }
        catch (JSONException e){
            System.out.println(e);
        }

        StringEntity postRequest;

        try	{
            postRequest = new StringEntity(jsonRequest.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        }
        postRequest.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));

        requestClient.post(null, ServerAddress.of(endUrl), postRequest,  "application/json", endHandler = new RideEndHandler(this));
    }

    /**
     * The body carries only sessionid and rideid.
     */
    public void sendCancel(){
        if(requestClient != null){
            requestClient = null;
        }
        requestClient = new com.loopj.android.http.AsyncHttpClient();

        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("sessionid",globals.sessionId);
            jsonRequest.put("rideid",globals.rideId);
        }
        catch (JSONException e){
            System.out.println(e);
        }

        StringEntity postRequest;

        try	{
            postRequest = new StringEntity(jsonRequest.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        }
        postRequest.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));

        requestClient.post(null, ServerAddress.of(cancelUrl), postRequest,  "application/json", cancelHandler = new RideCancelHandler(this));

        // The reset runs right after the post is queued, without waiting for the reply. The body
        // was already serialized above, so the reset values do not change what is sent.
        globals.resetRide();
    }


	@Override
	public void onBackPressed(){
		//back navigation is disabled on this screen
	}
	@Override
	public void onClick(View v) {
		// Each ride button sends its request and advances the UI at once, before the server
		// replies, so the screen moves on even if the request fails.
		if(v.equals(rideArrivedButton)){
			sendArrived();
			onArrivedState();
		}
        else if(v.equals(rideStartButton)){
            sendStart();
            onStartedState();
        }
        else if(v.equals(rideEndButton)){
            sendEnd();
            onEndedState();
        }
		else if(v.equals(cancelRideButton)){
			System.out.println("sessionid set: "+(globals.sessionId != null));
			// mode is 1 after onCreate, so the confirmation dialog is what normally appears.
			if(mode == 1){
				showCancelDialog();
			}
			else{
				goToSetup();
			}
		}
		else if(v.equals(callButton)){
			callDriver();
		}
		else if(v.equals(textButton)){
			textDriver();
		}
        else if(v.equals(navigateButton)){
            //open directions to the pick-up point in Google Maps
            Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+globals.currentLat+","+globals.currentLng+"&daddr="+globals.startLat+","+globals.startLng));
            // setClassName pins the intent to the Maps app's activity. If that activity is not
            // installed, startActivity throws ActivityNotFoundException.
            navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(navigation);
        }


	}

	/**
	 * Order matters here: globals and devLocale must be set before any localized text or image is
	 * chosen, and the views must be found before the driver or rider branch touches them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_view);

		globals = Globals.getInstance();
		// Stores only the language code, for example "pt" on a Portuguese device; every matches
		// check in this class compares against it.
		globals.devLocale = Locale.getDefault().getLanguage();

        // All three ride flags are cleared here; the intent extras read further down may set them
        // again for a ride already under way.
        globals.rideArrived = false;
        globals.rideStarted = false;
        globals.rideEnded = false;

		mode = 1;
		callButton = (Button) findViewById(R.id.call);
		callButton.setOnClickListener(this);

		textButton = (Button) findViewById(R.id.text);
		textButton.setOnClickListener(this);

		rideEndButton = (Button) findViewById(R.id.ride_end);
		rideEndButton.setOnClickListener(this);
		// The end button stays hidden until onStartedState, and the start button stays hidden
		// until onArrivedState.
		rideEndButton.setEnabled(false);
		rideEndButton.setVisibility(View.INVISIBLE);

		rideStartButton = (Button) findViewById(R.id.ride_start);
		rideStartButton.setOnClickListener(this);

		rideArrivedButton = (Button) findViewById(R.id.ride_arrived);
		rideArrivedButton.setOnClickListener(this);

		cancelRideButton = (Button) findViewById(R.id.cancel_ride);
		cancelRideButton.setOnClickListener(this);

        navigateButton = (Button) findViewById(R.id.navigate_button);
        navigateButton.setOnClickListener(this);
        navigateButton.setVisibility(View.INVISIBLE);

		ProfilePictureView profilePictureView = (ProfilePictureView) findViewById(R.id.other_user_profile_pic);
		profilePictureView.setCropped(true);
		profilePictureView.setProfileId(globals.otherUserId);

		TextView otherUserName = (TextView) findViewById(R.id.other_user_name);
		otherUserName.setText(globals.otherUserName);

		// Register rideEventReceiver to receive ride events.
		LocalBroadcastManager.getInstance(this).registerReceiver(rideEventReceiver,
				new IntentFilter("ride-arrived"));

		LocalBroadcastManager.getInstance(this).registerReceiver(rideEventReceiver,
				new IntentFilter("ride-started"));

		LocalBroadcastManager.getInstance(this).registerReceiver(rideEventReceiver,
				new IntentFilter("ride-ended"));

		LocalBroadcastManager.getInstance(this).registerReceiver(rideEventReceiver,
				new IntentFilter("ride-cancelled"));

        LocalBroadcastManager.getInstance(this).registerReceiver(rideEventReceiver,
				                            new IntentFilter("arrivalTime"));

        LocalBroadcastManager.getInstance(this).registerReceiver(rideEventReceiver,
            new IntentFilter("address-received"));

        updateRideOrDriveIcon();

        addressWidget = (ImageView) findViewById(R.id.address_widget);
        addressWidget.setVisibility(View.INVISIBLE);

        addressText = (TextView)findViewById(R.id.address);
        addressText.setVisibility(View.INVISIBLE);

        arrivalTimeText = (TextView) findViewById(R.id.arrival_time);

		rideStartButton.setEnabled(false);
		rideStartButton.setVisibility(View.INVISIBLE);

			if(globals.devLocale.matches("pt")){
				rideEndButton.setBackgroundResource(R.drawable.endpt);
				rideStartButton.setBackgroundResource(R.drawable.startpt);
				rideArrivedButton.setBackgroundResource(R.drawable.arrivedpt);
				cancelRideButton.setBackgroundResource(R.drawable.cancelridept);
			}
			else if(globals.devLocale.matches("es")){
				rideEndButton.setBackgroundResource(R.drawable.endsp);
				rideStartButton.setBackgroundResource(R.drawable.startsp);
				rideArrivedButton.setBackgroundResource(R.drawable.arrivedsp);
				cancelRideButton.setBackgroundResource(R.drawable.cancelridesp);
			}


		String toastText = "Your driver " + globals.otherUserName + " has accepted and is on their way";

		// The driver gets the pickup address, the navigate and arrived buttons, and the forward
		// legs. The rider keeps the arrived button disabled and gets the backward legs.
		if(globals.driver){ //if driving!


			toastText = "Ride confirmed. " + globals.otherUserName + " is waiting for pick up";
			if(globals.devLocale.matches("pt")){
				toastText = "Carona confirmada " + globals.otherUserName + " esta te esperando";
			}
			else if(globals.devLocale.matches("es")){
			}

            //show address widget
            addressWidget.setVisibility(View.VISIBLE);


            //navigate button
            navigateButton.setVisibility(View.VISIBLE);

            //show address
            addressText.setVisibility(View.VISIBLE);
            // The stored address is shown at once; the lookups below only start asynchronous
            // requests.
            if(globals.startAddress != null){
                addressText.setText(globals.startAddress);
            }


            //arrived button :)
			rideArrivedButton.setVisibility(View.VISIBLE);
            //resolve starting address
            if(globals.startLat != 0.0 && globals.startLng != 0.0){
                resolveAddress(globals.startLat, globals.startLng, "start", 5);
            }

            //resolve destination address
            if(globals.destLat != 0.0 && globals.destLng != 0.0){
                resolveAddress(globals.destLat, globals.destLng, "dest", 5);
            }

            //fetch road routes to depict transit
            fetchForwardRoutes();
		}
		else{
			if(globals.devLocale.matches("pt")){
				toastText = globals.otherUserName + " aceitou a carona e está a caminho";
			}
			else if(globals.devLocale.matches("es")){
				toastText = globals.otherUserName + " ha aceptado ser tu conductor y esta en camino";
			}
			rideArrivedButton.setEnabled(false);
            fetchBackwardRoutes();
		}


		Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		Bundle extras = getIntent().getExtras();
		// A "message" extra restores a ride already past pickup. "arrived" applies the arrived
		// state, while "started" applies arrived and then started, so the buttons pass through
		// both steps.
		if (extras != null) {
			String message = extras.getString("message");

			String fromAPI = extras.getString("source");
			if(fromAPI  == null){
				System.out.println("not from get status");
			}
			else{
				System.out.println("source: "+fromAPI);
			}
			if(message != null){
				if(message.equals("arrived")){
                    globals.rideArrived = true;
					onArrivedState();
				}
				else if(message.equals("started")){
                    globals.rideStarted = true;
					onArrivedState();
					onStartedState();
				}
			}
		}
		SharedPreferences settings = MyApp.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		System.out.println("driver in sharedPref = "+settings.getBoolean("driver", false));
		System.out.println("driver in globals = "+globals.driver);

		// Saved values are loaded into globals when the session id is null or empty.
		if(globals.sessionId == null || globals.sessionId.isEmpty()){
			System.out.println("name in globals: "+globals.userName);
			System.out.println("userid in globals: "+globals.userId);
			globals.loadFromPreferences();

		}

		// Other languages leave the arrival text unchanged.
		if(globals.devLocale != null){
			if(globals.devLocale.isEmpty()){
				System.out.println("devLocale is empty in Mapview??");
			}
			else if(globals.devLocale.matches("pt")){
				arrivalTimeText.setText("Calculando tempo até a chegada");
			}
			else if(globals.devLocale.matches("es")){
				arrivalTimeText.setText("Calculando tiempo de llegada");
			}
		}
		else{
			System.out.println("MapView: why is globals null??");
		}


	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(menu != null){
			getMenuInflater().inflate(R.menu.map_view, menu);
		}
		else{
			System.out.println("Menu was null??");
		}
		return true;
	}

	@Override
	protected void onDestroy(){

		// One unregister call removes the receiver from all six actions it was registered for.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(rideEventReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Swaps the arrived button for the start button and hides the arrival time, since pickup has
	 * happened.
	 */
	public void onArrivedState(){
        globals.rideArrived = true;
		rideArrivedButton.setEnabled(false);
		rideArrivedButton.setVisibility(View.INVISIBLE);

		rideStartButton.setEnabled(true);
		rideStartButton.setVisibility(View.VISIBLE);
		globals.status = 4;
        arrivalTimeText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Disables cancel and swaps the start button for the end button. onCreate's "started" path
	 * calls onArrivedState first, so the arrived button is hidden too.
	 */
	public void onStartedState(){
        globals.rideStarted = true;
        arrivalTimeText.setVisibility(View.INVISIBLE);
        addressText.setVisibility(View.INVISIBLE);
		cancelRideButton.setEnabled(false);//disable cancel as soon as the ride starts
		rideStartButton.setEnabled(false);
		rideStartButton.setVisibility(View.INVISIBLE);

		rideEndButton.setEnabled(true);
		rideEndButton.setVisibility(View.VISIBLE);
		globals.status = 5;
	}

	/**
	 * Opens the review screen with FLAG_ACTIVITY_CLEAR_TOP; this activity does not call finish.
	 */
	public void onEndedState(){
        globals.rideEnded = true;
		globals.status = 6;

		Intent intent = new Intent(this, ReviewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * The button is the only way to close the dialog, and its listener receives this activity.
	 */
	public void showArrivedDialog(){
		String title = "Ride Arrived!";
		String message = "Your ride is waiting for you";


		if(globals.devLocale.matches("pt")){
			title = "Chegou!";
			message = "Sua carona já está te esperando.";
		}
		else if(globals.devLocale.matches("es")){
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Ok", new MapViewPrimaryClickListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The text is English for every language.
	 */
	public void showStartingDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Ride Starting!");
		builder.setMessage("Your ride is starting")
		.setCancelable(false)
		.setPositiveButton("Ok", new MapViewSecondaryClickListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Unlike the other dialogs, this one has a Spanish text set as well.
	 */
	public void showEndedDialog(){
		String title = "Ride Ended!";
		String message = "Your ride's over!";
		String buttonText = "Tell us how it was!";

		if(globals.devLocale.matches("pt")){
			title = "A carona chegou ao fim";
			message = "A sua carona terminou, até logo!";
			buttonText = "Conte-nos como foi";
		}
		else if(globals.devLocale.matches("es")){
			title = "Fin del vijaje!";
			message = "Tu viaje se terminó, hasta la proxima!";
			buttonText = "¿Dinos cómo fue tu viaje?";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(buttonText, new MapViewTertiaryClickListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Portuguese varies the button text by globals.driver; the English text is the same for both
	 * roles.
	 */
	public void showCancelDialog(){
		String title = "Cancel Ride?";
		String message = "Are you sure you want to cancel your ride?";

		String buttons = "Call and let your driver know";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if(globals.devLocale.matches("pt")){
			title = "Cancelar Carona?";
			message = "Você tem certeza que deseja cancelar a carona?";
			
			if(globals.driver){
				buttons = "avise o passageiro";	
			}
			else {
				buttons = "avise o motorista";
			}
			
		}
		else if(globals.devLocale.matches("es")){
		}
		
		builder.setTitle(title);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(buttons, new MapViewResetClickListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Tags the intent with the message "fromCancel"; this activity is left on the back stack.
	 */
	public void goToSetup(){

		Intent setupIntent = new Intent(this, SetupActivity.class);
		setupIntent.putExtra("message", "fromCancel");
		startActivity(setupIntent);
	}
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is needed
	 * and the user still has to press call.
	 */
	public void callDriver(){
		String toDial = "tel:" + globals.otherUserPhone;
		Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(toDial));
		startActivity(dial);
		//no need to finish activity
	}

	/**
	 * The message is prefilled through the "sms_body" extra that messaging apps read.
	 */
	public void textDriver(){
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("sms: " + globals.otherUserPhone));
		String message = "Your ride has arrived!";


		if(globals.devLocale.matches("pt")){
			message = "Sua carona chegou!";
		}
		else if(globals.devLocale.matches("es")){
		}
		smsIntent.putExtra("sms_body", message);
		startActivity(smsIntent);
		//no need to finish activity
	}
	/**
	 * Returns true once the host name resolves. Any exception, including an unknown host, returns
	 * false. The lookup blocks until DNS answers.
	 */
	public boolean hasInternet(){
		InetAddress intAd;
		try {
			 intAd = InetAddress.getByName(ServerAddress.host("google.com"));
			if(!intAd.equals("")){
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}
}
