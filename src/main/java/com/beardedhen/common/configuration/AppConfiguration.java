/*
 * Collects device and app details from Android system APIs and joins them into a plain-text
 * support report. Each getter is a static lookup with no shared state. getSupportInformation calls
 * every getter except getApplicationLabel, and it turns package lookup failures into the text
 * Unknown.
 */
package com.beardedhen.common.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Provide details of the current system, for general reporting/feedback
 */
public class AppConfiguration {

	// Supply a unique device ID
	public static String getDeviceId(Context context) {
		// Reads the secure-settings ANDROID_ID through the context's content resolver, returning
		// whatever the platform reports for this device.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
        // Flags of 0 request no extra package data. The lookup is for the app's own package, and a
        // NameNotFoundException is passed on to the caller.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return packageInfo.versionName;
	}

	public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return packageInfo.versionCode;
	}

	public static String getAndroidReleaseVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getApplicationLabel(Context context) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		// labelRes is the resource id of the manifest label. context.getString resolves it in the
		// current locale and throws if the id is 0, as happens when the label is a literal string
		// rather than a resource.
		int labelResourceId = appInfo.labelRes;
		return context.getString(labelResourceId);
	}

	// Builds support information for display
	public static String getSupportInformation(Context context) {
		StringBuilder s = new StringBuilder();
		s.append("Device ID: " + getDeviceId(context) + "\n");
		s.append("Manufacturer: " + getDeviceManufacturer() + "\n");
		s.append("Model: " + getDeviceModel() + "\n");
		s.append("Android version: " + getAndroidReleaseVersion() + "\n");

        // Stays Unknown when the version lookup fails, because the exception is swallowed so the
        // report is still built.
        String appVersionName = "Unknown";
        try {
            appVersionName = AppConfiguration.getAppVersionName(context);
        } catch (PackageManager.NameNotFoundException e) {
        }

        String appVersionCode = "Unknown";
        try {
            // The int version code is boxed so it can be turned into text with toString.
            Integer versionNumber = AppConfiguration.getAppVersionCode(context);
            appVersionCode = versionNumber.toString();
        } catch (PackageManager.NameNotFoundException e) {
        }

		s.append("App version: " + appVersionName + "\n");
		// Two newlines end the report with a blank line after the app code line.
		s.append("App code: " + appVersionCode + "\n\n");

		return s.toString();
	}
}
