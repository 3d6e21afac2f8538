package com.branerex.onmywayupdate.onmyway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.ReplacementServer;

/**
 * The app's start: runs the replacement server on 127.0.0.1, points the app at it, opens
 * MainActivity in its host and lets it run for host.seconds (virtual time, 60 unless given). The
 * person who signs in is named by -Dfb.id and -Dfb.name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ReplacementServer server = new ReplacementServer(true, true);
		System.setProperty("omw.server", server.start());
		try {
			Host host = new Host();
			host.launch(MainActivity.class);
			host.run(Long.parseLong(System.getProperty("host.seconds", "60")) * 1000);
		} finally {
			server.stop();
		}
	}
}
