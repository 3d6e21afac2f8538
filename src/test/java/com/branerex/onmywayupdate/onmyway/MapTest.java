/*
 * Drives the map screen and the review that follows it, playing either person on this device while
 * partnerSends and call speak for the paired partner through the test server. Most tests start
 * from onMap, which pairs the two people and accepts the ride, so they begin on MapViewActivity.
 * Results are read from the Globals singleton, the server's request log, the intents and
 * notifications host records, and the dialogs Robolectric has shown. Replies arrive in the
 * background, so checks wait on host.until instead of reading state at once.
 */
package com.branerex.onmywayupdate.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

/** The ride on the map and the review; the partner is another person's app. */
public class MapTest extends AppTest {

	/**
	 * Pairs the two people in the given role, taps accept on the ride-found screen and returns the
	 * map screen that await yields. Tests that must act before acceptance call paired directly
	 * instead.
	 */
	MapViewActivity onMap(boolean driver) throws Exception {
		paired(driver).acceptButton.performClick();
		return await(MapViewActivity.class);
	}

	/**
	 * The body is "{sessionid:'<partner>', rideid:'1'" + json + "}", so a non-empty json has to
	 * start with a comma. Every call here passes "", which gives {sessionid:'…', rideid:'1'}. The
	 * test fails at once unless the server answers "success", so a rejected partner step is not
	 * mistaken for an app fault later on.
	 */
	void partnerSends(String call, String json) throws Exception {
		assertEquals("success", call(call, "{sessionid:'" + partnerSession + "', rideid:'1'" + json + "}").getString("result"));
	}

