package com.beardedhen.common.contact.phone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * This class will handle the intents to make calls and add contacts.
 */
public class TelephoneUtils {

    // Indicates whether calls can be made
    public static boolean canMakeCalls(Context context) {
        // True only when the device reports telephony hardware. Tablets without a radio return
        // false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }


    // Call the specified telephone number
    public static void callNumber(Context context, String telephoneNumber, boolean directDial) {
        // A null number does nothing. An empty string still launches an intent with "tel:".
        if (telephoneNumber != null) {
            // ACTION_CALL dials straight away and needs the CALL_PHONE permission. ACTION_VIEW
            // only opens the dialer with the number filled in.
            String action = directDial ? Intent.ACTION_CALL : Intent.ACTION_VIEW;
            Intent intent = new Intent(action);
            intent.setData(Uri.parse("tel:" + telephoneNumber));
            context.startActivity(intent);
        }
    }

    // Add a contact to the address book
    public static void addContact(Context context, String name, String numberLandline, String numberMobile) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);

        if (!TextUtils.isEmpty(numberLandline)) {
            // The landline goes to the secondary phone slot and the mobile to the primary, and
            // each is added only when non-empty.
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, numberLandline);
        }

        if (!TextUtils.isEmpty(numberMobile)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, numberMobile);
        }

        context.startActivity(intent);
    }

    // Remove any formatting characters from raw telephone number
    public static String getRawTelephoneNumber(String originalNumber) {
        // Keeps digits, '+' and spaces, so "(01) 234-567" becomes "01 234567". A null number
        // throws NullPointerException.
        return originalNumber.replaceAll("[^0-9+ ]", "");
    }
}
