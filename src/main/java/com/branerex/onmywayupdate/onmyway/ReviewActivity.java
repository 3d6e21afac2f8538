/*
 * Ends a ride by showing the other user's profile picture and collecting a star rating and a
 * comment. These are posted with the session and ride ids to the ride review endpoint. onCreate
 * stops session updates and clears the four ride-state flags on the shared Globals singleton. The
 * button clears the other user's name and id, sends the review and opens ChooseActivity without
 * waiting for the reply.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends android.support.v7.app.ActionBarActivity implements View.OnClickListener {

    Button rideStartButton;
    TextView trackingLabel;
    EditText commentsField;
    Globals session;

    com.loopj.android.http.AsyncHttpClient httpClient;
    // replies reach a handler through a weak reference only: each handler is held here
    ReviewHandler reviewHandler;

    /**
     * Kept as a field, but rebuilt on every sendReview call.
     */
    StringEntity requestEntity;

    private String reviewUrl = "https://203.0.113.10/omw/api.php/ride/review";

    /**
     * Reads the rating bar and comment box when it is called, so it must run while this activity's
     * layout is set.
     */
    public void sendReview() {

        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        EditText commentField = (EditText) findViewById(R.id.comments);

        System.out.println("reviewing");
        if (httpClient != null) {
            httpClient = null;
        }
        // A new client is made for each review. The post is asynchronous and returns at once.
        httpClient = new com.loopj.android.http.AsyncHttpClient();

        // create JSON and send (session id, ride id, rating, comments) to ride api endpoint
        JSONObject reviewObject = new JSONObject();

        try {
            reviewObject.put("sessionid", session.sessionId);
            reviewObject.put("rideid", session.rideId);
            // getRating returns a float, so four and a half stars is stored as the JSON number
            // 4.5.
            reviewObject.put("rating", ratingBar.getRating());
            reviewObject.put("comments", commentField.getText().toString());

        } catch (JSONException e) {
            // The error is only printed. The request still goes out with whatever keys were put
            // before the failure.
            System.out.println(e);
        }
        System.out.println("review sent: " + reviewObject.toString());

        try {
            requestEntity = new StringEntity(reviewObject.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        requestEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        // The new handler replaces the field's previous one and stays reachable until its reply
        // arrives.
        httpClient.post(null, ServerAddress.of(reviewUrl), requestEntity, "application/json", reviewHandler = new ReviewHandler(this));
    }

    // lock back button
    @Override
    public void onBackPressed() {
        // Without super, the back key is ignored, so the review button is the only way to leave
        // this screen.
        return;
    }

    @Override
    public void onClick(View v) {
        // reset some variables and send review
        session.otherUserName = "";
        session.otherUserId = "";
        // sendReview does not read the two fields cleared just above, and the profile picture was
        // already set from otherUserId in onCreate.
        sendReview();

        // This navigation runs right after the review is queued, regardless of the server's reply.
        Intent chooseIntent = new Intent(getApplicationContext(), ChooseActivity.class);
        startActivity(chooseIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        // get button from layout, set click listener
        rideStartButton = (Button) findViewById(R.id.ride_start);
        // This activity is its own listener, so onClick handles the review button.
        rideStartButton.setOnClickListener(this);

        this.session = Globals.getInstance();
        // Refreshes the shared devLocale from the device language, for example pt or es, before
        // the checks below read it.
        this.session.devLocale = Locale.getDefault().getLanguage();

        if (session.devLocale.matches("pt")) {
            rideStartButton.setBackgroundResource(R.drawable.donept);

            trackingLabel = (TextView) findViewById(R.id.tracking_label);
            trackingLabel.setText("Carona finalizada!");

            commentsField = (EditText) findViewById(R.id.comments);
            commentsField.setHint("Como foi a sua carona?");

        } else if (session.devLocale.matches("es")) {
            rideStartButton.setBackgroundResource(R.drawable.donesp);

            trackingLabel = (TextView) findViewById(R.id.tracking_label);
            trackingLabel.setText("Trayecto finalizado!");

            commentsField = (EditText) findViewById(R.id.comments);

            // Only the es hint depends on whether the user is the driver; pt uses one hint for
            // both roles.
            if (session.driver) {
                commentsField.setHint("¿Cómo estuvo tu Viajar?");
            } else {
                commentsField.setHint("¿Cómo estuvo tu trayecto?");
            }
        }

        // fill review page with other user's profile picture
        ProfilePictureView otherUserProfilePic = (ProfilePictureView) findViewById(R.id.other_user_profile_pic);
        otherUserProfilePic.setCropped(true);
        // Uses otherUserId as it is now; onClick clears it later.
        otherUserProfilePic.setProfileId(session.otherUserId);

        // Calls stopUpdating and resets the ride flags once the ride is over, so the next ride
        // starts with all four flags false.
        session.stopUpdating();
        session.rideStarted = false;
        session.rideArrived = false;
        session.rideEnded = false;
        session.rideCancelled = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.review, menu);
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
