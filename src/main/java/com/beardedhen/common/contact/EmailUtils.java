/*
 * Builds a send-email Intent from recipients, copies, subject, body and attachment URIs, and
 * starts it from the given context. The three shorter overloads fill in nulls and funnel into the
 * seven-argument method. That method picks SEND or SEND_MULTIPLE from the attachment count and
 * adds only the extras that have content.
 */
package com.beardedhen.common.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Triggers application selector to send email, using provided details
 */
public class EmailUtils {

	public static void sendEmail(Context context, String[] recipients, String subject, String message) {
		// The cast picks the single-Uri overload, since a bare null would match both the Uri and
		// List overloads.
		sendEmail(context, recipients, subject, message, (Uri) null);
	}

	public static void sendEmail(Context context, String[] recipients, String subject, String message, Uri attachment) {
		ArrayList<Uri> attachments = null;
		if (attachment != null) {
			attachments = new ArrayList<Uri>(1);
			attachments.add(attachment);
		}
		// A null attachment leaves the list null, so no stream extra is added.
		sendEmail(context, recipients, subject, message, attachments);
	}

	public static void sendEmail(Context context, String[] recipients, String subject, String message, List<Uri> attachments) {
		sendEmail(context, recipients, null, null, subject, message, attachments);
	}

	public static void sendEmail(Context context, String[] recipients, String[] ccAddresses, String[] bccAddresses,
								 String subject, String message, List<Uri> attachments) {

		// Determine whether we are using SEND or SEND_MULTIPLE actions
		boolean multiple = (attachments != null && attachments.size() >= 2);
		String action = (multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

		// Create basic intent
		Intent email = new Intent(action);

		// Add data to intent
		email.setType("plain/text");

		// Only the first element is tested. An array whose first entry is empty is dropped whole,
		// while later empty entries pass through.
		if (recipients != null && recipients.length > 0 && !TextUtils.isEmpty(recipients[0])) {
			email.putExtra(Intent.EXTRA_EMAIL, recipients);
		}

		if (ccAddresses != null && ccAddresses.length > 0 && !TextUtils.isEmpty(ccAddresses[0])) {
			email.putExtra(Intent.EXTRA_CC, ccAddresses);
		}

		if (bccAddresses != null && bccAddresses.length > 0 && !TextUtils.isEmpty(bccAddresses[0])) {
			email.putExtra(Intent.EXTRA_BCC, bccAddresses);
		}

		if (!TextUtils.isEmpty(subject)) {
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		if (!TextUtils.isEmpty(message)) {
			email.putExtra(Intent.EXTRA_TEXT, message);
		}

		if (attachments != null && attachments.size() > 0) {
			if (attachments.size() == 1) {
				// With one attachment, the Uri goes in directly under EXTRA_STREAM, matching
				// ACTION_SEND.
				email.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
			} else {
				if (attachments instanceof ArrayList<?>) {
					email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) attachments);
				} else {
					// Two or more attachments must come as an ArrayList because
					// putParcelableArrayListExtra takes one. Any other List throws before the
					// activity is started.
					throw new IllegalArgumentException("sendEmails - attachments must be an ArrayList");
				}
			}
		}

		// startActivity throws ActivityNotFoundException if no installed app handles the intent.
		context.startActivity(email);
	}
}
