/*
 * Shows the solution articles stored by the last sync as a two-line list and offers buttons to
 * FeedbackActivity and TicketListActivity. The list is built once in onCreate from
 * MobihelpSetup.getSolutions(), and the buttons only start the other screens.
 */
package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.data.MobihelpSetup;
import com.ralrolor.mobihelp.data.SolutionArticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The support screen: the solution articles of the last sync, and the ways on to the feedback and
 * conversations screens.
 */
public class SolutionArticleListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobihelp_activity_solution_articles);

		// Each row maps "title" and "text" to the article's fields; these keys must match the from
		// array given to the SimpleAdapter below.
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// The stored JSON file is read here on the main thread each time the screen is created.
		// getSolutions() returns an empty list when there is no file yet or it cannot be read.
		for (SolutionArticle article : MobihelpSetup.getSolutions(this)) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", article.getTitle());
			row.put("text", article.getBody());
			rows.add(row);
		}
		ListView list = (ListView) findViewById(R.id.mobihelp_solution_list);
		// The empty view shows whenever that list has no rows, for example before the first sync.
		list.setEmptyView(findViewById(R.id.mobihelp_solution_empty));
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.mobihelp_list_item, new String[] { "title", "text" },
				new int[] { R.id.mobihelp_item_title, R.id.mobihelp_item_text }));

		findViewById(R.id.mobihelp_contact_us).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SolutionArticleListActivity.this, FeedbackActivity.class));
			}
		});
		findViewById(R.id.mobihelp_my_conversations).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SolutionArticleListActivity.this, TicketListActivity.class));
			}
		});
	}
}
