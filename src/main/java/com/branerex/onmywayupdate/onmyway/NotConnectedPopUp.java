/*
 * Shows a borderless pop-up whose single try-again button returns the user to the screen named by
 * the "baseClass" extra. onClick turns only "MainActivity" into an intent. The button finishes the
 * pop-up in every case, and relaunches MainActivity first when that was the base.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class NotConnectedPopUp extends Activity implements View.OnClickListener{

	Button tryAgainButton;
	@Override
	public void onClick(View v) {
		//work out which activity to return to
		Intent activityIntent = null;

		System.out.println("previous activity = " + this.getIntent().getStringExtra("baseClass"));
		// Calling equals on the literal means a missing extra simply fails to match.
		if("MainActivity".equals(this.getIntent().getStringExtra("baseClass"))){
			activityIntent = new Intent(this, MainActivity.class);
		}

		if(activityIntent == null){
			System.out.println("Provide Previous class please!!");
		}

		if(v.equals(tryAgainButton)){
			System.out.println("clicked");
			if(activityIntent != null) startActivity(activityIntent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws an exception.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_not_connected_pop_up);
		tryAgainButton = (Button) findViewById(R.id.try_again);
		tryAgainButton.setOnClickListener(this);

		// Touches outside the window do not close it, and a dim amount of 0 leaves the screen
		// behind it undimmed.
		setFinishOnTouchOutside(false);
		getWindow().getAttributes().dimAmount=0.0f;
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.not_connected_pop_up, menu);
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
