/*
 * Gets the app ready and then hands the user to the screen that matches their ride status.
 * onCreate hides both fragments and calls checkConnectivity, which either shows a no-connection
 * popup or runs initSessionAndGcm: that loads a stored push registration ID or requests a new one
 * in the background, then opens the Facebook session. syncProfile posts the user ID for the ride
 * state and sends the stored profile fields. handleServerState starts the matching activity and
 * finishes this one, but only once both servicesReady and stateReady are true. Data moves through
 * the shared Globals singleton (userId, devToken, status, profile fields).
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	/**
	 * Process-wide singleton shared with the other activities; holds the user's ID, device token,
	 * ride status and profile fields.
	 */
	Globals globals;
	ProgressBar loadingIndicator;
	StringEntity requestEntity;
	com.loopj.android.http.AsyncHttpClient httpClient;
	// replies reach a handler through a weak reference only: each handler is held here
	StatusResponseHandler statusHandler;
	ProfileResponseHandler profileHandler;
	private UiLifecycleHelper uiLifecycleHelper;
	boolean sessionOpen;
	/**
	 * Created when the field is initialised with this activity, so it exists before onCreate
	 * passes it to UiLifecycleHelper.
	 */
	private Session.StatusCallback sessionStatusCallback = new SessionStatusCallback(this);
	/**
	 * Index 0 is the splash fragment and index 1 the selection fragment; both are looked up in
	 * onCreate and toggled by showFragment.
	 */
	private Fragment[] fragments = new Fragment[2];
	/**
	 * True only between onResume and onPause; onSessionStateChanged ignores session changes while
	 * it is false.
	 */
	private boolean resumed = false;
	private String stateUrl = "https://203.0.113.84/omw/api.php/get/state";
	/**
	 * Keeps handleServerState from launching a second activity when it is called again after the
	 * handoff.
	 */
	boolean transitionHandled;
	Context appContext;
	/**
	 * Together with stateReady, this gates the handoff in handleServerState; onCreate resets both
	 * to false.
	 */
	boolean servicesReady;
	boolean stateReady;
	GoogleCloudMessaging gcmClient;
	String registrationId;
	String senderId = "YOUR_GCM_SENDER_ID";
	boolean localUserIdNeeded = false;

	/**
	 * Registered in onCreate for the "localUserIdNeeded" action and unregistered in onDestroy; the
	 * two calls must stay paired.
	 */
	private BroadcastReceiver localUserIdReceiver = new MainReceiver(this);
	
	/**
	 * Returns the cached push registration ID, or "" when none is stored or it was saved under
	 * another app versionCode. An empty result makes initSessionAndGcm request a new one. Example:
	 * ID saved under versionCode 3 and app now at 4 gives "".
	 */
	private String loadRegistrationId(Context pContext) {
		// Get the registration ID in shared preferences, if any, and return it
		SharedPreferences vPrefs = getGcmPreferences(pContext);
		String vRegisteredId = vPrefs.getString("registration_id", "");
		if (vRegisteredId.isEmpty()) {
			Log.i("gcm stuff onmyway", "Registration not found.");
			return "";
		}

		// If the stored id is not from the same app version return an empty ID.
		int registeredVersion = vPrefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(pContext);
		if (registeredVersion != currentVersion) {
			Log.i("gcm stuff onmyway", "App version changed.");
			return "";
		} else {
			// Only a valid cached ID is copied into the shared device token; the empty cases leave
			// globals.devToken untouched.
			globals.devToken = vRegisteredId;
			System.out.println("stored reg id: " + vRegisteredId);
			System.out.println("stored reg id: " + globals.devToken);
		}
		return vRegisteredId;
	}
	
	/**
	 * Shows the fragment at pFragmentIndex and hides every other fragment in one transaction. The
	 * back-stack entry is optional; every caller here passes false.
	 */
	private final void showFragment(final int pFragmentIndex, final boolean pAddToBackStack) {
		final FragmentManager vFragmentManager = getSupportFragmentManager();
		final FragmentTransaction vTransaction = vFragmentManager.beginTransaction();
		for (int vCounter = 0; vCounter < fragments.length; vCounter++) {
			if (vCounter == pFragmentIndex) {
				vTransaction.show(fragments[vCounter]);
			} else {
				vTransaction.hide(fragments[vCounter]);
			}
		}
		if (pAddToBackStack) {
			vTransaction.addToBackStack(null);
		}
		vTransaction.commit();
	}
	
	/**
	 * Counterpart of loadRegistrationId: stores the ID together with the current versionCode, so a
	 * later app update makes the stored ID read as missing. commit() writes synchronously.
	 */
	void storeRegistrationId(Context pContext, String pRegistrationID) {

		SharedPreferences vPrefs = getGcmPreferences(pContext);
		int vVersion = getAppVersion(pContext);
		Log.i("gcm stuff onmyway", "Saving regId on app version " + vVersion);
		SharedPreferences.Editor vEditor = vPrefs.edit();
		vEditor.putString("registration_id", pRegistrationID);
		vEditor.putInt("appVersion", vVersion);
		vEditor.commit();
	}
	
	/**
	 * Runs only while resumed. It pops every back-stack entry, then shows the selection fragment
	 * for an open session or the splash fragment for a closed one. Other states, such as opening,
	 * leave the fragments as they are.
	 */
	void onSessionStateChanged(final Session pSession, final SessionState pState, final Exception pException) {
		if (resumed) {
			final FragmentManager vFragmentManager = getSupportFragmentManager();
			// Get the number of entries in the back stack
			final int vBackStackSize = vFragmentManager.getBackStackEntryCount();

			// Clear the back stack
			for (int vCounter = 0; vCounter < vBackStackSize; vCounter++) {
				vFragmentManager.popBackStack();
			}

			// Check the session state and commit the appropriate fragment
			if (pState.isOpened()) {
				// Show the selection fragment
				showFragment(1, false);
				// Set the flag to true
				sessionOpen = true;

			} else if (pState.isClosed()) {
				// Set the flag to false
				sessionOpen = false;
				// Show the splash fragment
				showFragment(0, false);
			}
		}
	}

	/**
	 * pContext is not used; the file name comes from the class's simple name, so renaming the
	 * class would start a new, empty preferences file and lose the stored ID.
	 */
	private SharedPreferences getGcmPreferences(Context pContext) {
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Wraps the checked lookup failure in an unchecked exception, so callers need no try block.
	 */
	private static int getAppVersion(Context pContext) {
		try {
			PackageInfo vPackageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			return vPackageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException pException) {
			throw new RuntimeException("Could not get package name: " + pException);
		}
	}

	/**
	 * Counts any active network as connected; it does not check whether that network currently
	 * carries traffic.
	 */
	private boolean isNetworkConnected() {
		final ConnectivityManager vConnectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo vActiveNetwork = vConnectionManager.getActiveNetworkInfo();
		return vActiveNetwork != null;
	}

	/**
	 * Can be called any number of times; it acts only once both readiness flags are set and only
	 * on the first such call. Status 1 goes to SetupActivity with message "searching". Statuses 2
	 * to 5 go to MapViewActivity with a "source" extra, plus "message" for 4 and 5. Statuses 0, 6
	 * and any other value go to ChooseActivity. Statuses 1 to 5 also start globals updating with
	 * the same argument.
	 */
	final void handleServerState() {
		System.out.println("get status sessionid: " + globals.sessionId);
		
		// once both flags are set, open the activity matching the ride status (only once)
		if (servicesReady && stateReady) {
			
			if (!transitionHandled) {
				transitionHandled = true;
				Intent intent = null;
				
				if (globals.status == 0) {
	
					intent = new Intent(MainActivity.this, ChooseActivity.class);
					
				} else if (globals.status == 1) {
					
					intent = new Intent(MainActivity.this, SetupActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("message", "searching");
					intent.putExtras(bundle);
					globals.startUpdating(20000);
					
				} else if (globals.status == 2) {
						
					intent = new Intent(MainActivity.this, MapViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("source", "getStatus found ride");
					intent.putExtras(bundle);
					globals.startUpdating(20000);
						
				} else if (globals.status == 3) {
					
					intent = new Intent(MainActivity.this, MapViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("source", "getStatus waiting for ride");
					intent.putExtras(bundle);
					globals.startUpdating(20000);
					
				} else if (globals.status == 4) {
	
					intent = new Intent(MainActivity.this, MapViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("message", "arrived");
					bundle.putString("source", "getStatus ride arrived");
					intent.putExtras(bundle);
					globals.startUpdating(20000);
	
				} else if (globals.status == 5) {
	
					intent = new Intent(MainActivity.this, MapViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("message", "started");
					bundle.putString("source", "getStatus ride started");
					intent.putExtras(bundle);
					globals.startUpdating(20000);
					
				} else if (globals.status == 6) {
							
					intent = new Intent(MainActivity.this, ChooseActivity.class);
					
				} else {
					intent = new Intent(MainActivity.this, ChooseActivity.class);
				}
				System.out.println("transition handled");
				// finish() takes this activity out of the stack, so going back from the started
				// screen does not return here.
				startActivity(intent);
				finish();
			} // transition handled end
		} // services & state ready end
	}
	
	/*
	 * Shows the Play services error dialog, or finishes if the device is not supported.
	 */	
	private boolean checkPlayServices() {
		// Any non-success code returns false. A recoverable one shows the platform's fix-it
		// dialog; an unrecoverable one finishes the activity.
		int vResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (vResultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(vResultCode)) {
				GooglePlayServicesUtil.getErrorDialog(vResultCode, this, 9000).show();
			} else {
				Log.i("com.branerex.onmywayupdate.onmyway", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Registers the application with GCM servers asynchronously.
	 */
	private void registerInBackground() {
		GcmRegisterTask rt = new GcmRegisterTask(MainActivity.this);
		// The three nulls fill AsyncTask's varargs execute; the task receives this activity so it
		// can reach the fields above.
		rt.execute(null, null, null);
	}
	
	/**
	 * Copies the registrationId field into the shared device token so later requests can send it.
	 */
	final void updateRegistrationId() {
		globals.devToken = registrationId;
		System.out.println("Registration ID: " + registrationId);
	}
		
	@Override
	protected void onResumeFragments() {

		// Runs after the fragments resume. Without an open session it forces the splash fragment;
		// with one it changes only the flag, so the fragment set by onSessionStateChanged stays.
		super.onResumeFragments();

		// Get the current active session
		final Session vSession = Session.getActiveSession();

		// Check the current session flag to show the relevant fragment
		if ((vSession != null) && vSession.isOpened()) {
			// Session is open. Update flag
			sessionOpen = true;
		} else {
			// Session isn't open, update the flag and show the splash screen
			sessionOpen = false;
			showFragment(0, false);
		}

	}

	/**
	 * Push registration runs only if Play services is available. The Facebook session is opened in
	 * either case, and the true argument lets the SDK show its login UI.
	 */
	public void initSessionAndGcm() {
		if (checkPlayServices()) {
			gcmClient = GoogleCloudMessaging.getInstance(this);
			registrationId = loadRegistrationId(appContext);

			if (registrationId.isEmpty()) {
				registerInBackground();
			}
		}
		
		Session.openActiveSession(this, true, new SessionOpenedCallback(this));
	}
	
	/**
	 * Sends two independent asynchronous posts for globals.userId: one to the state URL, whose
	 * reply goes to StatusResponseHandler, and one carrying the profile fields to
	 * ProfileResponseHandler. A new client replaces the old one on each call.
	 */
	public void syncProfile() {
		
		if (httpClient != null) {
			httpClient = null;
		}
		httpClient = new com.loopj.android.http.AsyncHttpClient();
		JSONObject params = new JSONObject();
		try {
			params.put("userid", globals.userId);
		} catch (JSONException e) {
			System.out.println(e);
			// A failure building the first request returns early, so the profile request is also
			// skipped.
			return;
		}
		try {
			requestEntity = new StringEntity(params.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		requestEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
		// The handler is assigned into the field inside the call, which keeps it reachable for the
		// weak reference noted above.
		httpClient.post(null, ServerAddress.of(stateUrl), requestEntity, "application/json", statusHandler = new StatusResponseHandler(this));
		
		com.loopj.android.http.AsyncHttpClient profileClient = new com.loopj.android.http.AsyncHttpClient();
		// Only fields that are non-null and not the "" literal are added, so unset values are left
		// out of the JSON body instead of being sent as nulls.
		JSONObject profileParams = new JSONObject();
		try {
			profileParams.put("userid", globals.userId);
			
			if (globals.yourName != null) {
				if (globals.yourName != "") {
					profileParams.put("yourName", globals.yourName);
				}	
			}
			if (globals.yourHomeAddress != null) {
				if (globals.yourHomeAddress != "") {
					profileParams.put("yourHomeAddress", globals.yourHomeAddress);
				}	
			}
			if (globals.yourWorkCompany != null) {
				if (globals.yourWorkCompany != "") {
					profileParams.put("yourWorkCompany", globals.yourWorkCompany);
				}	
			}
			if (globals.yourWorkAddress != null) {
				if (globals.yourWorkAddress != "") {
					profileParams.put("yourWorkAddress", globals.yourWorkAddress);
				}	
			}
			if (globals.yourPhone != null) {
				if (globals.yourPhone != "") {
					profileParams.put("yourPhone", globals.yourPhone);
				}	
			}
			if (globals.yourEmail != null) {
				if (globals.yourEmail != "") {
					profileParams.put("yourEmail", globals.yourEmail);
				}	
			}
			if (globals.yourCCNum != null) {
				if (globals.yourCCNum != "") {
					profileParams.put("yourCCNum", globals.yourCCNum);
				}	
			}
			if (globals.yourCCExpiry != null) {
				if (globals.yourCCExpiry != "") {
					profileParams.put("yourCCExpiry", globals.yourCCExpiry);
				}	
			}
			if (globals.yourCCCvc != null) {
				if (globals.yourCCCvc != "") {
					profileParams.put("yourCCCvc", globals.yourCCCvc);
				}	
			}
			if (globals.yourCarMake != null) {
				if (globals.yourCarMake != "") {
					profileParams.put("yourCarMake", globals.yourCarMake);
				}	
			}
			if (globals.yourCarModel != null) {
				if (globals.yourCarModel != "") {
					profileParams.put("yourCarModel", globals.yourCarModel);
				}	
			}
			if (globals.yourCarColor != null) {
				if (globals.yourCarColor != "") {
					profileParams.put("yourCarColor", globals.yourCarColor);
				}	
			}
			if (globals.yourCarYear != null) {
				if (globals.yourCarYear != "") {
					profileParams.put("yourCarYear", globals.yourCarYear);
				}	
			}
			if (globals.yourCarLicensePlates != null) {
				if (globals.yourCarLicensePlates != "") {
					profileParams.put("yourCarLicensePlates", globals.yourCarLicensePlates);
				}	
			}
			if (globals.yourLicenseNumber != null) {
				if (globals.yourLicenseNumber != "") {
					profileParams.put("yourLicenseNumber", globals.yourLicenseNumber);
				}	
			}
			if (globals.yourLicenseState != null) {
				if (globals.yourLicenseState != "") {
					profileParams.put("yourLicenseState", globals.yourLicenseState);
				}	
			}
			if (globals.yourLicenseExpiry != null) {
				if (globals.yourLicenseExpiry != "") {
					profileParams.put("yourLicenseExpiry", globals.yourLicenseExpiry);
				}	
			}
			if (globals.yourInsuranceCompany != null) {
				if (globals.yourInsuranceCompany != "") {
					profileParams.put("yourInsuranceCompany", globals.yourInsuranceCompany);
				}	
			}
			if (globals.yourInsurancePolicyNumber != null) {
				if (globals.yourInsurancePolicyNumber != "") {
					profileParams.put("yourInsurancePolicyNumber", globals.yourInsurancePolicyNumber);
				}	
			}
			if (globals.yourInsurancePolicyExpiry != null) {
				if (globals.yourInsurancePolicyExpiry != "") {
					profileParams.put("yourInsurancePolicyExpiry", globals.yourInsurancePolicyExpiry);
				}	
			}
									
		} catch (JSONException e) {
			System.out.println(e);
			return;
		}
		// the payload holds card and licence data, so it is not logged
		System.out.println("sending in set profile");
		try {
			// The three-argument form encodes the body as UTF-8; the content-type header is then
			// set explicitly as well.
			StringEntity profileEntity = new StringEntity(profileParams.toString(), "application/json", "UTF-8");
			profileEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
			
			profileClient.post(null, ServerAddress.of("https://203.0.113.84/omw/dev/api.php/get/profile"), profileEntity, "application/json", profileHandler = new ProfileResponseHandler(this));	
	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the popup and stops only when both checks fail. If either succeeds, start-up goes on
	 * with the session and push setup.
	 */
	public void checkConnectivity () {
		System.out.println("network: " + isNetworkConnected() + "internet: " + isInternetReachable());
		
		// no network and no internet
		if (!isInternetReachable() && !isNetworkConnected()) {
	
			// load a popup saying no network access
			Intent notConnectedPopUp = new Intent(MainActivity.this, NotConnectedPopUp.class);
			// Tells the popup which activity opened it.
			notConnectedPopUp.putExtra("baseClass", "MainActivity");
			startActivity(notConnectedPopUp);

			return;
		}
		initSessionAndGcm();
	}
	
	/**
	 * A successful name lookup counts as reachable. Any exception, including an unknown host or a
	 * lookup the platform refuses to run, gives false.
	 */
	public boolean isInternetReachable()
	{
	    try {
	        InetAddress ipAddr = InetAddress.getByName(ServerAddress.host("google.com"));

	        if(ipAddr.equals("")) {
	            return false;
	        } else {
	            return true;
	        }
	    } catch (Exception e) {
	        return false;
	    }
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the Facebook helper, so login results reach the active session.
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must declare the loading ProgressBar and both fragment IDs; the lookups below
		// depend on them.
		setContentView(R.layout.activity_main);
		
		globals = Globals.getInstance();
		String locale = java.util.Locale.getDefault().getLanguage();
		System.out.println("device locale: " + locale);
		globals.devLocale = locale;
		System.out.println("Globals locale: " + globals.devLocale);
		
		transitionHandled = false;
		
		loadingIndicator = (ProgressBar) findViewById(R.id.loading);
		loadingIndicator.setVisibility(View.GONE);
		
		servicesReady = false;
		stateReady = false;
		appContext = getApplicationContext();
		
		// Facebook session lifecycle
		uiLifecycleHelper = new UiLifecycleHelper(this, sessionStatusCallback);
		// Must run before the fragments are used and before checkConnectivity opens the session,
		// so the helper is in place for session callbacks.
		uiLifecycleHelper.onCreate(savedInstanceState);

        // look up both fragments and hide them
        final FragmentManager vFragmentManager = getSupportFragmentManager();
        fragments[0] = vFragmentManager.findFragmentById(R.id.splashFragment);
        fragments[1] = vFragmentManager.findFragmentById(R.id.selectionFragment);
        
        // Hides both fragments at start so neither shows until session state picks one.
        final FragmentTransaction vTransaction = vFragmentManager.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            vTransaction.hide(fragments[i]);
        }
        vTransaction.commit();
        
        // May start the popup activity or the session and push setup before the receiver below is
        // registered; broadcasts sent before registration are not delivered to it.
        checkConnectivity();

        LocalBroadcastManager.getInstance(this).registerReceiver(localUserIdReceiver, new IntentFilter("localUserIdNeeded"));
	}

	@Override
	public void onDestroy() {
		
		// Unregisters before teardown so the receiver cannot be called on a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localUserIdReceiver);
		
		super.onDestroy();
		uiLifecycleHelper.onDestroy();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		super.onPause();
		uiLifecycleHelper.onPause();
		// Cleared after the helper pauses so that session changes arriving while paused do not
		// touch fragments.
		resumed = false;

	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		// Returning false keeps the options menu from being shown.
		return false;

	}
	
	@Override
	public void onResume() {

		super.onResume();
		uiLifecycleHelper.onResume();
		// Checks Play services again on every resume; the result is ignored, but it can still show
		// the dialog or finish the activity.
		checkPlayServices();
		resumed = true;

	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);
		// Lets the Facebook helper save session state so it can be restored on re-creation.
		uiLifecycleHelper.onSaveInstanceState(outState);

	}

}
