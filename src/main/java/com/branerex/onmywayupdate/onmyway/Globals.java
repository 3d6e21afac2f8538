/*
 * Process-wide singleton holding the app state that activities, response handlers and the location
 * service share: profile, own start and destination, the other rider, session and ride status. It
 * also drives periodic location updates. startUpdating runs UpdateRunnable at once, and that
 * runnable starts the update service and reposts itself on the handler every updateInterval ms
 * until stopUpdating removes it. saveToPreferences writes a subset of the fields to the "prefs"
 * SharedPreferences file, and loadFromPreferences reads every key it writes back into the
 * singleton.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

public class Globals {
  String yourLicenseNumber;
  int updateInterval = 10000;  // how often we update the user's location (default 10 seconds)
  /**
   * Reposts itself through handler, and stopUpdating removes exactly this object.
   */
  Runnable updateRunnable = new UpdateRunnable(this);
  boolean callServiceNow = false;
  /**
   * The no-argument Handler binds to the looper of the constructing thread, so the first
   * getInstance call must run on a thread with a looper, such as the main thread.
   */
  Handler handler = new Handler();
  /**
   * Cleared with the other three notified flags in resetRide and never persisted.
   */
  boolean arrivedNotified = false;
  boolean startedNotified = false;
  String yourName;
  String yourHomeAddress;
  boolean endedNotified = false;
  boolean cancelledNotified = false;
  String yourWorkCompany;
  String yourWorkAddress;
  String yourPhone;
  String yourEmail;
  String yourCCNum;
  String yourCCExpiry;
  String yourCCCvc;
  String yourCarMake;
  String yourCarModel;
  String yourCarColor;
  String yourCarYear;
  String yourCarLicensePlates;
  private static Globals instance = null;
  String yourLicenseState;
  String yourLicenseExpiry;
  String yourInsuranceCompany;
  String yourInsurancePolicyNumber;
  String yourInsurancePolicyExpiry;


  /**
   * Private, so getInstance is the only way to obtain a Globals.
   */
  private Globals() {}

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static Globals getInstance() {
    if (instance == null) {
      System.out.println("Info was null and now its new");
      instance = new Globals();
    }
    return instance;
  }

  /**
   * Runs the runnable on the calling thread, so the first service start is immediate and later
   * ones follow every newInterval ms. Each call posts the runnable again, so call stopUpdating
   * before changing the interval, or two chains run.
   */
  public void startUpdating(int newInterval) {
    System.out.println("update starting");
    updateInterval = newInterval;
    updatingLocation = true;
    updateRunnable.run();
  }

  public void stopUpdating() {
    // Drops every pending post of updateRunnable, however many chains were started.
    handler.removeCallbacks(updateRunnable);
    updatingLocation = false;
  }

  /**
   * Defaults to "en", and CheckUserHandler picks its dialog text from it.
   */
  public String devLocale = "en";

  /**
   * Writes the singleton's fields, not this object's, and commit() writes synchronously. Doubles
   * are stored as floats: near 37 degrees the float step is about 0.000004. Keys such as "rideID"
   * and "otherUserID" must match loadFromPreferences exactly. mutualFriends, failCount and the
   * profile fields are not saved.
   */
  public void saveToPreferences() {
    Context context = MyApp.getAppContext();
    SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefEditor = prefs.edit();
    Globals temp = Globals.getInstance();
    prefEditor.putBoolean("driver", temp.driver);
    prefEditor.putBoolean("driverHasDestination", temp.driverHasDestination);
    prefEditor.putBoolean("returningUser", temp.returningUser);
    prefEditor.putFloat("startLat", (float) temp.startLat);
    prefEditor.putFloat("startLng", (float) temp.startLng);
    prefEditor.putString("startAddress", temp.startAddress);
    prefEditor.putString("startCity", temp.startCity);
    prefEditor.putString("startState", temp.startState);
    prefEditor.putFloat("destLat", (float) temp.destLat);
    prefEditor.putFloat("destLng", (float) temp.destLng);
    prefEditor.putString("destAddress", temp.destAddress);
    prefEditor.putString("sessionid", temp.sessionId);
    prefEditor.putString("userid", temp.userId);
    prefEditor.putString("userName", temp.userName);
    prefEditor.putString("rideID", temp.rideId);
    prefEditor.putFloat("otherStartLat", (float) temp.otherStartLat);
    prefEditor.putFloat("otherStartLng", (float) temp.otherStartLng);
    prefEditor.putString("otherStartAddress", temp.otherStartAddress);

    prefEditor.putFloat("otherDestLat", (float) temp.otherDestLat);
    prefEditor.putFloat("otherDestLng", (float) temp.otherDestLng);
    prefEditor.putString("otherDestAddress", temp.otherDestAddress);

    prefEditor.putFloat("otherCurrentLat", (float) temp.otherCurrentLat);
    prefEditor.putFloat("otherCurrentLng", (float) temp.otherCurrentLng);
    prefEditor.putString("otherUserID", temp.otherUserId);
    prefEditor.putString("otherUserName", temp.otherUserName);
    prefEditor.putString("devToken", temp.devToken);
    prefEditor.putBoolean("updatingLocation", temp.updatingLocation);
    prefEditor.putString("otherUserPhone", temp.otherUserPhone);
    prefEditor.putInt("status", temp.status);
    prefEditor.putString("devLocale", temp.devLocale);
    prefEditor.commit();
  }

  /**
   * Absent keys load as false, 0 or null, and floats widen back to double without regaining the
   * precision lost on save.
   */
  public void loadFromPreferences() {
    Globals temp = Globals.getInstance();
    Context context = MyApp.getAppContext();
    SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    temp.driver = prefs.getBoolean("driver", false);
    temp.driverHasDestination = prefs.getBoolean("driverHasDestination", false);
    temp.returningUser = prefs.getBoolean("returningUser", false);
    temp.startLat = prefs.getFloat("startLat", 0);
    temp.startLng = prefs.getFloat("startLng", 0);
    temp.startAddress = prefs.getString("startAddress", null);
    temp. startCity = prefs.getString("startCity", null);
    temp.startState = prefs.getString("startState", null);
    temp.destLat = prefs.getFloat("destLat", 0);
    temp.destLng = prefs.getFloat("destLng", 0);
    temp.destAddress = prefs.getString("destAddress", null);
    temp.sessionId = prefs.getString("sessionid", null);
    temp.userId = prefs.getString("userid", null);
    temp.userName = prefs.getString("userName", null);
    temp.rideId = prefs.getString("rideID", null);
    temp.otherStartLat = prefs.getFloat("otherStartLat", 0);
    temp.otherStartLng = prefs.getFloat("otherStartLng", 0);
    temp.otherStartAddress = prefs.getString("otherStartAddress", null);

    temp.otherDestLat = prefs.getFloat("otherDestLat", 0);
    temp.otherDestLng = prefs.getFloat("otherDestLng", 0);
    temp.otherDestAddress = prefs.getString("otherDestAddress", null);
    temp.otherCurrentLat = prefs.getFloat("otherCurrentLat", 0);
    temp.otherCurrentLng = prefs.getFloat("otherCurrentLng", 0);
    temp.otherUserId = prefs.getString("otherUserID", null);
    temp.otherUserName = prefs.getString("otherUserName", null);

    temp.devToken = prefs.getString("devToken", null);
    temp.updatingLocation = prefs.getBoolean("updatingLocation", false);
    temp.otherUserPhone = prefs.getString("otherUserPhone", null);
    // -10 marks a status never saved, distinct from the 0 that resetRide sets.
    temp.status = prefs.getInt("status", -10);
    temp.devLocale = prefs.getString("devLocale", null);
    System.out.println("temp:    " + temp.toString());
    System.out.println("globals: " + instance.toString());
  }

  double otherDestLat;
  double otherDestLng;
  String otherDestAddress;
  double otherCurrentLat;
  double otherCurrentLng;
  /**
   * resetRide sets 0 and LocationUpdateHandler sets 2 on a new ride; at 1, failed location updates
   * are counted.
   */
  int status;
  String rideId;
  double otherStartLat;
  double otherStartLng;
  String otherStartAddress;
  String startState;
  String startCity;
  String userId;
  boolean returningUser;
  double destLat;
  boolean driver;
  double destLng;
  String destAddress;
  String sessionId;
  String devToken;
  double startLat;
  double startLng;
  String startAddress;
  String otherUserId;
  public String otherUserPhone;
  String otherUserName;
  public String otherUserEmail;
  String userName;
  boolean driverHasDestination;
  boolean updatingLocation;
  /**
   * Set from the ride's userdetails in LocationUpdateHandler.
   */
  int mutualFriends;
  /**
   * Shared retry counter. CheckUserHandler allows up to 5 check failures and LocationUpdateHandler
   * up to 2 update failures, and both reset it on success.
   */
  int failCount;
  String fbSession;
  boolean useCurrentLocation;
  double currentLat;
  double currentLng;
  double endLat;
  double endLng;
  boolean routeFlag;
  boolean loggedIn;
  boolean returningToChoose;
  boolean rideActive;
  boolean rideArrived;
  boolean rideStarted;
  boolean rideEnded;
  boolean rideCancelled;

  /**
   * Forgets the ride: its id, the other user, the ride status and the ride's event and notified
   * flags. The other user's phone stays, so that the person can still call them.
   */
  public void resetRide() {
    rideId = null;
    otherUserId = null;
    otherUserName = null;
    otherUserEmail = null;
    otherStartLat = otherStartLng = otherDestLat = otherDestLng = otherCurrentLat = otherCurrentLng = 0;
    otherStartAddress = null;
    otherDestAddress = null;
    status = 0;
    rideActive = rideArrived = rideStarted = rideEnded = rideCancelled = false;
    arrivedNotified = startedNotified = endedNotified = cancelledNotified = false;
  }
}
