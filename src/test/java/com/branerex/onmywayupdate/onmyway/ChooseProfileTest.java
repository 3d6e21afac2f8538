/*
 * Drives the choose and profile screens end to end: each test launches MainActivity in the Host,
 * waits in virtual time with host.until for ChooseActivity to be ready, then acts on it. Results
 * are checked in the Globals singleton, on the screen's views, and in the replacement server's
 * request log through requested, count and call.
 */
package com.branerex.onmywayupdate.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The choose screen and the profile. */
public class ChooseProfileTest extends AppTest {

	/**
	 * Ready means the driver button is enabled and a session id is held, within 20000 virtual ms.
	 */
	ChooseActivity located() {
		host.launch(MainActivity.class);
		ChooseActivity choose = await(ChooseActivity.class);
		assertTrue(host.until(() -> choose.driverButton.isEnabled() && choose.appState.sessionId != null, 20000));
		return choose;
	}

	@Test
	public void locatesGreetsAndCreatesTheUser() throws Exception {
		ChooseActivity choose = located();
		Globals globals = Globals.getInstance();
		assertEquals("1 Dr Carlton B Goodlett Pl, San Francisco, CA 94102, USA", globals.startAddress);
		assertEquals("San Francisco", globals.startCity);
		assertEquals("CA", globals.startState);
		assertTrue(globals.useCurrentLocation);
		assertEquals("Welcome Ann!", ((TextView) choose.findViewById(R.id.user_name)).getText().toString());
		assertTrue(choose.passengerButton.isEnabled());
		String create = server.requests().stream().filter(r -> r.contains("user/create")).findFirst().get();
		// Each logged request is the path, a space, then the JSON body, so the text after the
		// first space is the body the app sent.
		JSONObject sent = new JSONObject(create.substring(create.indexOf(' ') + 1));
		// fb.name is "Ann Rider", yet only "Ann" is expected in the request and in the greeting.
		assertEquals("Ann", sent.getString("name"));
		assertEquals("+14155550123", sent.getString("phone"));
		assertEquals("en", sent.getString("devlocale"));
		assertEquals(globals.devToken, sent.getString("devtoken"));
		assertFalse(globals.devToken.isEmpty());
		// The session id the app stored must be one the server accepts, answering status 200.
		assertEquals(200, call("location/update", "{sessionid:'" + globals.sessionId + "'}").getInt("status"));
	}

	@Test
	public void aReplyReachesItsHandlerThoughTheHeapIsCollectedWhileItWaits() throws Exception {
		ChooseActivity choose = located();
		// Cleared first so that the wait below can only succeed through this new reply.
		choose.appState.startAddress = null;
		choose.fetchAddress(null);
		// Real time passes, so the reply can arrive and sit queued for the main looper before the
		// collection runs.
		Thread.sleep(500); // the reply comes back and waits for the main looper
		System.gc();
		assertTrue(host.until(() -> choose.appState.startAddress != null, 2000));
	}

	@Test
	public void locationThatComesLateIsWaitedForWhileTheScreenRuns() {
		LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// With no last known fix, the screen opens with the driver button still disabled.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		host.launch(MainActivity.class);
		ChooseActivity choose = await(ChooseActivity.class);
		assertFalse(choose.driverButton.isEnabled());
		// The fix arrives only after launch, and the wait shows the running screen picks it up.
		host.setLocation(37.7793, -122.4193);
		assertTrue(host.until(() -> choose.driverButton.isEnabled(), 20000));
		assertTrue(choose.appState.useCurrentLocation);
		assertEquals("1 Dr Carlton B Goodlett Pl, San Francisco, CA 94102, USA", choose.appState.startAddress);
	}

	@Test
	public void placeWithoutAKnownAddressStillOpensTheChoice() {
		host.setLocation(36.5, -124.5);
		ChooseActivity choose = located();
		assertTrue(choose.passengerButton.isEnabled());
		assertEquals(View.GONE, choose.progressBar.getVisibility());
	}

