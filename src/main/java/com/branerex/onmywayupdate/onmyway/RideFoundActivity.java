/*
 * Shows the match found for a ride: the other user's picture, name and mutual-friend count, plus a
 * localized icon telling whether this user drives or rides. The accept button opens
 * MapViewActivity. The other button cancels the ride on the server, clears rideId and returns to
 * SetupActivity with a searchingNew message. Drivers also get a pickup/drop-off label that opens
 * directions in a maps app, built from the other user's start and destination coordinates. A
 * receiver for the local ride-cancelled broadcast is registered in onCreate and unregistered in
 * onDestroy, and all ride data comes from the shared Globals singleton.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class RideFoundActivity extends android.support.v7.app.ActionBarActivity implements View.OnClickListener {

    Button acceptButton, moreDriversButton, navigateButton;
    TextView addressText;
    ImageView addressWidget;

    Globals session;

    com.loopj.android.http.AsyncHttpClient httpClient;
    // replies reach a handler through a weak reference only: each handler is held here
    RideNayHandler nayHandler;

    LocalBroadcastManager localBroadcastManager;

    private String cancelUrl = "https://203.0.113.10/omw/api.php/ride/cancel";

    /**
     * Built with this activity when the activity is constructed. It only hears broadcasts between
     * the registration in onCreate and the unregistration in onDestroy.
     */
    private BroadcastReceiver cancelReceiver = new RideCancelledReceiver(this);


    /**
     * Sets the default drawable first and then overrides it for pt or es. For example, a driver
     * with devLocale es ends on youdrivesp, and a rider with any other language keeps youride.
     */
    public void updateRideIcon() {
        ImageView rideIcon = (ImageView) findViewById(R.id.ride_or_drive);
        if (session.driver) {
            rideIcon.setImageResource(R.drawable.youdrive);
            if (session.devLocale.matches("pt")) {
                rideIcon.setImageResource(R.drawable.youdrivept);
            } else if (session.devLocale.matches("es")) {
                rideIcon.setImageResource(R.drawable.youdrivesp);
            }
        } else {
            rideIcon.setImageResource(R.drawable.youride);
            if (session.devLocale.matches("pt")) {
                rideIcon.setImageResource(R.drawable.youridept);
            } else if (session.devLocale.matches("es")) {
                rideIcon.setImageResource(R.drawable.youridesp);
            }
        }
    }

    /**
     * Posts sessionid and rideid to the cancel endpoint, then calls stopUpdating right after
     * queuing without waiting for the reply. rideId is read here, before onClick clears it.
     */
    public void cancelRide() {
        if (httpClient != null) {
            httpClient = null;
        }
        httpClient = new com.loopj.android.http.AsyncHttpClient();

        JSONObject cancelObject = new JSONObject();


        try {
            cancelObject.put("sessionid", session.sessionId);
            cancelObject.put("rideid", session.rideId);
        } catch (JSONException e) {
            // On a JSONException the request is still sent with whatever keys were put before the
            // failure.
            System.out.println(e);
        }

        StringEntity cancelString;
        try {
            // This single-argument constructor names no charset. The content type header is set
            // just below.
            cancelString = new StringEntity(cancelObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        cancelString.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        // The new handler replaces the field's previous one and stays reachable while the cancel
        // reply is pending.
        httpClient.post(null, ServerAddress.of(cancelUrl), cancelString, "application/json", nayHandler = new RideNayHandler(this));
        session.stopUpdating();
    }

    // lock back button
    @Override
    public void onBackPressed() {
        // Back is ignored, so leaving happens only through the actions in onClick.
        return;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(acceptButton)) {
            Intent acceptIntent = new Intent(this, MapViewActivity.class);
            startActivity(acceptIntent);
        } else if (v.equals(addressText)) {
            // Builds a directions URL with the other user's start as saddr and destination as
            // daddr, each as a lat,lng pair. For example, start -23.5,-46.6 and destination
            // -23.6,-46.7 give saddr=-23.5,-46.6&daddr=-23.6,-46.7.
            Intent navigateIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + session.otherStartLat + "," + session.otherStartLng + "&daddr=" + session.otherDestLat + "," + session.otherDestLng));
            // Pins the intent to one specific maps activity. startActivity throws
            // ActivityNotFoundException if that app is not installed.
            navigateIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(navigateIntent);
        } else if (v.equals(moreDriversButton)) {
            // cancelRide puts rideId into its payload synchronously, so clearing rideId afterwards
            // still sends the old id.
            cancelRide();
            Intent moreDriversIntent = new Intent(this, SetupActivity.class);
            moreDriversIntent.putExtra("message", "searchingNew");
            session.rideId = "";
            startActivity(moreDriversIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_found);

        session = Globals.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // devLocale is refreshed here because the localized buttons, the address label and
        // updateRideIcon all read it below.
        session.devLocale = Locale.getDefault().getLanguage();

        acceptButton = (Button) findViewById(R.id.accept);
        acceptButton.setOnClickListener(this);

        ProfilePictureView otherUserProfilePic = (ProfilePictureView) findViewById(R.id.other_user_profile_pic);
        otherUserProfilePic.setCropped(true);
        otherUserProfilePic.setProfileId(session.otherUserId);


        TextView otherUserNameText = (TextView) findViewById(R.id.other_user_name);

        otherUserNameText.setText(session.otherUserName);
        System.out.println("on Create ride found:" + session.otherUserName);
        System.out.println("on Create ride found:" + session.otherUserId);


        moreDriversButton = (Button) findViewById(R.id.more_drivers);
        moreDriversButton.setEnabled(true);
        moreDriversButton.setOnClickListener(this);

        if (session.devLocale.matches("pt")) {
            moreDriversButton.setBackgroundResource(R.drawable.naypt);
            acceptButton.setBackgroundResource(R.drawable.yaypt);

        } else if (session.devLocale.matches("es")) {
            moreDriversButton.setBackgroundResource(R.drawable.naysp);
            acceptButton.setBackgroundResource(R.drawable.yaysp);

        }

        TextView mutualFriends = (TextView) findViewById(R.id.number_of_mutual_friends);
        // Concatenating with an empty string gives a String whatever the type of mutualFriends, so
        // the CharSequence overload of setText is used.
        mutualFriends.setText("" + session.mutualFriends);

        // Only drivers get a visible, clickable address label. For riders the label, widget and
        // navigate button are hidden and addressText gets no listener, so the address branch of
        // onClick fires only for drivers.
        if (session.driver) {
            addressWidget = (ImageView) findViewById(R.id.address_widget);
            addressWidget.setVisibility(View.INVISIBLE);

            addressText = (TextView) findViewById(R.id.address);
            addressText.setVisibility(View.VISIBLE);
            addressText.setOnClickListener(this);

            // The English label is the default; pt and es replace it below.
            String ridePickupDropoff = "Rider Pickup/Drop off location";

            if (session.devLocale.matches("pt")) {
                ridePickupDropoff = "ponto de encontro e destino";
            } else if (session.devLocale.matches("es")) {
                ridePickupDropoff = "Punto de encuentro y destino";
            }

            addressText.setText(ridePickupDropoff);

            navigateButton = (Button) findViewById(R.id.navigate_button);
            navigateButton.setOnClickListener(this);
            navigateButton.setVisibility(View.INVISIBLE);

        } else {

            addressWidget = (ImageView) findViewById(R.id.address_widget);
            addressWidget.setVisibility(View.INVISIBLE);

            addressText = (TextView) findViewById(R.id.address);
            addressText.setVisibility(View.INVISIBLE);

            navigateButton = (Button) findViewById(R.id.navigate_button);
            navigateButton.setVisibility(View.INVISIBLE);
        }

        // Called after session and devLocale are set, because it reads both.
        updateRideIcon();

        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("ride-cancelled"));
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate, so the receiver stops getting ride-cancelled
        // broadcasts once this activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ride_found, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