	/**
	 * Throws ClassCastException for a view that is not a TextView.
	 */
	String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The newest dialog shown with the given title. */
	AlertDialog dialogTitled(String title) {
		// Keeps only the AlertDialogs whose shadow title equals the given title. reduce((a, b) ->
		// b) keeps the last of them in shown order, so a title shown twice yields the newer
		// dialog. The result is null when none match.
		Supplier<AlertDialog> find = () -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog)
				.map(d -> (AlertDialog) d).filter(d -> title.equals(String.valueOf(shadowOf(d).getTitle())))
				.reduce((a, b) -> b).orElse(null);
		assertTrue("no dialog " + title, host.until(() -> find.get() != null, 30000));
		return find.get();
	}

	/**
	 * Counts recorded notifications by exact title, so the tests can demand exactly one per event.
	 */
	long notified(String title) {
		return host.notifications.stream().filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).count();
	}

	@Test
	public void driversMapResolvesRoutesAndReachesThePassenger() throws Exception {
		MapViewActivity map = onMap(true);
		assertEquals("Cara Rider", text(map.findViewById(R.id.other_user_name)));
		assertTrue(host.until(() -> text(map.addressText).startsWith("1 Dr Carlton B Goodlett Pl"), 20000));
		assertEquals("1 Dr Carlton B Goodlett Pl, San Francisco, CA 94102, USA", Globals.getInstance().startAddress);
		// Exactly three directions requests are expected. A change in how many routes the map
		// fetches breaks this count.
		assertEquals(3, count("/maps/api/directions/json"));
		assertTrue(reachable(map.textButton) && reachable(map.rideArrivedButton) && reachable(map.cancelRideButton));
		// The taps go in the order navigate, call, text, and after settle outsideIntents keeps
		// that order, so indices 0, 1 and 2 match them.
		map.navigateButton.performClick();
		map.callButton.performClick();
		map.textButton.performClick();
		host.settle();
		assertEquals(Intent.ACTION_VIEW, host.outsideIntents.get(0).getAction());
		assertEquals("tel:5552002", host.outsideIntents.get(1).getDataString());
		assertEquals("sms: 5552002", host.outsideIntents.get(2).getDataString());
	}

	@Test
	public void addressLookupWithoutInternetOffersToRetry() throws Exception {
		RideFoundActivity found = paired(true);
		// The server goes down after pairing but before accepting, so only the map's address
		// lookup meets the outage.
		server.stop();
		found.acceptButton.performClick();
		MapViewActivity map = await(MapViewActivity.class);
		AlertDialog offline = dialogTitled("Network not connected");
		// The server must be back before the retry button is clicked, or the retry fails again and
		// the address never fills.
		serve(true, true);
		offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.until(() -> text(map.addressText).startsWith("1 Dr Carlton B Goodlett Pl"), 20000));
	}

	@Test
	public void driverMovesTheRideThroughItsStatesToTheReview() throws Exception {
		MapViewActivity map = onMap(true);
		// Each tap moves to the next state and shows that state's button: arrived shows start, and
		// start shows end and disables cancel.
		map.rideArrivedButton.performClick();
		assertEquals(View.VISIBLE, map.rideStartButton.getVisibility());
		assertTrue(reachable(map.rideStartButton));
		map.rideStartButton.performClick();
		assertEquals(View.VISIBLE, map.rideEndButton.getVisibility());
		assertTrue(reachable(map.rideEndButton));
		assertFalse(map.cancelRideButton.isEnabled());
		map.rideEndButton.performClick();
		await(ReviewActivity.class);
		// ride/end is awaited because the request may still be in flight when the review screen
		// appears. rideState 0 then confirms the server closed the ride.
		assertTrue(host.until(() -> requested("ride/end"), 5000));
		assertTrue(requested("ride/arrived") && requested("ride/start"));
		assertEquals(0, call("get/state", "{userid:'" + USER + "'}").getInt("rideState"));
	}

	@Test
	public void arrivedFailingFiveTimesOffersToCallOrText() throws Exception {
		MapViewActivity map = onMap(true);
		server.stop();
		map.rideArrivedButton.performClick();
		AlertDialog callOrText = dialogTitled("Call/Text");
		// When the Call/Text dialog is up, the failure counter has been reset to 0.
		assertEquals(0, Globals.getInstance().failCount);
		callOrText.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(Intent.ACTION_DIAL, host.outsideIntents.get(0).getAction());
	}

	@Test
	public void passengerHearsEachEventOnce() throws Exception {
		MapViewActivity map = onMap(false);
		assertTrue(host.until(() -> text(map.arrivalTimeText).equals("3 min"), 30000));
		// The partner driver moves to 37.7793,-122.4193, the passenger's start in ServerStateTest,
		// and the estimate changes from "3 min" to "Arriving".
		call("location/update", "{sessionid:'" + partnerSession + "', location:{lat:37.7793,lng:-122.4193}}");
		assertTrue(host.until(() -> text(map.arrivalTimeText).equals("Arriving"), 30000));

		// Each partner event has to raise its dialog, and accepting it shows the next button.
		// Afterwards every event must have produced exactly one notification.
		partnerSends("ride/arrived", "");
		dialogTitled("Ride Arrived!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(View.VISIBLE, map.rideStartButton.getVisibility());
		partnerSends("ride/start", "");
		dialogTitled("Ride Starting!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(View.VISIBLE, map.rideEndButton.getVisibility());
		partnerSends("ride/end", "");
		dialogTitled("Ride Ended!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(ReviewActivity.class);
		assertEquals(1, notified("Ride Arrived"));
		assertEquals(1, notified("Ride Started"));
		assertEquals(1, notified("Ride Ended"));
	}

	@Test
	public void cancelOnTheMapCallsThePartnerAndReturnsToTheSearch() throws Exception {
		MapViewActivity map = onMap(false);
		map.cancelRideButton.performClick();
		dialogTitled("Cancel Ride?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A cancel made here returns to the search in "fromCancel" mode with the ride id cleared.
		// The first outside intent calls the partner's number. The partner's next location update
		// then reports rideCancelled "1".
		assertEquals("fromCancel", await(SetupActivity.class).mode);
		assertNull(Globals.getInstance().rideId);
		assertEquals("tel:5552002", host.outsideIntents.get(0).getDataString());
		assertTrue(host.until(() -> requested("ride/cancel"), 5000));
		assertEquals("1", call("location/update", "{sessionid:'" + partnerSession + "'}").getString("rideCancelled"));
	}

	@Test
	public void partnersCancelOnTheMapReturnsToTheSearch() throws Exception {
		onMap(false);
		partnerSends("ride/cancel", "");
		dialogTitled("Ride Cancelled").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		SetupActivity setup = await(SetupActivity.class);
		assertEquals("fromCancel", setup.mode);
		assertEquals(1, notified("Ride Cancelled"));
		// Back from the search screen reached after a cancel leads to the role choice.
		setup.onBackPressed();
		await(ChooseActivity.class);
	}

	@Test
	public void reviewIsSentAndTheChoiceOpens() throws Exception {
		MapViewActivity map = onMap(true);
		map.rideArrivedButton.performClick();
		map.rideStartButton.performClick();
		map.rideEndButton.performClick();
		ReviewActivity review = await(ReviewActivity.class);
		((RatingBar) review.findViewById(R.id.rating_bar)).setRating(4);
		((EditText) review.findViewById(R.id.comments)).setText("Lovely ride, ótima");
		// Clicking review.rideStartButton sends the review. The comment holds a non-ASCII letter,
		// so the sent body is checked for it to show the text survives encoding.
		review.rideStartButton.performClick();
		await(ChooseActivity.class);
		assertTrue(host.until(review::isFinishing, 5000));
		assertTrue(sent("ride/review").contains("\"rating\":4") && sent("ride/review").contains("Lovely ride, ótima"));
	}

	@Test
	public void mapWithNoSessionInMemoryRestoresTheSavedOne() throws Exception {
		onMap(false);
		Globals saved = Globals.getInstance();
		// Clears the singleton by reflection while saved still holds the old object. The
		// relaunched map must then rebuild session, ride id and partner name from stored state.
		Host.setStatic(Globals.class, "instance", null);
		host.launch(MapViewActivity.class);
		Globals restored = Globals.getInstance();
		assertEquals(saved.sessionId, restored.sessionId);
		assertEquals("1", restored.rideId);
		assertEquals("Bob Driver", restored.otherUserName);
	}
}