	@Test
	public void destroyedChoiceNoLongerCreatesTheUser() {
		ChooseActivity choose = located();
		long creates = count("user/create");
		choose.finish();
		// settle lets the Host see the finishing activity and destroy it before the broadcast is
		// sent.
		host.settle();
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("localUserIdReceived"));
		host.run(2000);
		assertEquals(creates, count("user/create"));
	}

	@Test
	public void gpsOffOffersTheLocationSettings() {
		LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.launch(MainActivity.class);
		await(ChooseActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your GPS seems to be disabled, do you want to enable it?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// The settings intent names no app class, so the Host records it in outsideIntents.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outsideIntents.get(0).getAction());

		relaunch(ChooseActivity.class);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		// Declining on a fresh ChooseActivity closes the dialog and starts nothing, so
		// outsideIntents stays at one.
		second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertFalse(second.isShowing());
		assertEquals(1, host.outsideIntents.size());
	}

	@Test
	public void refusedCheckRetriesFiveTimesThenOffersToRetry() throws Exception {
		Globals globals = Globals.getInstance();
		globals.userId = USER;
		globals.userName = "Ann";
		// With the user preset and the server stopped, launching ChooseActivity directly makes its
		// check requests fail.
		server.stop();
		host.launch(ChooseActivity.class);
		assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network not connected", shadowOf(dialog).getTitle().toString());
		assertEquals(0, globals.failCount);

		assertEquals(7, ShadowLog.getLogsForTag("omg android").size());

		// A new server where the user already exists, so the retry's user/check finds them.
		serve(true, true);
		String session = signUp(USER, "Ann");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.until(() -> globals.sessionId != null, 20000));
		assertTrue(globals.returningUser);
		assertTrue(requested("user/check"));
		// The app must hold its own session, not the one the outside signUp received.
		assertFalse(session.equals(globals.sessionId));
	}

	@Test
	public void namelessPersonIsAskedForAgainThenCreated() {
		// An empty name shows the popup, and user/create is sent only later.
		System.setProperty("fb.name", "");
		host.launch(MainActivity.class);
		ChooseActivity choose = await(ChooseActivity.class);
		assertEquals(View.VISIBLE, choose.popupView.getVisibility());
		assertFalse(requested("user/create"));
		assertTrue(host.until(() -> requested("user/create"), 20000));
		assertEquals(View.INVISIBLE, choose.popupView.getVisibility());
	}

	@Test
	public void driveAndRideOpenTheSetupInTheirRole() {
		ChooseActivity choose = located();
		choose.driverButton.performClick();
		assertTrue(Globals.getInstance().driver);
		// Back then settle lets the Host pop SetupActivity and resume the choice, so the next
		// click lands on the top screen.
		await(SetupActivity.class).onBackPressed();
		host.settle();
		choose.passengerButton.performClick();
		assertFalse(Globals.getInstance().driver);
		await(SetupActivity.class);
	}

	@Test
	public void profileSavesWhatWasTypedAndOpensTheSearch() throws Exception {
		located().findViewById(R.id.profilesettings).performClick();
		ProfileActivity profile = await(ProfileActivity.class);
		assertEquals("Ann", ((EditText) profile.findViewById(R.id.yourname)).getText().toString());
		((EditText) profile.findViewById(R.id.carmake)).setText("Volvo");
		((EditText) profile.findViewById(R.id.creditcardnumber)).setText("4111");
		profile.findViewById(R.id.savebutton).performClick();
		await(SetupActivity.class);
		assertTrue(host.until(() -> requested("set/profile"), 5000));
		// settle lets the set/profile request finish before get/profile reads the stored fields
		// back.
		host.settle();
		JSONObject stored = call("get/profile", "{userid:'" + USER + "'}");
		assertEquals("Volvo", stored.getString("yourCarMake"));
		assertEquals("4111", stored.getString("yourCCNum"));
		assertEquals("Ann", stored.getString("yourName"));
	}

	@Test
	public void profileSpeaksPortugueseAndSpanish() {
		Locale english = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("pt", "BR"));
			located().findViewById(R.id.profilesettings).performClick();
			ProfileActivity profile = await(ProfileActivity.class);
			assertEquals("Salvar", ((Button) profile.findViewById(R.id.savebutton)).getText().toString());
			assertEquals("Seu Nome", ((EditText) profile.findViewById(R.id.yourname)).getHint().toString());

			Locale.setDefault(new Locale("es"));
			// relaunch gives a new ChooseActivity, and the wait requires a ProfileActivity other
			// than the Portuguese one.
			relaunch(ChooseActivity.class).findViewById(R.id.profilesettings).performClick();
			assertTrue(host.until(() -> host.top() != profile && host.top() instanceof ProfileActivity, 5000));
			assertEquals("Guardar", ((Button) host.top().findViewById(R.id.savebutton)).getText().toString());
		} finally {
			// Restored so that later tests resolve their resources in the default language again.
			Locale.setDefault(english);
		}
	}
}

