/*
 * Handles the JSON reply of a directions request. It reads the distance and duration text of the
 * first leg of the first route, then checks the request mode against the activity's driver flag.
 * Modes 1 and 2 pass for anyone; mode 3 passes only for a driver while routeFlag is set; any other
 * case just prints a message.
 */
package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DirectionsResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

	final MapViewActivity activity;
	/**
	 * Request kind, compared against 1, 2 and 3 in onSuccess.
	 */
	final int mode;
	
	DirectionsResponseHandler(MapViewActivity activity, int mode){
		super();
		this.activity = activity;
		this.mode = mode;
	}
	    @Override
	    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
	    	//an error occurred
	      System.out.println("getting directions fail");
	      Log.e("maps", "" + statusCode + " " + error.getMessage());
	    }

	    @Override
	    public void onSuccess(JSONObject res) {
	    	//received success response
	    	System.out.println("directions success");
	        Log.d("directions", res.toString()); 
	        String distance = new String();
	        String time = new String();
	        // A missing key or an empty array throws JSONException, which is swallowed, so
	        // distance and time stay empty strings.
	        try{
	        	JSONArray routesArray = res.getJSONArray("routes");
	        	JSONObject route = routesArray.getJSONObject(0);
	            JSONArray legs = route.getJSONArray("legs");
	            JSONObject leg = legs.getJSONObject(0);
	            JSONObject distanceObj = leg.getJSONObject("distance");
	            JSONObject timeObj = leg.getJSONObject("duration");
	            distance = distanceObj.getString("text");
	            time = timeObj.getString("text");
	        }
	        catch(JSONException e){}
	        // For example, a driver with mode 3 and routeFlag false falls into the message branch,
	        // as does a non-driver with mode 3.
	        if(activity.globals.driver) {
	             if(!(mode == 1 || mode ==2
	              || (mode == 3 && activity.globals.routeFlag )
	     	          )){
	                  System.out.println("huh?");
	     	      }
	        }
	        else {
	        	if(!(mode ==1 || mode ==2)) {
	        		System.out.println("huh?");
	        	}
	        }
	        
	    }
}
