package com.branerex.onmywayupdate.onmyway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host under Robolectric, doing what the system does and no more: it opens the
 * activities the app starts (pausing the one below, resuming it when the top one finishes), runs
 * the services it asks for, gives the device a location, delivers push messages, lets the clock
 * run, and prints each screen, dialog, toast, notification and outside intent as it appears.
 */
public class Host {

	/** Virtual time that passes with each step; the app's own timers run on it. */
	static final long STEP_MS = 100;

	final Application app = RuntimeEnvironment.getApplication();
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final List<Intent> outsideIntents = new ArrayList<>();
	private String lastScreen = "";
	private Dialog lastDialog;
	private int toasts;
	final List<Notification> notifications = new ArrayList<>();

	/**
	 * Readies the device: forgets what a previous app run left in the process's static state,
	 * grants the permissions the manifest asks for, and gives the device its phone number and
	 * location (device.phone, device.lat, device.lng).
	 */
	Host() throws Exception {
		setStatic(Globals.class, "instance", null);
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		setStatic(Session.class, "activeSession", null);
		((List<?>) getStatic(Session.class, "helperCallbacks")).clear();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number(System.getProperty("device.phone", "+14155550123"));
		setLocation(Double.parseDouble(System.getProperty("device.lat", "37.7793")),
				Double.parseDouble(System.getProperty("device.lng", "-122.4193")));
	}

	void setLocation(double lat, double lng) {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Opens the launcher activity, as a person's tap on the app's icon does. */
	<T extends Activity> T launch(Class<T> launcher) {
		T activity = launcher.cast(open(launcher, new Intent(app, launcher)));
		settle();
		return activity;
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Delivers a push message as the system does: a RECEIVE broadcast with the message extra. */
	void push(String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("message", message);
		app.sendBroadcast(intent);
		settle();
	}

	/** Lets virtual time run for the given milliseconds, doing the host's part at each step. */
	void run(long virtualMs) {
		for (long t = 0; t < virtualMs; t += STEP_MS) {
			step();
		}
	}

	/** Steps until the condition holds; false when it does not within the virtual time given. */
	boolean until(BooleanSupplier condition, long virtualMs) {
		for (long t = 0; t < virtualMs; t += STEP_MS) {
			if (condition.getAsBoolean()) {
				return true;
			}
			step();
		}
		return condition.getAsBoolean();
	}

	/** Runs what is due now (replies that have arrived included) without moving the clock. */
	void settle() {
		for (int i = 0; i < 3; i++) {
			pause(15);
			shadowOf(Looper.getMainLooper()).idle();
			hostWork();
		}
	}

	void step() {
		pause(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		hostWork();
	}

	private void hostWork() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			runService(intent);
		}
		List<Intent> started = new ArrayList<>();
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			started.add(0, intent); // the shadow hands the newest first
		}
		for (Intent next : started) {
			intent = next;
			Class<?> cls = appClass(intent);
			if (cls != null && Activity.class.isAssignableFrom(cls)) {
				open(cls.asSubclass(Activity.class), intent);
			} else {
				outsideIntents.add(intent);
				System.out.println("[intent] " + intent.getAction() + " " + intent.getDataString());
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				if (wasTop) {
					controller.pause().stop();
					if (!stack.isEmpty()) {
						stack.get(stack.size() - 1).restart().resume();
					}
				}
				controller.destroy();
			}
		}
		report();
	}

	private Activity open(Class<? extends Activity> cls, Intent intent) {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		System.out.println("[screen] " + cls.getSimpleName() + " opens");
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		return top();
	}

	private void runService(Intent intent) {
		Class<?> cls = appClass(intent);
		if (cls == null || !IntentService.class.isAssignableFrom(cls)) {
			return;
		}
		Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
	}

	private Class<?> appClass(Intent intent) {
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private void report() {
		Activity top = top();
		if (top != null) {
			List<String> texts = new ArrayList<>();
			collectTexts(top.getWindow().getDecorView(), texts);
			String screen = top.getClass().getSimpleName() + ": " + String.join(" | ", texts);
			if (!screen.equals(lastScreen)) {
				lastScreen = screen;
				System.out.println("[shows] " + screen);
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			ShadowAlertDialog alert = dialog instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) dialog) : null;
			System.out.println("[dialog] " + (alert == null ? dialog : alert.getTitle() + ": " + alert.getMessage()));
		}
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (!notifications.contains(notification)) {
				notifications.add(notification);
				System.out.println("[notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
	}

	static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String value = text.getText().length() > 0 ? text.getText().toString() : "";
			if (!value.isEmpty()) {
				texts.add(value);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static Object getStatic(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
