package com.branerex.onmywayupdate.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import replacement.ReplacementServer;

/**
 * Runs the app as its start does: the replacement server on 127.0.0.1, the address setting pointed
 * at it, and the host; the person signed in is 1001, Ann Rider, unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final String USER = "1001";
	static final String NEAR = "{lat:37.7880,lng:-122.4075}";
	static final String FAR = "{lat:37.4275,lng:-122.1697}";
	ReplacementServer server;
	String partnerSession;
	String base;
	Host host;

	@Before
	public void startApp() throws Exception {
		System.setProperty("fb.id", USER);
		System.setProperty("fb.name", "Ann Rider");
		serve(true, true);
		host = new Host();
	}

	/** (Re)starts the replacement server, with the app live or not and its users approved or not. */
	void serve(boolean live, boolean approved) throws IOException {
		if (server != null) {
			server.stop();
		}
		server = new ReplacementServer(live, approved);
		base = server.start();
		System.setProperty("omw.server", base);
	}

	@After
	public void stopApp() {
		server.stop();
		System.clearProperty("omw.server");
		System.clearProperty("fb.id");
		System.clearProperty("fb.name");
	}

	/** What another person's app, or a tester, asks of the server. */
	JSONObject call(String path, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/omw/api.php/" + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		boolean ok = connection.getResponseCode() < 400;
		byte[] body = (ok ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
		return new JSONObject(new String(body, StandardCharsets.UTF_8)).put("status", connection.getResponseCode());
	}

	/** Signs a person up as that person's own app does, and answers the session id. */
	String signUp(String id, String name) throws Exception {
		return call("user/create", "{userid:'" + id + "', name:'" + name + "', phone:'555" + id + "', devlocale:'en'}").getString("sessionid");
	}

	SetupActivity setup(boolean driver) {
		host.launch(MainActivity.class);
		ChooseActivity choose = await(ChooseActivity.class);
		assertTrue(host.until(() -> choose.driverButton.isEnabled() && choose.appState.sessionId != null, 20000));
		(driver ? choose.driverButton : choose.passengerButton).performClick();
		return await(SetupActivity.class);
	}

	SetupActivity search(boolean driver, String destination) {
		SetupActivity setup = setup(driver);
		setup.destAddressField.setText(destination);
		setup.findRidesButton.performClick();
		assertTrue(host.until(() -> requested(driver ? "ride/available" : "ride/needed"), 20000));
		return setup;
	}

	/** The other person offers or needs a ride from the given place, and answers their session. */
	String partner(String call, String from) throws Exception {
		String session = signUp("2002", call.equals("ride/available") ? "Bob Driver" : "Cara Rider");
		assertEquals("success", call(call, "{sessionid:'" + session + "', srclocation:" + from + "}").getString("result"));
		return session;
	}

	/** The app searches in the given role and is paired with the other person, nearby. */
	RideFoundActivity paired(boolean driver) throws Exception {
		search(driver, driver ? "" : "Pier 39");
		partnerSession = partner(driver ? "ride/needed" : "ride/available", NEAR);
		return await(RideFoundActivity.class);
	}

	String sent(String path) {
		return server.requests().stream().filter(r -> r.contains(path)).reduce((a, b) -> b).get();
	}

	long count(String path) {
		return server.requests().stream().filter(r -> r.contains(path)).count();
	}

	/** Waits (virtual time) for a screen of the given class on top. */
	<T> T await(Class<T> screen) {
		assertTrue("no " + screen.getSimpleName() + " on top", host.until(() -> screen.isInstance(host.top()), 20000));
		return screen.cast(host.top());
	}

	/** Launches MainActivity again and waits for a new screen of the given class on top. */
	<T> T relaunch(Class<T> screen) {
		Object before = host.top();
		host.launch(MainActivity.class);
		assertTrue("no new " + screen.getSimpleName(), host.until(() -> host.top() != before && screen.isInstance(host.top()), 20000));
		return screen.cast(host.top());
	}

	/** Asks the control onto the screen, as a person scrolls to it, and answers whether it then stands wholly in the window. */
	boolean reachable(View control) {
		control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
		Rect seen = new Rect();
		return control.getHeight() > 0 && control.getGlobalVisibleRect(seen)
				&& seen.width() == control.getWidth() && seen.height() == control.getHeight();
	}

	boolean requested(String path) {
		return server.requests().stream().anyMatch(r -> r.startsWith("/omw/api.php/" + path) || r.startsWith("/omw/dev/api.php/" + path));
	}
}
