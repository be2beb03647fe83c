package com.ralnora.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.beardedhen.common.configuration.AppConfiguration;
import com.ralnora.log.Logger;
import com.ralnora.printer.Printer;

/**
 * Device details for the login header, and the printer's id and last status for the settings
 * dialog. The printer fields are process-wide: the printer manager sets the id when it finds a
 * printer and the app records each status it learns.
 */
public class DeviceStatusManager {

	private static String printerId;
	private static Printer.PrinterStatus printerStatus;

	/**
	 * @return the app's version name, or an empty string if the package cannot be read
	 */
	public static String getAppVersion(Context context) {
		String versionName = "";
		try {
			versionName = AppConfiguration.getAppVersionName(context);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Logger.TAG, "Failed to read app version", e);
		}
		return versionName;
	}

	public static String getDeviceId(Context context) {
		return AppConfiguration.getDeviceId(context);
	}

	public static void setPrinterId(String id) {
		printerId = id;
	}

	public static void setPrinterStatus(Printer.PrinterStatus status) {
		printerStatus = status;
	}

	/**
	 * @return one line naming the printer and its last recorded status
	 */
	public static String getPrinterStatus() {
		return "Printer ID: " + (printerId != null ? printerId : "none") + ", Status: "
				+ (printerStatus != null ? printerStatus.toString() : "unknown");
	}
}
