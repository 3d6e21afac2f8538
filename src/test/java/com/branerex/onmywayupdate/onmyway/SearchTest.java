/*
 * Covers searching from SetupActivity, the location polling that follows, and the ride-found
 * screen. partner and call act as the other person against the test server, with NEAR and FAR as
 * the partner's positions. Checks read request bodies through sent, requested and count, and also
 * Globals flags and status, dialogs, toasts and ShadowLog tags. Stopping and restarting the server
 * with server.stop and serve simulates outages at chosen steps.
 */
package com.branerex.onmywayupdate.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Searching, the location updates and the ride-found screen; the partner is another person's app. */
public class SearchTest extends AppTest {

	/**
	 * Reads the partner name that both the ride-found and map screens show.
	 */
	String name(android.app.Activity screen) {
		return ((TextView) screen.findViewById(R.id.other_user_name)).getText().toString();
	}

	@Test
	public void passengerIsPairedWithANearbyDriver() throws Exception {
		SetupActivity setup = search(false, "Pier 39");
		// Pier 39 must arrive geocoded as dstlocation in the ride/needed body.
		assertTrue(sent("ride/needed").contains("\"dstlocation\":{\"lat\":37.8087,\"lng\":-122.4098}"));
		assertTrue(reachable(setup.cancelView) && reachable(setup.profileButton));
		assertTrue(host.until(() -> requested("location/update"), 20000));
		// The partner's nearby offer is found through the polling that starts after ride/needed.
		// That leads to the ride-found screen, a "Ride Found" notification and status 2.
		partner("ride/available", NEAR);
		RideFoundActivity found = await(RideFoundActivity.class);
		assertEquals("Bob Driver", name(found));
		assertEquals("Ride Found", host.notifications.get(0).extras.getString("android.title"));
		assertEquals(2, Globals.getInstance().status);
	}

	@Test
	public void typedStartIsGeocodedBeforeTheDestination() {
		LocationManager manager = (LocationManager) host.app.getSystemService(LocationManager.class);
		// Without a last GPS fix the start field is enabled, so the typed start has to be geocoded
		// and sent as srclocation.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		SetupActivity setup = setup(false);
		assertTrue(setup.startAddressField.isEnabled());
		setup.startAddressField.setText("1 Market St");
		setup.destAddressField.setText("Pier 39");
		setup.findRidesButton.performClick();
		assertTrue(host.until(() -> requested("ride/needed"), 20000));
		assertTrue(sent("ride/needed").contains("\"srclocation\":{\"lat\":37.7942,\"lng\":-122.395}"));
	}

	@Test
	public void driverWithoutDestinationIsPairedWithANearbyPassenger() throws Exception {
		search(true, "");
		// A driver with an empty destination sends ride/available without any dstlocation key.
		assertFalse(sent("ride/available").contains("dstlocation"));
		partner("ride/needed", NEAR);
		assertEquals("Cara Rider", name(await(RideFoundActivity.class)));
	}

	@Test
	public void driverWithDestinationSendsItAndNotOnTheNextSearchWithout() {
		SetupActivity setup = search(true, "Pier 39");
		assertTrue(sent("ride/available").contains("\"dstlocation\":{\"lat\":37.8087,\"lng\":-122.4098}"));
		setup.cancelView.performClick();
		setup.destAddressField.setText("");
		setup.findRidesButton.performClick();
		// Waits for the second ride/available. Its body must lack dstlocation, though the first
		// search's body had it, so a destination kept from the earlier search fails this.
		assertTrue(host.until(() -> count("ride/available") == 2, 20000));
		assertFalse(sent("ride/available").contains("dstlocation"));
	}

