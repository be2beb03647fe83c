/*
 * Checks whether barcode scanning is possible and launches scans by intent, either through the
 * SCAN action of the scanner app in the com.google.zxing.client.android package or through an
 * activity class the caller names. Scans use REQUEST_CODE unless another code is given, and
 * parseScan turns the activity result back into the scanned text.
 */
package com.beardedhen.common.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.beardedhen.common.utils.PackageUtils;

public class ScanUtils {

  public static final int REQUEST_CODE = 49374;
  private static final String BS_PACKAGE = "com.google.zxing.client.android";

  public enum ScanMode {

    /**
     * Each mode's code is sent to the scanner as the SCAN_MODE extra.
     */
    BAR_CODE("ONE_D_MODE"), QR_CODE("QR_CODE_MODE");

    private String intentCode;

    private ScanMode(String intentCode) {
      this.intentCode = intentCode;
    }

    public String getIntentCode() {
      return intentCode;
    }
  }

  public static boolean canScan(Context context) {
    return hasRearCamera(context) && hasScannerInstalled(context);
  }

  public static boolean hasRearCamera(Context context) {

    boolean hasCamera = false;
    boolean hasAutoFocus = false;
    PackageManager pm = context.getPackageManager();

    if (pm != null) {
      hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
      hasAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    // Both a camera and autofocus are required; a null PackageManager gives false.
    return hasCamera && hasAutoFocus;
  }

  private static boolean hasScannerInstalled(Context context) {

    // Builds the same SCAN intent that startScan sends, so canScan asks PackageUtils about exactly
    // the intent that would be launched.
    Intent intentScan = new Intent(BS_PACKAGE + ".SCAN");
    intentScan.addCategory(Intent.CATEGORY_DEFAULT);

    return PackageUtils.isIntentAvailable(context, intentScan);
  }

  public static void startScan(Activity activity, ScanMode mode, int requestCode) {

    Intent intentScan = new Intent(BS_PACKAGE + ".SCAN");
    intentScan.addCategory(Intent.CATEGORY_DEFAULT);
    intentScan.putExtra("SCAN_MODE", mode.getIntentCode());
    activity.startActivityForResult(intentScan, requestCode);
  }

  public static void startScan(Activity activity, ScanMode mode) {
    startScan(activity, mode, REQUEST_CODE);
  }

  /**
   * Launches the caller's own activity class explicitly in QR mode under REQUEST_CODE, so
   * parseScan accepts its result.
   */
  public static void startQRScan(Activity activity, Class<? extends Activity> qrActivity) {

    Intent intentScan = new Intent(activity, qrActivity);
    intentScan.addCategory(Intent.CATEGORY_DEFAULT);
    intentScan.putExtra("SCAN_MODE", ScanMode.QR_CODE.getIntentCode());
    activity.startActivityForResult(intentScan, REQUEST_CODE);
  }

  public static void startBarcodeScan(Activity activity, Class<? extends Activity> scanActivity) {

    Intent intentScan = new Intent(activity, scanActivity);
    intentScan.addCategory(Intent.CATEGORY_DEFAULT);
    intentScan.putExtra("SCAN_MODE", ScanMode.BAR_CODE.getIntentCode());
    activity.startActivityForResult(intentScan, REQUEST_CODE);
  }

  public static String parseScan(int requestCode, int resultCode, Intent data) {

    String result = null;

    // Other request codes or a non-OK result give null, and data is read only in the OK case; a
    // scan started with a custom requestCode therefore also gives null here.
    if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      result = data.getStringExtra("SCAN_RESULT");
    }

    return result;
  }
}
