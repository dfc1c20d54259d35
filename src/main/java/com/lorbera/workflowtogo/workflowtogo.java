/*
 * Sets up process-wide services before any activity runs. It stores itself for getInstance, clears
 * the static email and password, and sets up the image loader with 5000 ms connect and read
 * timeouts, disk caching by default and debug logging. It then initializes Joda time support and
 * Crashlytics through Fabric. The email and password live only in static memory and are null on
 * every fresh process until the setters are called.
 */
package com.lorbera.workflowtogo;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import io.fabric.sdk.android.Fabric;

import net.danlew.android.joda.JodaTimeAndroid;

public class workflowtogo extends Application {

	private static workflowtogo instance;
	private static String podioEmail;
	private static String podioPassword;

	@Override
	public void onCreate() {
		instance = this;
		podioEmail = null;
		podioPassword = null;

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 5 * 1000))
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisk(true).build()).writeDebugLogs().build(); 		
		ImageLoader.getInstance().init(config); 

		JodaTimeAndroid.init(this);
		Fabric.with(this, new Crashlytics());
		super.onCreate();
	}

	public static workflowtogo getInstance(){
		return instance; 
	}

	public static String getPodioEmail() {
		return podioEmail;
	}

	public static void setPodioEmail(String email) {
		podioEmail = email;
	}

	public static String getPodioPassword() {
		return podioPassword;
	}

	public static void setPodioPassword(String password) {
		podioPassword = password;
	}
}
