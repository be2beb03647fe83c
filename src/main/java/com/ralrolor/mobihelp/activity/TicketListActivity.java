/*
 * Loads the user's conversations from the help desk and lists each one with its latest reply.
 * onCreate starts a thread that GETs "mobihelp/conversations" for the stored email, parses the
 * JSON array with Gson and sets the stored unread count to 0. show() then runs on the main thread
 * and builds the rows. A null array passed to show() stands for any failure, and the list's empty
 * view text tells a failed load apart from an empty result.
 */
package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.data.MobihelpPreferences;
import com.ralrolor.mobihelp.exception.MobihelpException;
import com.ralrolor.mobihelp.service.MobihelpService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's conversations with the help desk, each with its latest reply. Once shown, the help desk
 * counts their replies as read.
 */
public class TicketListActivity extends Activity {

	private static final String TAG = "MOBIHELP_TICKETS";

	private ListView list;

	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobihelp_activity_tickets);
		list = (ListView) findViewById(R.id.mobihelp_ticket_list);
		emptyText = (TextView) findViewById(R.id.mobihelp_ticket_empty);
		list.setEmptyView(emptyText);

		final MobihelpPreferences preferences = new MobihelpPreferences(this);
		final String query = new Uri.Builder().appendQueryParameter("email", preferences.getUserEmail()).build()
				.getEncodedQuery();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Conversation[] conversations = null;
				try {
					// A null form makes MobihelpService send the GET with no body.
					String answer = MobihelpService.call(preferences, "GET", "mobihelp/conversations?" + query, null);
					// Gson fills Conversation and Reply by field name, so the JSON keys must be
					// "message", "replies", "author" and "body".
					conversations = new Gson().fromJson(answer, Conversation[].class);
					// This line runs only after both the call and the parse have succeeded without
					// throwing.
					preferences.setUnreadCount(0);
				} catch (MobihelpException e) {
					Log.e(TAG, "Conversations not loaded: " + e.getMessage(), e);
				} catch (JsonParseException e) {
					Log.e(TAG, "Conversations not loaded: unreadable answer", e);
				}
				// If either exception was caught this stays null, which show() reads as a failure.
				final Conversation[] result = conversations;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						show(result);
					}
				});
			}
		}).start();
	}

	private void show(Conversation[] conversations) {
		// No adapter is set on this path, so the list counts as empty and emptyText shows the
		// failure message.
		if (conversations == null) {
			emptyText.setText(R.string.mobihelp_conversations_failed);
			return;
		}
		// This text is the one shown when the help desk answers with an empty array.
		emptyText.setText(R.string.mobihelp_no_conversations);

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Conversation conversation : conversations) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", conversation.message);
			if (conversation.replies == null || conversation.replies.length == 0) {
				row.put("text", getString(R.string.mobihelp_no_reply_yet));
			} else {
				// The last element of the replies array is shown as the latest, so for three
				// replies it shows replies[2].
				Reply latest = conversation.replies[conversation.replies.length - 1];
				row.put("text", getString(R.string.mobihelp_reply, latest.author, latest.body));
			}
			rows.add(row);
		}
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.mobihelp_list_item, new String[] { "title", "text" },
				new int[] { R.id.mobihelp_item_title, R.id.mobihelp_item_text }));
	}

	private static class Conversation {

		String message;

		Reply[] replies;
	}

	private static class Reply {

		String author;

		String body;
	}
}
