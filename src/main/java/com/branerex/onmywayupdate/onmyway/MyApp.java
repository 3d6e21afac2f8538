/*
 * Keeps the Application in a static field for getAppContext, which returns null until onCreate
 * runs.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application {

	private static MyApp instance;

	public static Context getAppContext(){
		return instance;
	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
	}
}