	@Test
	public void addressesThatAreNotFoundAreNotSearchedFrom() {
		LocationManager manager = (LocationManager) host.app.getSystemService(LocationManager.class);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		SetupActivity setup = setup(false);
		setup.startAddressField.setText("Nowhere Lane");
		setup.destAddressField.setText("Pier 39");
		setup.findRidesButton.performClick();
		// The button is re-enabled once the failed lookup is over. No request may name Pier, which
		// shows the destination is not geocoded when the start could not be.
		assertTrue(host.until(() -> setup.findRidesButton.isEnabled(), 20000));
		assertFalse(requested("ride/needed") || server.requests().stream().anyMatch(r -> r.contains("Pier")));

		setup.startAddressField.setText("1 Market St");
		setup.destAddressField.setText("Nowhere Lane");
		setup.findRidesButton.performClick();
		assertTrue(host.until(() -> setup.findRidesButton.isEnabled(), 20000));
		// With a good start but an unknown destination, the destination alert shows instead of a
		// search.
		assertEquals(View.VISIBLE, setup.destinationAlertView.getVisibility());
		assertFalse(requested("ride/needed"));
	}

	@Test
	public void rideWithUnreadableCoordinatesIsNotTaken() throws Exception {
		search(false, "Pier 39");
		UpdateLocationIntentService service = Robolectric.buildIntentService(UpdateLocationIntentService.class).create().get();
		service.state = Globals.getInstance();
		// The coordinates are empty strings, so the ride cannot be taken and status must stay at 1
		// instead of the 2 a found ride gives.
		new LocationUpdateHandler(service).onSuccess(new JSONObject("{reset:'0', ride:{ridestatus:'1', userid:'2002', rideid:'1',"
				+ " remotesrclocation:{lat:'', lng:''}, remotedstlocation:{lat:'', lng:''}}}"));
		assertEquals(1, Globals.getInstance().status);
	}

