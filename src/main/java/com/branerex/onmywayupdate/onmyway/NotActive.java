/*
 * Shows a status banner chosen by the intent's "message" extra: "notApproved" shows the waitlist
 * image, "notLive" shows the not-live image, and any other value keeps the layout's image. The
 * menu's settings item is consumed without any action.
 */
package com.branerex.onmywayupdate.onmyway;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

public class NotActive extends android.support.v7.app.ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_not_active);

		ImageView banner = (ImageView) findViewById(R.id.statusbanner);
		String message = this.getIntent().getStringExtra("message");

		// The extra is required. If it is missing, message is null and this equals call throws a
		// NullPointerException.
		if(message.equals("notApproved")){
			banner.setImageResource(R.drawable.waitlist);
		}
		else if(message.equals("notLive")){
			banner.setImageResource(R.drawable.notlive);
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.not_active, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
