package com.branerex.onmywayupdate.onmyway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The target of every ride notification: MainActivity asks the server where the ride stands and
 * opens the matching screen.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