	@Test
	public void emptyDestinationIsRefusedBeforeAnyRequest() {
		SetupActivity setup = setup(false);
		// With no destination, the alert must show and neither an address geocode nor any ride/
		// request may be made.
		setup.findRidesButton.performClick();
		host.run(2000);
		TextView alert = (TextView) setup.findViewById(R.id.passenger_no_destination_alert);
		assertEquals(View.VISIBLE, alert.getVisibility());
		assertEquals("Please enter a destination location...", alert.getText().toString());
		assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("/maps/api/geocode/json?address") || r.contains("ride/")));
	}

	@Test
	public void missingCarOrCardLeadsToTheProfile() {
		// A driver without car details gets this dialog on the search screen, and its positive
		// button opens the profile.
		setup(true);
		AlertDialog car = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Car/Driving information", shadowOf(car).getTitle().toString());
		car.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(ProfileActivity.class);

		relaunch(ChooseActivity.class);
		// The test waits until the passenger button is enabled after relaunch, because clicking
		// earlier may do nothing.
		assertTrue(host.until(() -> ((ChooseActivity) host.top()).passengerButton.isEnabled(), 20000));
		((ChooseActivity) host.top()).passengerButton.performClick();
		await(SetupActivity.class);
		AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Credit Card on file", shadowOf(card).getTitle().toString());
		card.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(ProfileActivity.class);
	}

	@Test
	public void noPartnerInRangeOffersToRetryOrCancel() throws Exception {
		// The partner is set up far away before the search, so the search cannot pair and times
		// out into the "Ride Not Found Yet" dialog.
		partner("ride/available", FAR);
		SetupActivity setup = search(false, "Pier 39");
		assertTrue(host.until(() -> setup.searchInProgress, 90000));
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ride Not Found Yet", shadowOf(notFound).getTitle().toString());
		// Retry must send a second ride/needed.
		notFound.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.until(() -> count("ride/needed") == 2, 5000));

		// Waits for a new dialog object. The negative button must then stop the search fully, with
		// no spinner, the button enabled, updatingLocation false, and no location update over a
		// further 30000.
		assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != notFound, 90000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.loading).getVisibility());
		assertTrue(setup.findRidesButton.isEnabled());
		assertFalse(Globals.getInstance().updatingLocation);
		long updates = count("location/update");
		host.run(30000);
		assertEquals(updates, count("location/update"));
	}

	@Test
	public void cancelWhileSearchingStopsTheSearch() throws Exception {
		SetupActivity setup = search(false, "Pier 39");
		assertTrue(host.until(() -> requested("location/update"), 20000));
		// Cancelling during the search must send ride/cancel and stop polling, so a nearby partner
		// arriving later never opens the ride-found screen.
		setup.cancelView.performClick();
		assertTrue(host.until(() -> requested("ride/cancel"), 5000));
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.loading).getVisibility());
		assertFalse(Globals.getInstance().updatingLocation);
		partner("ride/available", NEAR);
		host.run(30000);
		assertFalse(host.top() instanceof RideFoundActivity);
	}

	@Test
	public void unreachableServerIsRetriedThenOffered() throws Exception {
		SetupActivity setup = setup(false);
		server.stop();
		setup.destAddressField.setText("Pier 39");
		setup.findRidesButton.performClick();
		// With the server down, the test waits for six "fail coordinates" log entries before the
		// dialog is used.
		assertTrue(host.until(() -> ShadowLog.getLogsForTag("fail coordinates").size() == 6, 60000));
		serve(true, true);
		// The server is back before the positive button is clicked. The test then waits for six
		// "needed error" entries, which end in a dialog offering "Retry Search" with the find
		// button enabled again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.until(() -> ShadowLog.getLogsForTag("needed error").size() == 6, 60000));
		assertTrue(sent("ride/needed").contains("\"dstlocation\":{\"lat\":37.8087,\"lng\":-122.4098}"));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Retry Search", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertTrue(setup.findRidesButton.isEnabled());
	}

	@Test
	public void failingUpdatesShowTheNetworkErrorOnceUntilDismissed() throws Exception {
		SetupActivity setup = search(false, "Pier 39");
		assertTrue(host.until(() -> Globals.getInstance().updatingLocation, 20000));
		server.stop();
		// readyFlag goes true together with the network error dialog.
		assertTrue(host.until(() -> setup.readyFlag, 60000));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network not connected", shadowOf(error).getTitle().toString());
		host.run(60000);
		// During 60000 of further failures the latest dialog stays the same object, so no second
		// dialog is stacked on it. Once it is dismissed, readyFlag clears and a new dialog may
		// appear.
		assertEquals(error, ShadowAlertDialog.getLatestAlertDialog());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertFalse(setup.readyFlag);
		assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != error, 60000));
	}

	@Test
	public void rideFoundDeclinesOrAccepts() throws Exception {
		RideFoundActivity found = paired(false);
		// Declining cancels the pairing and searches again in "searchingNew" mode, which needs
		// both ride/cancel and a second ride/needed.
		found.moreDriversButton.performClick();
		assertEquals("searchingNew", await(SetupActivity.class).mode);
		assertTrue(host.until(() -> requested("ride/cancel") && count("ride/needed") == 2, 5000));

		call("ride/available", "{sessionid:'" + partnerSession + "', srclocation:" + NEAR + "}");
		// A new ride-found screen must appear, distinct from the declined one, before accepting
		// leads to the map.
		assertTrue(host.until(() -> host.top() != found && host.top() instanceof RideFoundActivity, 30000));
		((RideFoundActivity) host.top()).acceptButton.performClick();
		await(MapViewActivity.class);
	}

	@Test
	public void driverTapsTheAddressToNavigate() throws Exception {
		RideFoundActivity found = paired(true);
		found.addressText.performClick();
		host.settle();
		Intent navigation = host.outsideIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		// The navigation URL starts from the driver-side position 37.788,-122.4075.
		assertTrue(navigation.getDataString().startsWith("http://maps.google.com/maps?saddr=37.788,-122.4075"));
	}

	@Test
	public void rideFoundRestoredFirstThenDestroyedHearsNoMoreCancels() {
		// The screen is launched with no pairing and finished before the cancel broadcast. The
		// test requires that no screen appears and no toast is shown.
		RideFoundActivity found = host.launch(RideFoundActivity.class);
		found.finish();
		host.settle();
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("ride-cancelled"));
		host.settle();
		assertNull(host.top());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void partnersCancelReturnsToTheSearch() throws Exception {
		paired(false);
		// A partner cancel before acceptance returns to the search in "searchingNew" mode and
		// shows a toast.
		call("ride/cancel", "{sessionid:'" + partnerSession + "', rideid:'1'}");
		assertEquals("searchingNew", await(SetupActivity.class).mode);
		assertEquals("Your ride was cancelled", ShadowToast.getTextOfLatestToast());
	}
}
