/*
 * Reads the server's status reply and routes the user. A "fail" result opens ChooseActivity.
 * Otherwise an app "live" or account "approved" value of 0 opens NotActive with a reason. When
 * both pass, a nonzero rideState resets the ride in globals and reloads it from the reply: session
 * and ride ids, own start and destination, driver role, and, for rideState above 1, the other
 * person's points and contact details. Each read has its own try block, and handleServerState runs
 * at the end of the passing branch.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class StatusResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

	final MainActivity activity;
	
	
	StatusResponseHandler(MainActivity activity){
			super();
			this.activity = activity;	
	}

	 @Override
	public void onFailure(int statusCode, Throwable error, JSONObject res){
		   System.out.println("status fail");
		    //an error occurred
		    Log.e("getStatusError", "" + statusCode + " " + error.getMessage());
		    
	}
	
	 @Override
	 public void onSuccess(JSONObject res) {
		   
		 	String result = null;
		 	
		 	if(res.has("result")) {
		 		try {
		 			result = res.getString("result");
		 		}
		 		catch (JSONException e) {
		 			System.out.println("result not parsed");
		 			
		 		}
		 	}
		 	System.out.println("should be success or failure: " + result);
		 	if("fail".equals(result)) {
		 		Intent intent = new Intent(MyApp.getAppContext(), ChooseActivity.class);
	           activity.startActivity(intent);
		 		
		 	}
		 	else {
		    System.out.println("status success");
		    Log.d("status", res.toString()); 
		    // Set before the settings check, so it stays true even when the user is sent to
		    // NotActive.
		    activity.stateReady = true;
		    
		    
		    //get settings - if approved == 0 or live == 0 go to waiting page
		    int appLive = 10;
		    // Both start as a nonzero value, so a missing settings key counts as passing.
		    int myApproved = 10;
		    try {
		    	if(res.has("appSettings")) {
		    		appLive = (res.getJSONObject("appSettings")).getInt("live");
		    	}
		    	if(res.has("mySettings")) {
		    		myApproved = (res.getJSONObject("mySettings")).getInt("approved");
		    	}
		    }
			   catch (JSONException e) {
					System.out.println("Settings not parsed");
				    	
			  }
		    System.out.println("live: " + appLive + " approved: " + myApproved);
		    if(appLive == 0 || myApproved == 0) {
		    	Intent intent = new Intent(MyApp.getAppContext(), NotActive.class);
		    	intent.putExtra("message", "");
		    	// Approved is tested first, so with both at 0 the message is notApproved.
		    	if(myApproved == 0) {
		    		intent.putExtra("message", "notApproved");
		    	}
		    	else if (appLive == 0) {
		    		intent.putExtra("message", "notLive");
		    	}
		           activity.startActivity(intent);
		    }
		    else {
	
			   int rideS = 0;
			   JSONObject me = null;
			   try {
				   if(res.has("rideState")) {
					   rideS = res.getInt("rideState");
				   }				   
			   }
			   catch (JSONException e) {
					System.out.println("rideState not parsed");
				    	
			   }
			   
			   // Written again after resetRide, so the value from the reply stands whatever
			   // resetRide does to status.
			   activity.globals.status = rideS;
			   if(activity.globals.status != 0) {
				   activity.globals.resetRide();
				   activity.globals.status = rideS;  
				   activity.globals.rideActive = true;
			   try {
			      if(res.has("me")) {
			       me = res.getJSONObject("me");
			      }
			   }
			   catch (JSONException e) {
					System.out.println("me didn't parse");
				    	
				}
			   try {
				   if(me != null && me.has("sessionid")) {
					   activity.globals.sessionId = me.getString("sessionid");
					   System.out.println("sessionid = " + activity.globals.sessionId);
				   }
			      }
			     catch (JSONException e) {
					System.out.println("sessionid didn't parse");
						    	
			 }
			   
			try {
			    JSONObject dst;
			    
				if(res.has("myDst")) {
					dst = res.getJSONObject("myDst");
					if(dst != null) {
					   // Coordinates are read as strings and parsed with Double.valueOf.
					   activity.globals.destLat =  Double.valueOf((String) dst.get("lat"));
				       activity.globals.destLng = Double.valueOf((String) dst.get("lng"));
					}
				}
			   }
		   catch (JSONException e) {
				System.out.println("myDst not parsed");
			    	
		   }
			
			try {
				JSONObject src;
				if(res.has("mySrc")) {
		    	   src = res.getJSONObject("mySrc");
			       if(src != null) {
			    	   activity.globals.startLat =  Double.valueOf((String) src.get("lat"));
				       activity.globals.startLng = Double.valueOf((String) src.get("lng"));
			       }
				}
			   }
			   catch (JSONException e) {
					System.out.println("mySrc not parsed");
				    	
			   }
			
			// -1 marks a missing or unreadable myState and leaves globals.driver as it was; 2 sets
			// it and 1 clears it.
			int myState = -1;
			
			try {
				   if(res.has("myState")) {
					   myState = res.getInt("myState");
				   }
			}
			catch (JSONException e) {
				System.out.println("");
				   	
			}
			System.out.println("2 is driver - user is: " + myState);
			if(myState != -1) {
				if(myState == 2) activity.globals.driver = true;
				else if(myState == 1) activity.globals.driver = false;
				
			}
			System.out.println("driver: " + activity.globals.driver);
			if(me == null) System.out.println("me is null");
			try {
				if(me != null && me.has("rideid")) {
	                activity.globals.rideId = me.getString("rideid");
				}
			}
			catch (JSONException e) {
				System.out.println("rideid not parsed");
			    	
		    }
			// an empty remote when the reply holds none, so no detail of the other person is read
			JSONObject remote = new JSONObject();
		    // Remote details are read only for rideState 2 or higher; below that the empty object
		    // makes every has() check below false.
		    if(rideS > 1) {
	           try
	             {          
	               if(res.has("remote")) {
	                  remote = res.getJSONObject("remote");
			   	   }  
	             }
	             catch (JSONException e) {
					System.out.println("remote not parsed");
				    	
	             }
	             try
	             {
    		 
	              if(remote.has("remDst")) {
	              	 JSONObject rDst = remote.getJSONObject("remDst");
	              	 // get(...).equals(null) is true for a JSON null value, so a null coordinate
	              	 // is printed and skipped instead of parsed.
	              	 if(rDst.has("lat") && !rDst.get("lat").equals(null) && rDst.has("lng") && !rDst.get("lng").equals(null)) {    
	              	   System.out.println("remDst:" + rDst);
	               	   activity.globals.otherDestLat =  Double.valueOf((String) rDst.get("lat"));
	               	   activity.globals.otherDestLng = Double.valueOf((String) rDst.get("lng"));
	               	 }
	               	 else {
	               		System.out.println("remDst is null/invalid:" + rDst); 
	               	 }
	              }
	             }
	             catch (JSONException e) {
 					 System.out.println("remDst not parsed");
 					    	
		         }
  		 
	             try
	             {
       		 
	              if(remote.has("remSrc")) {
	              	 JSONObject rSrc = remote.getJSONObject("remSrc");
	              	 if( rSrc.has("lat") && !rSrc.get("lat").equals(null) && rSrc.has("lng") && !rSrc.get("lng").equals(null)) {
	                	        	  
	               	   System.out.println("remSrc is:" + rSrc);
	               	   activity.globals.otherStartLat =  Double.valueOf((String) rSrc.get("lat"));
	               	   activity.globals.otherStartLng = Double.valueOf((String) rSrc.get("lng"));
	               	 }
	               	 else {
	               		System.out.println("remSrc is null/invalid:" + rSrc); 
	                      
	               	 }
	              }
	             }
	             catch (JSONException e) {
	   					System.out.println("remSrc not parsed");
	   					    	
	             }
	  		
	             try
	             {
      			      // Name, phone and id share one try block, so an error on one skips the reads
      			      // after it.
      			      if(remote.has("remName")) {
                           activity.globals.otherUserName = remote.getString("remName");
                       }
	                  
                      if(remote.has("remPhone")) {
                            activity.globals.otherUserPhone = remote.getString("remPhone");
                      }
                      if(remote.has("remUid")) {
                            activity.globals.otherUserId = remote.getString("remUid");
                      }
	             }
	             catch (JSONException e) {
 					 System.out.println("remInfo not parsed");
 					    	
                 }
               
    	   
			}
		   }	  
		    // Runs whenever the settings check passes, including rideState 0, where the earlier
		    // ride values in globals are left untouched.
		    activity.handleServerState();
		   }
		 	}
	 }
	
}
