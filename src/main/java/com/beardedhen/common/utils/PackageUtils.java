/*
 * Wraps PackageManager lookups and component enable and disable calls. isIntentAvailable reports
 * whether any activity can handle an intent, and WebUtils checks it before starting a browser.
 * checkLauncherActivity first enables the given launcher component. It then resolves the default
 * home activity and starts the home intent only when that activity is a different class.
 */
package com.beardedhen.common.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PackageUtils {

    /**
     * Returns true only when at least one activity matches with MATCH_DEFAULT_ONLY; any exception
     * from the lookup is swallowed and reported as false.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        boolean isAvailable = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
            if (activities.size() > 0) {
                isAvailable = true;
            }
        } catch (Exception e) {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * The home intent is ACTION_MAIN with CATEGORY_HOME; it is started only when the resolved home
     * activity's name differs, ignoring case, from launcherActivity's fully qualified class name.
     */
    public static void checkLauncherActivity(Context context, Class<?> launcherActivity) {
        // Enabling comes first so the component can be considered when the home intent is resolved
        // below.
        enableLauncherActivity(context, launcherActivity);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Compared to the launcher class name ignoring case.
        final String homeActivityName = res.activityInfo.name;
        if (!launcherActivity.getName().equalsIgnoreCase(homeActivityName)) {
            context.startActivity(intent);
        }
    }

    public static void enableLauncherActivity(Context context, Class<?> launcherActivity) {
        ComponentName componentName = new ComponentName(context, launcherActivity);
        // DONT_KILL_APP keeps the app's process alive while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void disableLauncherActivity(Context context, Class<?> launcherActivity) {
        ComponentName componentName = new ComponentName(context, launcherActivity);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

    }
}
