/*
 * Handles the JSON reply of an address lookup for one coordinate pair. It writes the first
 * result's formatted address into the activity and, for the "start" tag, into the address text
 * field as well. On a failed request, a ZERO_RESULTS status or no readable address, it calls
 * resolveAddress again with the same coordinates and tag and one fewer retry, so the remaining
 * count travels with each new handler.
 */
package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AddressResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

	final MapViewActivity activity;
	final String address;
	final double lat;
	final double lng;
	/**
	 * Retries left for this lookup; every resend passes retries - 1, e.g. 3 becomes 2.
	 */
	final int retries;
	
	AddressResponseHandler(MapViewActivity activity, String address, double lat, double lng, int retries){
		super();
		this.activity = activity;
		this.address = address;
		this.lat = lat;
		this.lng = lng;
		this.retries = retries;
	}
	    @Override
	    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
	    	//an error occurred
	      System.out.println("getting address fail");
	      Log.e("current address", "" + statusCode + " " + error.getMessage());
	      activity.resolveAddress(lat, lng, address, retries - 1);
	    }

	    @Override
	    public void onSuccess(JSONObject res) {
	    	//received success response
	      String status = null;
	      System.out.println("success address: " + res.toString());
	      // Cleared first, so a reply with no parsable first result leaves null, and the check
	      // below then counts that as a miss.
	      activity.address = null;
	      try {
	    	  status = res.getString("status");
	      }
	      catch (JSONException e) {   	   	   	 
	      }
	      try {
  	        JSONArray results = (JSONArray) res.get("results");  	   
  	        // An empty results array makes getJSONObject(0) throw, which the catch below absorbs,
  	        // so activity.address stays null.
  	        JSONObject firstResult = results.getJSONObject(0);
  	        activity.address = (String) firstResult.get("formatted_address"); 
  	        if(address.equals("start")) {
  	        		if(activity.address != null) activity.addressText.setText(activity.address); 
  	        	}
  	        
  	        System.out.println("address: " + activity.address);
	      }
  	      catch (JSONException e) {    	 
  	    	  System.out.println("address didn't work"); 
  	      }
	      // Either condition sends the lookup again with one fewer retry.
	      if(status.equals("ZERO_RESULTS") || activity.address == null) {
	    	  System.out.println("retry get address");
	    	  System.out.println("address =" + activity.address);
	    	  activity.resolveAddress(lat, lng, address, retries - 1);
	      }
	      
	    }
	}
