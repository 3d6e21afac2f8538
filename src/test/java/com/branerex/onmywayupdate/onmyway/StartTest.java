/*
 * Launches MainActivity through the host and checks both sign-in outcomes: an opened session swaps
 * the splash for the loading text, while nobody signed in leaves the splash up and sends no
 * get/state request.
 */
package com.branerex.onmywayupdate.onmyway;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void signsInAndShowsTheSelection() {
		MainActivity main = host.launch(MainActivity.class);
		assertTrue(host.until(() -> main.sessionOpen, 2000));
		assertTrue(main.findViewById(R.id.loadingText).isShown());
		assertFalse(main.findViewById(R.id.splashFragment).isShown());
	}

	@Test
	public void staysOnTheSplashWithNobodySignedIn() {
		System.clearProperty("fb.id");
		MainActivity main = host.launch(MainActivity.class);
		host.run(3000);
		assertFalse(main.sessionOpen);
		assertTrue(main.findViewById(R.id.splashFragment).isShown());
		assertFalse(requested("get/state"));
	}
}
