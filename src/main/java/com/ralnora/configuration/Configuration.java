/*
 * Reads and writes the app's settings in the default SharedPreferences, with one key constant per
 * setting and a fallback constant returned when a key was never written. Getters read from
 * preferences on every call, so no value is cached, and setters commit synchronously. Several URLs
 * are built by formatting templates with the stored server URL, store label and API key, so those
 * values must be set before the URLs are useful. Alongside the persisted settings, a few public
 * static fields hold process-wide mutable state that is never saved.
 */
package com.ralnora.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class Configuration {

    private static final String PREF_SERVER_URL = "PREF_SERVER_URL";
    private static final String PREF_BROWSER_URL = "PREF_BROWSER_URL";
    private static final String PREF_LAST_ALERTS_UPDATE = "PREF_LAST_ALERTS_UPDATE";

    private static final String PREF_STORE_LABEL = "PREF_STORE_LABEL";
    private static final String PREF_RESTAURANT_ID = "PREF_RESTAURANT_ID";
    private static final String PREF_API_KEY = "PREF_API_KEY";
    private static final String PREF_USER_ID = "PREF_USER_ID";
    private static final String PREF_PASSWORD = "PREF_PASSWORD";
    private static final String PREF_SERVER_POLL_PERIOD = "PREF_SERVER_POLL_PERIOD";
    private static final String PREF_ORDER_VIEW = "PREF_ORDER_VIEW";
    private static final String PREF_BROWSER_REFRESH = "PREF_BROWSER_REFRESH";
    private static final String PREF_GCM_TOKEN = "PREF_GCM_TOKEN";

    private static final String PREF_PRINTER_USB = "PREF_PRINTER_USB";
    private static final String PREF_PRINTER_ON = "PREF_PRINTER_ON";
    private static final String PREF_PRINTER_BT_ADDRESS = "PREF_PRINTER_BT_ADDRESS";
    private static final String PREF_RAW_ENV_VARIABLES = "PREF_RAW_ENV_VARIABLES";
    private static final String PREF_SUPPORT_EMAIL = "PREF_SUPPORT_EMAIL";
    private static final String PREF_SUPPORT_PHONE = "PREF_SUPPORT_PHONE";
    private static final String PREF_HELPDESK_DOMAIN = "PREF_HELPDESK_DOMAIN";

    /**
     * Templates use positional arguments, and the server-URL slot sits directly before the path
     * with no slash, so the result depends on the server URL ending in one, as the default does.
     */
    private static final String DEFAULT_ORDER_HISTORY_URL = "%1$stablet/restaurant/%2$s/orders?hideMenu=true&apiKey=%3$s";
    private static final String DEFAULT_VERSION_URL = "%1$sapi/v1/versions";
    /**
     * Unlike the other templates, this one has a fixed host and takes only the store label and the
     * API key.
     */
    private static final String DEFAULT_MORE_URL = "http://tablet-portal.example/tablet/restaurant/%1$s/customerDetails?hideMenu=true&apiKey=%2$s";
    private static final String DEFAULT_COSTUMER_URL = "%1$stablet/restaurant/%2$s/customerDetails?hideMenu=false&apiKey=%3$s";
    private static final String DEFAULT_SERVER_URL = "http://orders-server.example/";
    private static final String DEFAULT_BROWSER_URL = "http://orders-server.example/tablet/orders";
    private static final String DEFAULT_HELPDESK_DOMAIN = "http://helpdesk.example/";
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    /**
     * Poll period in seconds; getOrderPollPeriodMillis multiplies it by 1000.
     */
    private static final int DEFAULT_POLL_PERIOD = 10;
    private static final boolean DEFAULT_ORDER_VIEW = false;
    private static final boolean DEFAULT_BROWSER_REFRESH = false;
    private static final boolean DEFAULT_PRINTER_USB = true;
    private static final boolean PRINTERS_ON = true;

    /**
     * getGCMToken returns this text until a token is stored, so callers see it rather than null.
     */
    private static final String DEFAULT_GCM_TOKEN = "YOUR_GCM_TOKEN";

    /**
     * Public mutable flags and counters shared across the process; they are not stored in
     * preferences, so they return to these initial values whenever the process restarts.
     */
    public static boolean ACTION_PRINTING = true;
    public static boolean AFTER_PRINTING_CONTROL = true;
    public static int NETWORK_STATE_COUNTER = 0;
    public static long LAST_TIME_PRINTED = 0;
    public static boolean BLUETOOTH_AUTO_CONNECT_ON = true;

    /**
     * Holds both the upper- and lower-case spelling of one name, so an exact, case-sensitive
     * comparison against the entries matches either spelling.
     */
    public static String[] supportedPrinters =
            {
                    "P25",
                    "p25",
                    "QSprinter",
            };

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Every accessor goes through the context's default preferences file, so all keys share one
     * file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Joins the build manufacturer and model with a spaced hyphen; for example, manufacturer M and
     * model X give "M - X".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        return manufacturer + " - " + model;
    }

    /**
     * Each setter opens a fresh editor and calls commit(), which writes before returning; its
     * boolean result is ignored throughout.
     */
    private static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }

    /**
     * With append true, the literal api/v1/ is concatenated with no separator check, so a stored
     * URL without a trailing slash runs straight into "api". With append false, the stored or
     * default URL is returned unchanged.
     */
    public static String getServerUrl(Context context, boolean append) {
        String serverUrl = getPreferences(context)
                .getString(PREF_SERVER_URL, DEFAULT_SERVER_URL);

        if (append) {
            serverUrl += "api/v1/";
        }
        return serverUrl;
    }

    public static void setBrowserUrl(Context context, String browserUrl) {
        getPreferencesEditor(context)
                .putString(PREF_BROWSER_URL, browserUrl).commit();
    }

    public static String getBrowserUrl(Context context) {
        String url = getPreferences(context)
                .getString(PREF_BROWSER_URL, DEFAULT_BROWSER_URL);
        if(!TextUtils.isEmpty(url) && !url.toLowerCase().startsWith(HTTP_PREFIX) && !url.toLowerCase().startsWith(HTTPS_PREFIX)) {
            url = HTTP_PREFIX + url;
        }
        return url;
    }

    /**
     * Ignores the stored server URL. The store label fills %1$s and the API key fills %2$s, and an
     * unset value is formatted as the text null.
     */
    public static String getMoreUrl(Context context) {
        return String.format(DEFAULT_MORE_URL, getStoreLabel(context), getApiKey(context));

    }

    public static String getCostumerUrl(Context context) {
        return String.format(DEFAULT_COSTUMER_URL, getServerUrl(context, false), getStoreLabel(context), getApiKey(context));

    }

    /**
     * The server URL is fetched without the api/v1/ suffix. For example, a server URL ending in a
     * slash, label S and key K give that URL followed by
     * tablet/restaurant/S/orders?hideMenu=true&apiKey=K.
     */
    public static String getOrderHistoryUrl(Context context) {
        return String.format(DEFAULT_ORDER_HISTORY_URL, getServerUrl(context, false), getStoreLabel(context), getApiKey(context));
    }

    /**
     * Appends api/v1/versions to the server URL without its api/v1/ suffix.
     */
    public static String getVersionUrl(Context context) {
        return String.format(DEFAULT_VERSION_URL, getServerUrl(context, false));
    }

    public static void setServerUrl(Context context, String serverUrl) {
        getPreferencesEditor(context)
                .putString(PREF_SERVER_URL, serverUrl).commit();
    }

    /**
     * Returns null when never set, and the URL builders then embed the text null.
     */
    public static String getStoreLabel(Context context) {
        return getPreferences(context).getString(PREF_STORE_LABEL, null);
    }

    /**
     * Writes its argument under the store-label key, which is separate from the restaurant-id key
     * used by setRestaurantId.
     */
    public static void setStoreLabel(Context context, String restaurantId) {
        getPreferencesEditor(context)
                .putString(PREF_STORE_LABEL, restaurantId).commit();
    }

    public static String getRestaurantId(Context context) {
        return getPreferences(context).getString(PREF_RESTAURANT_ID, null);
    }

    public static void setRestaurantId(Context context, String restaurantId) {
        getPreferencesEditor(context)
                .putString(PREF_RESTAURANT_ID, restaurantId).commit();
    }

    public static String getApiKey(Context context) {
        return getPreferences(context).getString(PREF_API_KEY, null);
    }

    public static void setApiKey(Context context, String apiKey) {
        getPreferencesEditor(context)
                .putString(PREF_API_KEY, apiKey).commit();
    }

    public static String getUserId(Context context) {
        return getPreferences(context).getString(PREF_USER_ID, null);
    }

    public static void setUserId(Context context, String userId) {
        getPreferencesEditor(context)
                .putString(PREF_USER_ID, userId).commit();
    }

    public static String getPassword(Context context) {
        return getPreferences(context).getString(PREF_PASSWORD, null);
    }

    public static void setPassword(Context context, String password) {
        getPreferencesEditor(context)
                .putString(PREF_PASSWORD, password).commit();
    }

    /**
     * Converts the stored seconds to milliseconds, so the default 10 gives 10000. The product uses
     * int arithmetic, so a stored value above 2147483 overflows.
     */
    public static int getOrderPollPeriodMillis(Context context) {
        return 1000 * getPreferences(context).getInt(PREF_SERVER_POLL_PERIOD, DEFAULT_POLL_PERIOD);
    }

    /**
     * Reads the same key as getOrderPollPeriodMillis and returns it without conversion.
     */
    public static int getOrderPollPeriodSeconds(Context context) {
        return getPreferences(context).getInt(PREF_SERVER_POLL_PERIOD, DEFAULT_POLL_PERIOD);
    }

    public static void setOrderPollPeriod(Context context, int pollPeriod) {
        getPreferencesEditor(context)
                .putInt(PREF_SERVER_POLL_PERIOD, pollPeriod).commit();
    }

    public static boolean isBrowserOrderView(Context context) {
        return getPreferences(context).getBoolean(PREF_ORDER_VIEW, DEFAULT_ORDER_VIEW);
    }

    public static void setBrowserOrderView(Context context, boolean orderView) {
        getPreferencesEditor(context)
                .putBoolean(PREF_ORDER_VIEW, orderView).commit();
    }

    public static boolean isBrowserRefresh(Context context) {
        return getPreferences(context).getBoolean(PREF_BROWSER_REFRESH, DEFAULT_BROWSER_REFRESH);
    }

    public static void setBrowserRefresh(Context context, boolean refreshMode) {
        getPreferencesEditor(context)
                .putBoolean(PREF_BROWSER_REFRESH, refreshMode).commit();
    }

    /**
     * Both printer flags default to true when unset.
     */
    public static boolean isPrinterUsb(Context context) {
        return getPreferences(context).getBoolean(PREF_PRINTER_USB, DEFAULT_PRINTER_USB);
    }

    public static boolean isPrintersOn(Context context) {
        return getPreferences(context).getBoolean(PREF_PRINTER_ON, PRINTERS_ON);
    }

    public static void setPrinterUsb(Context context, boolean usePrinterUsb) {
        getPreferencesEditor(context)
                .putBoolean(PREF_PRINTER_USB, usePrinterUsb).commit();
    }

    public static void setPrintersOn(Context context, boolean printerOn) {
        getPreferencesEditor(context)
                .putBoolean(PREF_PRINTER_ON, printerOn).commit();
    }


    public static String getPrinterBtAddress(Context context) {
        return getPreferences(context).getString(PREF_PRINTER_BT_ADDRESS, null);
    }

    public static void setPrinterBtAddress(Context context, String btAddress) {
        getPreferencesEditor(context)
                .putString(PREF_PRINTER_BT_ADDRESS, btAddress).commit();
    }

    public static String getRawEnvVariables(Context context) {
        return getPreferences(context).getString(PREF_RAW_ENV_VARIABLES, null);
    }

    public static void setRawEnvVariables(Context context, String raw) {
        getPreferencesEditor(context)
                .putString(PREF_RAW_ENV_VARIABLES, raw).commit();
    }

    /**
     * Returns -1 when the key has never been written.
     */
    public static long getLastAlertTimeUpdate(Context context) {
        return getPreferences(context).getLong(PREF_LAST_ALERTS_UPDATE, -1L);
    }

    public static void setLastAlertTimeUpdate(Context context, long value) {
        getPreferencesEditor(context).putLong(PREF_LAST_ALERTS_UPDATE, value).commit();
    }

    public static String getSupportEmail(Context context) {
        return getPreferences(context).getString(PREF_SUPPORT_EMAIL, "support@helpdesk.example");
    }

    public static void setSupportEmail(Context context, String supportEmail) {
        getPreferencesEditor(context)
                .putString(PREF_SUPPORT_EMAIL, supportEmail).commit();
    }

    public static String getSupportPhone(Context context) {
        return getPreferences(context).getString(PREF_SUPPORT_PHONE, "01632 960 000");
    }

    public static void setSupportPhone(Context context, String supportPhone) {
        getPreferencesEditor(context)
                .putString(PREF_SUPPORT_PHONE, supportPhone).commit();
    }

    /**
     * The help-desk server's domain, with its protocol, that the Mobihelp config names.
     */
    public static String getHelpdeskDomain(Context context) {
        return getPreferences(context).getString(PREF_HELPDESK_DOMAIN, DEFAULT_HELPDESK_DOMAIN);
    }

    public static void setHelpdeskDomain(Context context, String domain) {
        getPreferencesEditor(context)
                .putString(PREF_HELPDESK_DOMAIN, domain).commit();
    }


    public static String getGCMToken(Context context) {
        return getPreferences(context).getString(PREF_GCM_TOKEN, DEFAULT_GCM_TOKEN);
    }

    public static void setGCMToken(Context context, String token) {
        getPreferencesEditor(context)
                .putString(PREF_GCM_TOKEN, token).commit();
    }

    /**
     * The sender ID is a constant, not a preference, so it cannot change at runtime.
     */
    public static String getSenderID() {
        return SENDER_ID;
    }

    /**
     * These expose the fallback constants, so other code can read the values the getters return
     * when a key is unset.
     */
    public static String getDefaultServerURL() {
        return DEFAULT_SERVER_URL;
    }

    public static String getDefaultBrowserURL() {
        return DEFAULT_BROWSER_URL;
    }

    public static int getDefaultPollPeriod() {
        return DEFAULT_POLL_PERIOD;
    }

    public static boolean getDefaultBrowserRefresh() {
        return DEFAULT_BROWSER_REFRESH;
    }

    public static boolean getDefaultPrinterUsb() {
        return DEFAULT_PRINTER_USB;
    }

    /**
     * A fixed constant kept outside preferences and read through getPrinterStatusPeriod.
     */
    private static final int PRINTER_STATUS_PERIOD = 10000;

    public static int getPrinterStatusPeriod() {
        return PRINTER_STATUS_PERIOD;
    }


}
