/*
 * Feeds push messages to the app through host.push and the GCM receive broadcast, then checks the
 * notifications host records and, via listen, the local broadcasts the app passes on. Each jobId
 * maps to a title and an action, and repeats of an event are expected to be silent. The last test
 * drives the expandable profile list and reads its toasts.
 */
package com.branerex.onmywayupdate.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Push messages, the notification screen, and the profile list screen. */
public class PushTest extends AppTest {

	/**
	 * Actions in arrival order, filled by every receiver that listen registers. JUnit creates a
	 * new test instance for each test, so the list starts empty.
	 */
	final List<String> broadcasts = new ArrayList<>();

	/**
	 * Registers one receiver per action on LocalBroadcastManager, so only local broadcasts are
	 * recorded.
	 */
	void listen(String... actions) {
		for (String action : actions) {
			LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					broadcasts.add(intent.getAction());
				}
			}, new IntentFilter(action));
		}
	}

	String lastTitle() {
		// Fails with IndexOutOfBoundsException if nothing has been notified yet.
		return host.notifications.get(host.notifications.size() - 1).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void rideEventsNotifyOnceAndPassOn() {
		listen("ride-found", "ride-arrived", "ride-started", "ride-ended", "ride-cancelled");
		// Each row holds the pushed jobId, the expected notification title and the expected local
		// broadcast action.
		String[][] events = {{"4", "Ride Found", "ride-found"}, {"1", "Ride Arrived", "ride-arrived"},
				{"2", "Ride Started", "ride-started"}, {"3", "Ride Ending", "ride-ended"}, {"5", "Ride Cancelled", "ride-cancelled"}};
		for (String[] event : events) {
			host.push("{\"jobId\":\"" + event[0] + "\"}");
			assertEquals(event[1], lastTitle());
			assertTrue(event[2], broadcasts.contains(event[2]));
		}
		// After every event has been seen once, pushing 1, 2 and 3 again must add neither a
		// notification nor a broadcast.
		int shown = host.notifications.size();
		int passed = broadcasts.size();
		host.push("{\"jobId\":\"1\"}");
		host.push("{\"jobId\":\"2\"}");
		host.push("{\"jobId\":\"3\"}");
		assertEquals(shown, host.notifications.size());
		assertEquals(passed, broadcasts.size());
	}

	@Test
	public void messagesSpeakThePersonsLanguage() {
		Locale english = Locale.getDefault();
		try {
			// The locale is set before MainActivity launches and is restored in finally, so a
			// failure cannot leave pt-BR for later tests.
			Locale.setDefault(new Locale("pt", "BR"));
			host.launch(MainActivity.class);
			await(ChooseActivity.class);
			host.push("{\"jobId\":\"1\"}");
			assertEquals("Chegou!", lastTitle());
			host.push("{\"msg\":\"Your ride has timedout\"}");
			assertEquals("A sua busca expirou", lastTitle());
		} finally {
			Locale.setDefault(english);
		}
		// With devLocale "en", a free-form msg becomes its own title and the timeout text stays
		// untranslated.
		Globals.getInstance().devLocale = "en";
		host.push("{\"msg\":\"See you soon\"}");
		assertEquals("See you soon", lastTitle());
		host.push("{\"msg\":\"Your ride has timedout\"}");
		assertEquals("Your ride has timedout", lastTitle());
	}

	@Test
	public void sendErrorsAndDeletedMessagesShowTheGenericNotification() {
		for (String type : new String[] {"send_error", "deleted_messages"}) {
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
			intent.putExtra("message_type", type);
			// Uses the global sendBroadcast with the GCM receive action, as the platform would.
			// Each message type must give the generic title, and the count of 2 rules out any
			// extra notification.
			host.app.sendBroadcast(intent);
			host.settle();
			assertEquals("GCM Notification", lastTitle());
		}
		assertEquals(2, host.notifications.size());
	}

	@Test
	public void tappingARideNotificationReturnsToTheApp() throws Exception {
		host.push("{\"jobId\":\"4\"}");
		// Fires the notification's content intent. The app must come back at MainActivity and
		// leave no NotificationActivity on the stack.
		host.notifications.get(0).contentIntent.send();
		host.settle();
		await(MainActivity.class);
		assertTrue(host.stack.stream().noneMatch(c -> c.get() instanceof NotificationActivity));
	}

	@Test
	public void profileListExpandsCollapsesAndNamesEntries() {
		CollapsableTest list = host.launch(CollapsableTest.class);
		ExpandableListView view = list.listView;
		assertEquals(3, view.getExpandableListAdapter().getGroupCount());
		assertEquals("Car:", view.getExpandableListAdapter().getGroup(2));
		assertEquals(6, view.getExpandableListAdapter().getChildrenCount(2));
		view.expandGroup(1);
		assertEquals("Payment: Expanded", ShadowToast.getTextOfLatestToast());
		// No group is expanded except 1, so flat positions are 0 for group 0, 1 for the Payment
		// header and 2 for Payment's first child. The toast therefore joins "Payment:", ": " and
		// that child's "Card:".
		view.performItemClick(null, 2, 0);
		assertEquals("Payment: : Card:", ShadowToast.getTextOfLatestToast());
		view.collapseGroup(1);
		assertEquals("Payment: Collapsed", ShadowToast.getTextOfLatestToast());
	}
}
