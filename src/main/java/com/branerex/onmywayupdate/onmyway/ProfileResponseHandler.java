/*
 * Applies a profile reply from the server to the activity's shared globals. A reply whose "result"
 * is "fail" changes nothing. Any other reply, including one with no result key, is read key by
 * key, and each present string is copied into the globals field of the same name. Every key has
 * its own try block, so one unreadable value is printed and skipped while the others are still
 * copied.
 */
package com.branerex.onmywayupdate.onmyway;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class ProfileResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {

	
	final MainActivity activity;
		
	ProfileResponseHandler(MainActivity activity){
			super();
			this.activity = activity;	
	}
	 
	 /**
	  * Called for a failed request that carries a JSON body; it only logs the status code and
	  * error message, and globals stay as they were.
	  */
	 @Override
	public void onFailure(int statusCode, Throwable error, JSONObject res){
		   System.out.println("status fail");
		    //an error occurred
		    Log.e("getStatusError", "" + statusCode + " " + error.getMessage());
		    
	}
	
	 @Override
	 public void onSuccess(JSONObject res) {
		   
		 	// Stays null when the key is missing or unreadable, and the check below treats null as
		 	// not failed.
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
		 	// Calling equals on the literal lets a null result reach the else branch without a
		 	// separate null check.
		 	if("fail".equals(result)) {
		 		
		 	 }
		 	else {
		 		System.out.println("status success get prof state");
		 		// only the keys: the profile holds card and licence data
			    Log.d("status", String.valueOf(res.names()));
			    
			    
			    // Every block below follows the same pattern: has() skips a key the reply lacks,
			    // so the earlier value in globals is kept, not cleared.
			    if(res.has("yourName"))
			    {
					   try {
						   // The name is read twice, once for the printout and once for the store.
						   System.out.println("Name: " + res.getString("yourName"));
						   activity.globals.yourName = res.getString("yourName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
			    if(res.has("yourHomeAddress"))
			    {
			    		try {
						   activity.globals.yourHomeAddress = res.getString("yourHomeAddress");
			    		} catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    }
			    if(res.has("yourWorkCompany"))
			    {
			    		try {
						   activity.globals.yourWorkCompany = res.getString("yourWorkCompany");
							} catch (JSONException e) {
								e.printStackTrace();
							}
			    }
			    if(res.has("yourWorkAddress"))
			    {
			    		try {
			    			activity.globals.yourWorkAddress = res.getString("yourWorkAddress");
			    		} catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    }
			    if(res.has("yourPhone"))
			    {
			    		try {
						   activity.globals.yourPhone = res.getString("yourPhone");
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    }
			    
			    if(res.has("yourEmail"))
			    {
			    		try {
			    			activity.globals.yourEmail = res.getString("yourEmail");
			    		} catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    }
			    
			    // Card number, expiry and CVC are stored as strings in globals, like every other
			    // field here.
			    if(res.has("yourCCNum"))
			    {
			    		try {
						   activity.globals.yourCCNum = res.getString("yourCCNum");
					    } catch (JSONException e) {
						e.printStackTrace();
					    }
			    }
			    
			    if(res.has("yourCCExpiry"))
			    {
			    		try {
						   activity.globals.yourCCExpiry = res.getString("yourCCExpiry");
					    } catch (JSONException e) {
						e.printStackTrace();
					    }
			    }
			    
			    if(res.has("yourCCCvc"))
			    {
			    		try {
						   activity.globals.yourCCCvc = res.getString("yourCCCvc");
					    } catch (JSONException e) {
						e.printStackTrace();
					    }
			    }
			    
			    if(res.has("yourCarMake"))
			    {
			    		try {
						   activity.globals.yourCarMake = res.getString("yourCarMake");
				           } catch (JSONException e) {
					    e.printStackTrace();
				           }
			    }
			    
			    if(res.has("yourCarModel"))
			    {
			    		try {
						   activity.globals.yourCarModel = res.getString("yourCarModel");
				           } catch (JSONException e) {
					   e.printStackTrace();
				           }
			    }
			    
			    if(res.has("yourCarColor"))
			    {
			    		try {
			    			activity.globals.yourCarColor = res.getString("yourCarColor");
			    		} catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    }
			    
			    // The car year is kept as a string, not parsed to a number.
			    if(res.has("yourCarYear")) {
			    		try {
						   activity.globals.yourCarYear = res.getString("yourCarYear");
			    		} catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    }
			    
			    if(res.has("yourCarLicensePlates"))
			    {
			    		try {
						   activity.globals.yourCarLicensePlates = res.getString("yourCarLicensePlates");
			    		} catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    }
			    
			    if(res.has("yourLicenseNumber"))
			    {
			    		try {
						   activity.globals.yourLicenseNumber = res.getString("yourLicenseNumber");
					    } catch (JSONException e) {
						e.printStackTrace();
					    }
			    }
			    
			    if(res.has("yourLicenseState"))
			    {
			    		try {
						  activity.globals.yourLicenseState = res.getString("yourLicenseState");
			    		} catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    }
	            
			    // Licence and insurance expiries are copied as the raw strings the server sends;
			    // no date parsing happens here.
			    if(res.has("yourLicenseExpiry"))
			    {
			    		try {
						   activity.globals.yourLicenseExpiry = res.getString("yourLicenseExpiry");
					    } catch (JSONException e) {
			                 e.printStackTrace();
					    }
			    }
			    
			    if(res.has("yourInsuranceCompany"))
			    {
			    		try {
						   activity.globals.yourInsuranceCompany = res.getString("yourInsuranceCompany");
			    		} catch (JSONException e) {
	                        e.printStackTrace();
			    		}
			    }
			    
			    if(res.has("yourInsurancePolicyNumber"))
			    {
			    		try {
						   activity.globals.yourInsurancePolicyNumber = res.getString("yourInsurancePolicyNumber");
					    } catch (JSONException e) {
			                 e.printStackTrace();
					    }
			    }
			    
			    if(res.has("yourInsurancePolicyExpiry"))
			    {
			    		try {
			    			activity.globals.yourInsurancePolicyExpiry = res.getString("yourInsurancePolicyExpiry");
			    		} catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    }
	
		 	}
	}
}
