/*
 * Launches MainActivity after setting the person's state on the test server with signUp, call and
 * serve, then checks which screen await yields and what Globals holds. It covers registration,
 * waiting-list banners, resuming a search or a ride in its state, the offline pop-up, partial
 * replies given straight to the response handlers, and the stored profile.
 */
package com.branerex.onmywayupdate.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** What the app does at its start with what the server knows of the person. */
public class ServerStateTest extends AppTest {

	@Test
	public void newPersonRegistersAndChoosesARole() {
		host.launch(MainActivity.class);
		await(ChooseActivity.class);
		// The GCM registration is kept in the "MainActivity" preferences with a non-empty id and
		// appVersion 1. The start also asks the server for state and profile.
		SharedPreferences gcm = host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		assertFalse(gcm.getString("registration_id", "").isEmpty());
		assertEquals(1, gcm.getInt("appVersion", 0));
		assertTrue(requested("get/state"));
		assertTrue(requested("get/profile"));
	}

	@Test
	public void notApprovedOrNotLiveOpensTheWaitingScreen() throws Exception {
		signUp(USER, "Ann");
		// Each serve flag pair leads the person to NotActive with its own banner: (true, false)
		// shows waitlist and (false, true) shows notlive.
		serve(true, false);
		signUp(USER, "Ann");
		host.launch(MainActivity.class);
		ImageView banner = (ImageView) await(NotActive.class).findViewById(R.id.statusbanner);
		assertEquals(R.drawable.waitlist, shadowOf(banner.getDrawable()).getCreatedFromResId());

		serve(false, true);
		signUp(USER, "Ann");
		banner = (ImageView) relaunch(NotActive.class).findViewById(R.id.statusbanner);
		assertEquals(R.drawable.notlive, shadowOf(banner.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void searchingPersonReturnsToTheSearch() throws Exception {
		String session = signUp(USER, "Ann");
		// A server-side search resumes in "searching" mode with location updates running.
		call("ride/needed", "{sessionid:'" + session + "', srclocation:{lat:37.7793,lng:-122.4193}, dstlocation:{lat:37.8087,lng:-122.4098}}");
		host.launch(MainActivity.class);
		assertEquals("searching", await(SetupActivity.class).mode);
		assertTrue(Globals.getInstance().updatingLocation);
	}

	@Test
	public void pairedPersonReturnsToTheRideInItsState() throws Exception {
		String passenger = signUp(USER, "Ann");
		String driver = signUp("2002", "Bob Driver");
		// A passenger search and a driver offer pair the two, so the passenger starts on the map
		// with ride 1 and driver false.
		call("ride/needed", "{sessionid:'" + passenger + "', srclocation:{lat:37.7793,lng:-122.4193}, dstlocation:{lat:37.8087,lng:-122.4098}}");
		call("ride/available", "{sessionid:'" + driver + "', srclocation:{lat:37.7880,lng:-122.4075}}");
		host.launch(MainActivity.class);
		MapViewActivity map = await(MapViewActivity.class);
		assertEquals("Bob Driver", ((TextView) map.findViewById(R.id.other_user_name)).getText().toString());
		assertEquals("1", Globals.getInstance().rideId);
		assertFalse(Globals.getInstance().driver);

		// After each partner event, a relaunched map carries the event as its "message" extra and
		// status moves on: arrived gives 4 and started gives 5.
		call("ride/arrived", "{sessionid:'" + driver + "', rideid:'1'}");
		assertEquals("arrived", relaunch(MapViewActivity.class).getIntent().getStringExtra("message"));
		assertEquals(4, Globals.getInstance().status);

		call("ride/start", "{sessionid:'" + driver + "', rideid:'1'}");
		assertEquals("started", relaunch(MapViewActivity.class).getIntent().getStringExtra("message"));
		assertEquals(5, Globals.getInstance().status);
	}

	@Test
	public void noNetworkOffersToTryAgain() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and the server set to a .invalid host, start opens
		// NotConnectedPopUp without asking get/state.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		System.setProperty("omw.server", "http://offline.invalid");
		host.launch(MainActivity.class);
		NotConnectedPopUp popUp = await(NotConnectedPopUp.class);
		assertFalse(requested("get/state"));

		// The server property is reset before try again, or the retry would go to the unreachable
		// host again.
		System.setProperty("omw.server", base);
		popUp.findViewById(R.id.try_again).performClick();
		await(ChooseActivity.class);
		assertTrue(popUp.isFinishing());
	}

	@Test
	public void popUpWithoutAScreenToReturnToCloses() {
		NotConnectedPopUp popUp = host.launch(NotConnectedPopUp.class);
		// Opened on its own, the pop-up's try again just finishes it.
		popUp.tryAgainButton.performClick();
		assertTrue(popUp.isFinishing());
	}

	@Test
	public void repliesWithoutTheirResultOrPartsAreStillRead() throws Exception {
		MainActivity main = host.launch(MainActivity.class);
		await(ChooseActivity.class);
		// Neither reply has a result field, yet both are read: rideState 2 sets status 2 and
		// rideActive, and a lone car make is stored.
		new StatusResponseHandler(main).onSuccess(new JSONObject("{rideState:2}"));
		assertEquals(2, Globals.getInstance().status);
		assertTrue(Globals.getInstance().rideActive);
		new ProfileResponseHandler(main).onSuccess(new JSONObject("{yourCarMake:'Volvo'}"));
		assertEquals("Volvo", Globals.getInstance().yourCarMake);
	}

	@Test
	public void storedProfileReachesTheProfileScreen() throws Exception {
		signUp(USER, "Ann");
		// The profile is stored on the server before launch, so it reaches Globals at start and
		// fills the profile screen's fields.
		call("set/profile", "{userid:'" + USER + "', yourName:'Ann Rider', yourCarMake:'Volvo', yourCCNum:'4111'}");
		host.launch(MainActivity.class);
		ChooseActivity choose = await(ChooseActivity.class);
		assertEquals("Volvo", Globals.getInstance().yourCarMake);
		choose.findViewById(R.id.profilesettings).performClick();
		ProfileActivity profile = await(ProfileActivity.class);
		assertEquals("Ann Rider", ((EditText) profile.findViewById(R.id.yourname)).getText().toString());
		assertEquals("4111", ((EditText) profile.findViewById(R.id.creditcardnumber)).getText().toString());
	}
}
