package com.beardedhen.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WebUtils {

    private static final String HTTP_PREFIX = "http://";

    public static void showURLInBrowser(Context context, String url) {
        showURLInBrowser(context, url, false);
    }

    public static void showURLInBrowser(Context context, String url, boolean newActivity) {
        if(url == null || context==null) return;
        if(!url.startsWith(HTTP_PREFIX) && !url.startsWith("https://")) {
            url = HTTP_PREFIX + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity, such as a service
        // or application context.
        if(newActivity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (PackageUtils.isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        }
    }
}
