/*
 * Runs the help desk library against its stub server. A plain Activity is the host, and the static
 * preferences are cleared before each test. init waits for the library's request queue to drain by
 * sending a marker request. awaitMain polls a condition while running main-thread work, and
 * started follows an activity's next start request into a newly built screen. The tests cover
 * article sync, secret checks, feedback with custom data and breadcrumbs, empty feedback, unread
 * counts, clearing user data and the rate prompt.
 */
package com.ralrolor.mobihelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;
import com.ralrolor.mobihelp.activity.TicketListActivity;
import com.ralrolor.mobihelp.data.MobihelpPreferences;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.request.MobihelpRequest;

import helpdesk.HelpdeskServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The help desk against its stand-in (stubs/helpdesk-server), started here on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class MobihelpTest {

	private static final String APP_ID = "ralnora-tablet";
	/**
	 * The secret the stub server accepts; the wrong-secret test shows that another value is
	 * refused.
	 */
	private static final String APP_SECRET = "tablet-secret-2f9c";

	private HelpdeskServer server;
	private String domain;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new HelpdeskServer(HelpdeskServer.DEFAULT_DATA_FILE);
		// start(0) returns the port the server took, and the domain the library is given is built
		// from it.
		domain = "http://127.0.0.1:" + server.start(0) + "/";
		// Mobihelp keeps its preferences in a static; each test has a new application.
		Mobihelp.preferences = null;
		// A bare Activity serves as host; screens the library opens are read from its recorded
		// start requests.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void initSyncsArticlesAndSupportScreenListsThem() throws Exception {
		init(APP_SECRET);

		Mobihelp.showSupport(activity);
		ListView list = started(activity, SolutionArticleListActivity.class).findViewById(R.id.mobihelp_solution_list);
		// Three articles came over in the sync.
		assertEquals(3, list.getCount());
		assertEquals("The printer does not print", ((Map<?, ?>) list.getItemAtPosition(0)).get("title"));
	}

	@Test
	public void configWithoutSecretThrowsAndWrongSecretIsRefused() throws Exception {
		// A null secret is rejected with IllegalArgumentException, either by the config or by
		// init.
		assertThrows(IllegalArgumentException.class, () -> Mobihelp.init(activity, new MobihelpConfig(domain, APP_ID, null)));

		init("wrong-secret");
		// A refused secret leaves no domain stored, and the support screen then lists nothing.
		assertNull(new MobihelpPreferences(activity).getDomain());
		Mobihelp.showSupport(activity);
		ListView list = started(activity, SolutionArticleListActivity.class).findViewById(R.id.mobihelp_solution_list);
		assertEquals(0, list.getCount());
	}

	@Test
	public void feedbackIsListedInConversationsWithCustomDataAndBreadcrumbs() throws Exception {
		init(APP_SECRET);
		Mobihelp.addCustomData("table", "12");
		Mobihelp.leaveBreadCrumb("Opened order 7");

		Mobihelp.showSupport(activity);
		SolutionArticleListActivity support = started(activity, SolutionArticleListActivity.class);
		support.findViewById(R.id.mobihelp_contact_us).performClick();
		// The support screen, not the host, started the feedback screen, so its start requests are
		// the ones read.
		FeedbackActivity feedback = started(support, FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.mobihelp_feedback_name)).setText("Bo Example");
		((EditText) feedback.findViewById(R.id.mobihelp_feedback_email)).setText("bo@example.com");
		((EditText) feedback.findViewById(R.id.mobihelp_feedback_message)).setText("The alert does not flash");
		feedback.findViewById(R.id.mobihelp_feedback_send).performClick();
		// The feedback screen finishing marks the send as done; awaitMain keeps running
		// main-thread work until then.
		awaitMain(feedback::isFinishing);

		// After sending, the feedback screen starts the ticket list, whose adapter is set later,
		// so a second wait is needed.
		ListView list = started(feedback, TicketListActivity.class).findViewById(R.id.mobihelp_ticket_list);
		awaitMain(() -> list.getAdapter() != null);
		assertEquals(1, list.getCount());
		assertEquals("The alert does not flash", ((Map<?, ?>) list.getItemAtPosition(0)).get("title"));
		// Reads what the server stored for this app and email to check that the custom data and
		// the breadcrumb arrived.
		HelpdeskServer.Conversation sent = server.conversations(APP_ID, "bo@example.com").get(0);
		assertEquals("12", sent.customData.get("table"));
		assertTrue(sent.breadcrumbs.contains("Opened order 7"));
	}

	@Test
	public void emptyFeedbackIsRefused() {
		// Built without init; with every field empty, send shows the empty-message toast and the
		// screen stays open.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.mobihelp_feedback_send).performClick();

		assertEquals(feedback.getString(R.string.mobihelp_feedback_empty_message), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void replyOnServerMakesUnreadCountOne() throws Exception {
		init(APP_SECRET);
		Mobihelp.setUserEmail(activity, "ann@example.com");
		// With no reply on the server yet, the count is 0.
		assertEquals(0, unreadCountAsync());

		// A reply added on the server raises the fetched count to 1, and the synchronous getter
		// then gives 1 as well.
		server.addReply("1", "Support", "Does it print in full now?", false);
		assertEquals(1, unreadCountAsync());
		assertEquals(1, Mobihelp.getUnreadCount(activity));
	}

	@Test
	public void clearUserDataForgetsNameAndEmail() throws Exception {
		Mobihelp.setUserFullName(activity, "Ann Example");
		Mobihelp.setUserEmail(activity, "ann@example.com");

		Mobihelp.clearUserData(activity);
		// Clearing runs through the service, so its queue is drained before the preferences are
		// read; both values then read as empty strings.
		awaitService();
		MobihelpPreferences preferences = new MobihelpPreferences(activity);
		assertEquals("", preferences.getUserFullName());
		assertEquals("", preferences.getUserEmail());
	}

	/** The data file gives the app a rate-prompt frequency of 3. */
	@Test
	public void rateDialogShowsEveryThirdLaunchUntilRated() throws Exception {
		List<Integer> prompts = new ArrayList<>();
		for (int launch = 1; launch <= 9; launch++) {
			int shown = ShadowDialog.getShownDialogs().size();
			init(APP_SECRET);
			// No new dialog on this launch means there was no prompt.
			if (ShadowDialog.getShownDialogs().size() == shown) {
				continue;
			}
			prompts.add(launch);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (prompts.size() == 1) {
				// The first prompt's neutral button opens the feedback screen and the prompts
				// continue; the second prompt's positive button opens the store page for this
				// package.
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			} else {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				Intent store = shadowOf(activity).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, store.getAction());
				assertTrue(store.getDataString().endsWith("?id=" + activity.getPackageName()));
			}
		}
		// Prompts come on launches 3 and 6 only: after the positive answer on launch 6, launch 9
		// shows nothing.
		assertEquals(Arrays.asList(3, 6), prompts);
	}

	private void init(String appSecret) throws InterruptedException {
		Mobihelp.init(activity, new MobihelpConfig(domain, APP_ID, appSecret));
		awaitService();
	}

	/** MobihelpService runs its requests in order, so once this one has run, the earlier ones have. */
	private void awaitService() throws InterruptedException {
		// Counted down when the marker request runs; the await gives up after 10 seconds and fails
		// the test.
		final CountDownLatch done = new CountDownLatch(1);
		MobihelpService.execute(activity, new MobihelpRequest() {
			@Override
			public void execute(Context context) {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private int unreadCountAsync() throws InterruptedException {
		// -1 marks that no answer has come yet, since any real count is 0 or more.
		AtomicInteger result = new AtomicInteger(-1);
		Mobihelp.getUnreadCountAsync(activity, result::set);
		awaitMain(() -> result.get() >= 0);
		return result.get();
	}

	private static void awaitMain(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 tries 20 ms apart, about 10 seconds, each running the main looper's pending
		// work so posted callbacks can fire.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static <T extends Activity> T started(Activity from, Class<T> screen) {
		// Takes the start request the given activity made, checks its target class and builds that
		// screen from the same intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
