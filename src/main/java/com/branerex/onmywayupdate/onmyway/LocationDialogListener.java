/*
 * Dialog button listener that holds a coordinate pair and an address tag, and on a click hands
 * them to the activity's checkConnectionAndResolve whatever button id is passed.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class LocationDialogListener implements DialogInterface.OnClickListener {
	
	final MapViewActivity activity;
	final double lat;
	final double lng;
	final String address;
	
	LocationDialogListener(MapViewActivity activity, double lat, double lng, String address){
		this.activity = activity;
		this.lat = lat;
		this.lng = lng;
		this.address = address;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
	       activity.checkConnectionAndResolve(lat, lng, address);
	   }

}
