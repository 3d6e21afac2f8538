package com.branerex.onmywayupdate.onmyway;

/**
 * The address setting: when the system property omw.server names a base address (such as
 * http://127.0.0.1:8080), every request of the app goes there in place of the scheme and host that
 * its URL names, and the reachability checks look up its host. Without it the URLs and hosts stay
 * as written.
 */
final class ServerAddress {

	private ServerAddress() {}

	static String of(String url) {
		String base = System.getProperty("omw.server");
		return base == null || base.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", base);
	}

	static String host(String host) {
		String base = System.getProperty("omw.server");
		return base == null || base.isEmpty() ? host : android.net.Uri.parse(base).getHost();
	}
}
