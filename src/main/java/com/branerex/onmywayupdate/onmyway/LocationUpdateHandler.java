/*
 * Processes the server's reply to each location update from UpdateLocationIntentService and writes
 * ride details into the service's shared state. It informs the app through the service's broadcast
 * methods. A "reset" of 1 sends a bare "reset" broadcast and stops. Otherwise the ride's
 * ridestatus picks the path: 0 does nothing, 1 is a newly matched ride and 2 or more an ongoing
 * one. Both ride paths copy the other user's locations and identity, save preferences and
 * broadcast that a ride was found. The ongoing path then also broadcasts arrived, started, ended
 * or cancelled for each flag equal to 1.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.Intent;
import android.util.Log;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class LocationUpdateHandler extends com.loopj.android.http.JsonHttpResponseHandler {
  /**
   * Supplies the shared state, the broadcast manager and the broadcast methods used by both
   * callbacks.
   */
  final UpdateLocationIntentService service;

  LocationUpdateHandler(UpdateLocationIntentService updateLocationIntentService) {
    service = updateLocationIntentService;
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
    System.out.println("update fail");
    Log.e("update error", statusCode + " " + error.getMessage());
    // Failures are counted only while status is 1. Counts 0 and 1 are incremented, and the third
    // straight failure, finding 2, resets the count and broadcasts that the request failed.
    if (service.state.status == 1) {
      if (service.state.failCount < 2) {
        ++service.state.failCount;
        System.out.println("ride requested and seeing update failing");
      } else {
        service.state.failCount = 0;
        System.out.println("ride max update failing");
        service.broadcastRequestFailed();
      }
    }
  }

  @Override
  public void onSuccess(JSONObject response) {
    System.out.println("location update success");
    Log.d("location update", response.toString());
    // Any successful reply clears the count, even one with no ride.
    service.state.failCount = 0;
    int rideCancelled;
    int reset = 11;  // setting this to something random at macro level to prevent unitiated error
    // A missing or unreadable reset keeps 11, which is neither 0 nor 1, so the top-level
    // rideCancelled is skipped but the ride is still read.
    if (response.has("reset")) {
      try {
        reset = Integer.parseInt(response.getString("reset"));
        System.out.println("reset: " + reset);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // With reset 1 the ride object is not read at all.
    if (reset == 1) {
      Intent result = new Intent("reset");
      service.broadcastManager.sendBroadcast(result);
    } else {
      if (reset == 0) {
        rideCancelled = 0;
        // Read only when reset is exactly 0. A value of 1 broadcasts the cancellation, and the
        // ride is still parsed afterwards.
        if (response.has("rideCancelled")) {
          try {
            rideCancelled = Integer.parseInt(response.getString("rideCancelled"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
          System.out.println("rideCancelled: " + rideCancelled);
          if (rideCancelled == 1) {
            service.broadcastRideCancelled();
          }
        }
      }
      try {
        // A reply without a ride object ends in the outer catch and returns.
        JSONObject ride = (JSONObject) response.get("ride");
        System.out.println("ride: " + ride.toString());
        // ridestatus is parsed from its string form, and a negative value matches no branch.
        int rideStatus = Integer.parseInt(ride.getString("ridestatus"));
        System.out.println("ridestatus object = " + ride.get("ridestatus") + "ridestatus int = " + rideStatus);
        if (rideStatus == 0) {
          System.out.println("nothing yet");
        }
        else if (rideStatus == 1) {  // this is a new ride
          System.out.println("new ride");
          JSONObject othersrc = new JSONObject();  // the other's source location
          JSONObject otherdst = new JSONObject();  // the other's dest location
          try {
            othersrc = ride.getJSONObject("remotesrclocation");
            otherdst = ride.getJSONObject("remotedstlocation");
            System.out.println("othersrc: " + othersrc.toString());
            System.out.println("otherdst: " + otherdst.toString());
            // A driver stops here when the ride's userid is empty, before any state is changed.
            if (service.state.driver == true && (othersrc.toString().isEmpty() || ride.getString("userid").isEmpty())) {
              System.out.println("new ride: passenger id: " + ride.getString("userid") + " source location: " + othersrc.toString());
              return;
            }
          } catch (JSONException e) {
            System.out.println("number 1: " + e.toString());
            return;
          }
          try {
            // Coordinates must arrive as JSON strings holding numbers, or the update stops.
            // Fields assigned before the failing one keep their new values.
            service.state.otherStartLat = Double.valueOf((String) othersrc.get("lat"));
            service.state.otherStartLng = Double.valueOf((String) othersrc.get("lng"));
            service.state.otherCurrentLat = service.state.otherStartLat;  // don't have other's accurate current location yet
            service.state.otherCurrentLng = service.state.otherStartLng;
            String dlat = (String) otherdst.get("lat");
            String dlng = (String) otherdst.get("lng");
            // Both strings must be non-empty for the destination to change; otherwise the previous
            // otherDestLat and otherDestLng remain.
            if (dlat != null && !dlat.isEmpty() && dlng != null && !dlng.isEmpty()) {
              service.state.otherDestLat = Double.valueOf(dlat);
              service.state.otherDestLng = Double.valueOf(dlng);
            }
            // Only this new-ride path sets status 2, and the ongoing path leaves status as it is.
            service.state.status = 2;
            service.state.rideId = ride.getString("rideid");
            service.state.otherUserId = ride.getString("userid");
            service.state.otherUserName = ride.getString("username");
            service.state.otherUserPhone = ride.getString("userphone");
            System.out.println("start " + service.state.otherStartLat + " " + service.state.otherStartLng);
            System.out.println("dest: " + service.state.otherDestLat + " " + service.state.otherDestLng);
            System.out.println("other info: " + service.state.rideId + " " + service.state.otherUserId + " " + service.state.otherUserName);
          } catch (JSONException e) {
            System.out.println("number 2: " + e.toString());
            return;
          } catch (ClassCastException | NumberFormatException e) {
            System.out.println("number 3: " + e.toString());
            return;
          }
          // Passengers only, and an arrivaltime of -2 is not broadcast.
          if (!service.state.driver && ride.has("arrivaltime")) {
            try {
              int arrivalTime = ride.getInt("arrivaltime");
              if (arrivalTime != -2) {
                service.broadcastArrivalTime(arrivalTime);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          // A userdetails without a readable mutualfriends stores 0, while a ride without
          // userdetails keeps the earlier count.
          int numMutualFriends = 0;
          if (ride.has("userdetails")) {
            JSONObject userDetails = null;
            try {
              userDetails = ride.getJSONObject("userdetails");
            } catch (JSONException e) {
              e.printStackTrace();
            }
            if (userDetails != null && userDetails.has("mutualfriends")) {
              try {
                numMutualFriends = userDetails.getInt("mutualfriends");
              } catch (JSONException e) {
              }
            }
            service.state.mutualFriends = numMutualFriends;  // won't always change
          }
          // Saved before the broadcast, so the persisted copy already holds the ride when
          // listeners are told.
          service.state.saveToPreferences();
          Log.d("ride found response", response.toString());
          service.broadcastRideFound();
        } else if (rideStatus >= 2) { // this is an old ride
          System.out.println("old ride");
          JSONObject othersrc = new JSONObject();  // the other's source location
          JSONObject otherdst = new JSONObject();  // the other's dest location
          try {
            othersrc = ride.getJSONObject("remotesrclocation");
            otherdst = ride.getJSONObject("remotedstlocation");
            System.out.println("othersrc: " + othersrc.toString());
            System.out.println("otherdst: " + otherdst.toString());
            if (service.state.driver == true && (othersrc.toString().isEmpty() || ride.getString("userid").isEmpty())) {
              System.out.println("old ride: passenger id: " + ride.getString("userid") + " source location: " + othersrc.toString());
              return;
            }
          } catch (JSONException e) {
            System.out.println("number 1: " + e.toString());
            return;
          }
          try {
            service.state.otherStartLat = Double.valueOf((String) othersrc.get("lat"));
            service.state.otherStartLng = Double.valueOf((String) othersrc.get("lng"));
            service.state.otherCurrentLat = service.state.otherStartLat;  // don't have other's accurate current location yet
            service.state.otherCurrentLng = service.state.otherStartLng;
            String dlat = (String) otherdst.get("lat");
            String dlng = (String) otherdst.get("lng");
            if (dlat != null && !dlat.isEmpty() && dlng != null && !dlng.isEmpty()) {
              service.state.otherDestLat = Double.valueOf(dlat);
              service.state.otherDestLng = Double.valueOf(dlng);
            }
            // These are cast from get() rather than read with getString, so a non-string value
            // throws ClassCastException and ends handling.
            service.state.rideId = (String) ride.get("rideid");
            service.state.otherUserId = (String) ride.get("userid");
            service.state.otherUserName = (String) ride.get("username");
            service.state.otherUserPhone = (String) ride.get("userphone");
          } catch (JSONException e) {
            System.out.println("number 2: " + e.toString());
            return;
          } catch (ClassCastException | NumberFormatException e) {
            System.out.println("number 3: " + e.toString());
            return;
          }
          // Unlike the new-ride path, arrival time is broadcast for drivers as well as passengers.
          if ((!service.state.driver || (service.state.driver))) {
            if (ride.has("arrivaltime")) {
              try {
                int arrivalTime = ride.getInt("arrivaltime");
                if (arrivalTime != -2) {
                  service.broadcastArrivalTime(arrivalTime);
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }
          // Every reply for an ongoing ride saves state and broadcasts ride found again before the
          // event flags are read.
          service.state.saveToPreferences();
          Log.d("old ride response", response.toString());
          service.broadcastRideFound();
          // 3 stands for a flag absent from the ride, and only a value of 1 triggers a broadcast.
          // Several flags at 1 give several broadcasts in the order arrived, started, ended,
          // cancelled.
          int arrived = 3;
          int started = 3;
          int ended = 3;
          rideCancelled = 3;
          try {
            if (ride.has("rideArrived")) {
              arrived = Integer.parseInt(ride.getString("rideArrived"));
            }
            if (ride.has("rideStarted")) {
              started = Integer.parseInt(ride.getString("rideStarted"));
            }
            if (ride.has("rideEnded")) {
              ended = Integer.parseInt(ride.getString("rideEnded"));
            }
            if (ride.has("rideCancelled")) {
              rideCancelled = Integer.parseInt(ride.getString("rideCancelled"));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          System.out.println("rideArrived :" + arrived + " rideStarted: " + started + " rideEnded: " + ended + "rideCancelled: " + rideCancelled);
          if (arrived == 1) {
            service.broadcastRideArrived();
          }
          if (started == 1) {
            service.broadcastRideStarted();
          }
          if (ended == 1) {
            service.broadcastRideEnded();
          }
          if (rideCancelled == 1) {
            service.broadcastRideCancelled();
          }
        }
      } catch (JSONException e) {
        System.out.println("fuck: " + e.toString());
        return;
      }
    }

  }
}
