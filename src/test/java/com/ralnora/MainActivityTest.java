/*
 * Tests MainActivity's jobs through the UI, the alarms it schedules and the services those alarms
 * start, against a local order server. Before each test, the static flags that outlive a test are
 * reset, AsyncTasks run inline, printing is turned off and a fresh activity is built. After each
 * test, the server is stopped and the statically held database helper is closed and cleared.
 * Helpers log in through the latest dialog, fire the poll alarm and run the services it started,
 * and read stored orders or on-screen text. Most tests log in as store 2002 and poll once, then
 * act on the first card, the pager or a dialog. Each checks the stored status against what the
 * views show.
 */
package com.ralnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnora.dao.AlertTimesDAO;
import com.ralnora.dao.MyDatabaseHelper;
import com.ralnora.dao.OrderDAO;
import com.ralnora.dao.OrderStatusUpdateDAO;
import com.ralnora.entity.Order;
import com.ralnora.intent.IntentHelper;
import com.ralnora.manager.OrderManager;
import com.ralnora.schedule.AlarmReceiver;
import com.ralnora.ui.NewOrderActivity;
import com.ralnora.widgets.CustomWebView;
import com.ralnora.widgets.OrderItemTable;
import com.ralnora.widgets.OrderSummaryTable;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's jobs from MainActivity, its alarms and the services they start, against the
 * order-server stand-in (store 2002 shows cards, store 1001 the browser order view).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The id of the one order that a poll for store 2002 stores, as the poll test below asserts.
	 */
	private static final long ORDER = 7001;

	private HttpServer server;
	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void startApp() throws Exception {
		// loggedIn is private and static, so reflection clears it; setBoolean takes null as its
		// target because the field is static.
		Field loggedIn = MainActivity.class.getDeclaredField("loggedIn");
		loggedIn.setAccessible(true);
		loggedIn.setBoolean(null, false);
		// These static flags and counters keep their values across tests in the same JVM, so each
		// test resets them before the activity is built.
		MainActivity.test = false;
		MainActivity.poll_orders_running = false;
		Configuration.NETWORK_STATE_COUNTER = 0;
		// AsyncTasks (UpdateOrderTask, ReadAlertTimesTask) run where they are started
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		app = RuntimeEnvironment.getApplication();
		server = RobolectricHost.startOrdersServer();
		// The helpdesk domain is set to a fixed local address before the activity starts, so no
		// helpdesk request leaves the machine.
		Configuration.setHelpdeskDomain(app, "http://127.0.0.1:1/");
		// printing is not these tests' job: no receipt is printed and no printer looked for
		Configuration.setPrintersOn(app, false);
		// setup drives the activity through create, start and resume; the idle after it runs what
		// those steps posted, such as showing the login dialog.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		RobolectricHost.idle();
	}

	@After
	public void stopApp() {
		server.stop(0);
		// the helper is held statically: the next test starts on its own database
		OpenHelperManager.getHelper(app, MyDatabaseHelper.class).close();
		// Clearing the held helper makes the next getHelper build a new one, so every test starts
		// from its own database.
		OpenHelperManager.setHelper(null);
	}

	private void login(String user, String password, String store) throws Exception {
		// The latest dialog at this point is the login dialog that MainActivity shows on start.
		RobolectricHost.logIn(ShadowDialog.getLatestDialog(), user, password, store);
	}

	private void poll() throws Exception {
		// fireAlarm returns false when no poll alarm is scheduled, which fails here with a
		// message. The services the alarm started run only in the next step, so the poll happens
		// there.
		assertTrue("no poll scheduled", RobolectricHost.fireAlarm(AlarmReceiver.TASK_POLL_NEW_ORDERS));
		RobolectricHost.runStartedServices();
	}

	private void loginAndPoll() throws Exception {
		login("ravi", "tikka", "2002");
		poll();
	}

	private Order stored(long orderId) throws Exception {
		// Returns null when no order with that id is stored, as the test-mode test relies on.
		return new OrderDAO(app).getByOrderId(orderId);
	}

	private ViewGroup cards() {
		return (ViewGroup) activity.findViewById(R.id.main_orders);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The texts of the item rows (below the header) of the items table in the latest dialog. */
	private String itemsShown() {
		// The alert dialog's view is the items table. Its child 1 holds a group whose child 0
		// holds the item rows, and each row is rendered as "name|options;", for example "Chicken
		// tikka masala|Pilau;".
		OrderItemTable table = (OrderItemTable) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		ViewGroup rows = (ViewGroup) ((ViewGroup) table.getChildAt(1)).getChildAt(0);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			shown.append(text(rows.getChildAt(i), R.id.order_item_table_meal_name)).append('|')
					.append(text(rows.getChildAt(i), R.id.order_item_table_meal_options)).append(';');
		}
		return shown.toString();
	}

	@Test
	public void loginDialogAsksForEveryField() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// Clicking login with every field empty must show the enter-fields message and keep the
		// login dialog open.
		dialog.findViewById(R.id.login_button).performClick();

		assertEquals(app.getString(R.string.login_enter_fields),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(dialog.isShowing());
		assertFalse(MainActivity.isLoggedIn());
	}

	@Test
	public void loginClosesTheDialogAndThePollShowsTheServersOrdersAsCards() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();

		login("ravi", "tikka", "2002");

		assertFalse(dialog.isShowing());
		assertTrue(MainActivity.isLoggedIn());
		// Logging in stores three alert times, and no card is shown until the first poll.
		assertEquals(3, new AlertTimesDAO(app).getAll().size());
		assertEquals(0, cards().getChildCount());

		poll();

		assertEquals("Ordered", stored(ORDER).getStatus());
		assertEquals(1, cards().getChildCount());
		assertEquals("#C03", text(cards().getChildAt(0), R.id.order_easy_number_label));
		assertEquals("curry-corner", text(activity.getWindow().getDecorView(), R.id.main_store_label));
	}

	@Test
	public void scheduledReloginLogsInAgainWithTheStoredCredentials() throws Exception {
		login("ravi", "tikka", "2002");
		// Replacing the API key makes the relogin visible: the settings alarm must fetch a new key
		// with the stored credentials.
		Configuration.setApiKey(app, "expired");

		assertTrue(RobolectricHost.fireAlarm(AlarmReceiver.TASK_UPDATE_SETTINGS));
		RobolectricHost.runStartedServices();

		assertFalse("expired".equals(Configuration.getApiKey(app)));
		assertEquals("2002", Configuration.getRestaurantId(app));
	}

	@Test
	public void newOrderOpensThePagerWhoseConfirmSendsConfirmedAndCloses() throws Exception {
		loginAndPoll();

		// openNewOrders asserts that the poll started the pager for exactly this order, then
		// builds the pager from that intent.
		ActivityController<NewOrderActivity> pager = openNewOrders();
		pager.get().findViewById(R.id.confirm_order_btn).performClick();
		RobolectricHost.idle();

		assertEquals("Confirmed", stored(ORDER).getStatus());
		assertTrue(pager.get().isFinishing());

		// the closed pager leaves no receiver behind
		pager.pause().stop().destroy();
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(registered.getBroadcastReceiver().getClass().getName().startsWith(NewOrderActivity.class.getName()));
		}
	}

	@Test
	public void cancelInThePagerAsksThenSendsCanceledByRestaurant() throws Exception {
		loginAndPoll();

		NewOrderActivity pager = openNewOrders().get();
		pager.findViewById(R.id.cancel_order_btn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog's message carries the customer's phone number, and the status stays
		// Ordered until the positive button is pressed.
		assertTrue(shadowOf(ask).getMessage().toString().contains("07700 900321"));
		assertEquals("Ordered", stored(ORDER).getStatus());

		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RobolectricHost.idle();

		assertEquals("CanceledByRestaurant", stored(ORDER).getStatus());
		assertTrue(pager.isFinishing());
	}

	@SuppressWarnings("unchecked")
	private ActivityController<NewOrderActivity> openNewOrders() {
		// getNextStartedActivity removes the intent from the queue, so each started activity can
		// be taken only once.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NewOrderActivity.class.getName(), intent.getComponent().getClassName());
		// The ORDER_IDS extra must hold exactly one id, the polled order.
		assertEquals(Arrays.asList(ORDER), (ArrayList<Long>) intent.getSerializableExtra("ORDER_IDS"));
		// MainActivity hands itself to the pager through IntentHelper under the key CONTEXT.
		assertEquals(activity, IntentHelper.getObjectForKey("CONTEXT"));
		ActivityController<NewOrderActivity> pager = Robolectric.buildActivity(NewOrderActivity.class, intent).setup();
		RobolectricHost.idle();
		return pager;
	}

	@Test
	public void pagerEtaTimerGoesOnWhenTheScreenComesBack() throws Exception {
		loginAndPoll();
		ActivityController<NewOrderActivity> pager = openNewOrders();

		// Pause and stop, then start and resume, imitate the screen going away and coming back.
		pager.pause().stop();
		pager.start().resume();
		TextView timer = (TextView) pager.get().findViewById(R.id.order_timer);
		// Clearing the timer text means any "ETA " text afterwards must come from a tick after the
		// resume.
		timer.setText("");
		// The wait is in real time; the idle after it runs whatever the timer posted meanwhile.
		Thread.sleep(2500);
		RobolectricHost.idle();

		assertTrue(timer.getText().toString().startsWith("ETA "));
	}

	@Test
	public void newOrdersWhileThePagerIsOpenReachIt() throws Exception {
		// In test mode a poll yields six generated orders, as the test-mode test shows, so the
		// pager opens with six.
		MainActivity.test = true;
		login("ravi", "tikka", "2002");
		poll();
		Intent intent = shadowOf(app).getNextStartedActivity();
		NewOrderActivity pager = Robolectric.buildActivity(NewOrderActivity.class, intent).setup().get();
		RobolectricHost.idle();
		assertEquals("6 New Orders", text(pager.getWindow().getDecorView(), R.id.new_orders_number));
		MainActivity.test = false;

		// the server's own order is new as well; MainActivity leaves it to the open pager
		poll();

		// No new activity is started, because the pager is already open. Its count rises from 6 to
		// 7 with the server's own order.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("7 New Orders", text(pager.getWindow().getDecorView(), R.id.new_orders_number));
	}

	@Test
	public void statusButtonSendsTheNextStatusAndTheCardShowsTheServersAnswer() throws Exception {
		loginAndPoll();

		// The first click sends Ordered to Confirmed, and the button then offers Checked. The
		// second click sends Checked, and the button then offers On The Way.
		cards().getChildAt(0).findViewById(R.id.order_item_button_status).performClick();
		RobolectricHost.idle();

		assertEquals("Confirmed", stored(ORDER).getStatus());
		assertEquals("Confirmed", text(cards().getChildAt(0), R.id.current_state));
		assertEquals("Checked", text(cards().getChildAt(0), R.id.order_item_button_status));

		cards().getChildAt(0).findViewById(R.id.order_item_button_status).performClick();
		RobolectricHost.idle();

		assertEquals("Checked", stored(ORDER).getStatus());
		assertEquals("On The Way", text(cards().getChildAt(0), R.id.order_item_button_status));
	}

	@Test
	public void statusRefusedByTheServerLeavesTheOrderAndSaysSo() throws Exception {
		loginAndPoll();
		// a key the server never issued (as after its restart): it answers 401
		Configuration.setApiKey(app, "expired-key");

		View card = cards().getChildAt(0);
		card.findViewById(R.id.order_item_button_status).performClick();
		RobolectricHost.idle();

		assertEquals("Ordered", stored(ORDER).getStatus());
		// The failure message is formatted with the order id and the HTTP code, here 401.
		assertEquals(app.getString(R.string.order_update_failed, ORDER, 401),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		View button = card.findViewById(R.id.order_item_button_status);
		// After the refusal the button is enabled again and still offers Confirmed.
		assertTrue(button.isEnabled());
		assertEquals("Confirmed", ((TextView) button).getText().toString());
	}

	@Test
	public void queuedStatusChangeIsSentByTheServiceAndTheServersStatusStored() throws Exception {
		loginAndPoll();

		// The third argument queues the change: the order is stored as Confirm Pending until the
		// service started here sends it.
		new OrderManager(app).updateOrder(ORDER, Order.OrderStatus.CONFIRMED, true);
		assertEquals("Confirm Pending", stored(ORDER).getStatus());
		RobolectricHost.runStartedServices();

		assertEquals("Confirmed", stored(ORDER).getStatus());
		// After the server accepts the change, the queued update is removed.
		assertTrue(new OrderStatusUpdateDAO(app).getAll().isEmpty());
	}

	@Test
	public void queuedStatusChangeStaysQueuedWhenTheConnectionIsRefused() throws Exception {
		loginAndPoll();
		// With the server stopped, the service's connection is refused and the update must stay
		// queued with the order still pending.
		server.stop(0);

		new OrderManager(app).updateOrder(ORDER, Order.OrderStatus.CONFIRMED, true);
		RobolectricHost.runStartedServices();

		assertEquals("Confirm Pending", stored(ORDER).getStatus());
		assertEquals(1, new OrderStatusUpdateDAO(app).getAll().size());
	}

	@Test
	public void testModeStoresSixGeneratedOrders() throws Exception {
		MainActivity.test = true;

		loginAndPoll();

		assertEquals(6, new OrderDAO(app).getAll().size());
		// The generated orders do not include the server's order 7001, and every one of the six
		// gets a card.
		assertNull(stored(ORDER));
		assertEquals(6, cards().getChildCount());
	}

	@Test
	public void pollAnsweredWithNoOrdersClearsTheStoredOrders() throws Exception {
		loginAndPoll();
		// The only order is completed, so the server has no active order left
		activity.updateOrderStatusModal(stored(ORDER), Order.OrderStatus.COMPLETED, activity);
		RobolectricHost.idle();
		assertNotNull(stored(ORDER));

		poll();

		assertTrue(new OrderDAO(app).getAll().isEmpty());
		assertEquals(0, cards().getChildCount());
	}

	@Test
	public void failedPollSchedulesTheNextAndShowsOffline() throws Exception {
		login("ravi", "tikka", "2002");
		// Stopping the server before the poll makes the poll fail.
		server.stop(0);

		poll();

		assertEquals(app.getString(R.string.main_network_offline), text(activity.getWindow().getDecorView(), R.id.main_network_state));
		// The failed poll still schedules the next poll alarm.
		assertTrue(RobolectricHost.fireAlarm(AlarmReceiver.TASK_POLL_NEW_ORDERS));
	}

	@Test
	public void checkAppRunningStartsMainActivityOnlyWhenItIsNotRunning() throws Exception {
		login("ravi", "tikka", "2002");
		// Activities started around login are cleared, so the first check sees only what the alarm
		// starts.
		shadowOf(app).clearNextStartedActivities();

		RobolectricHost.fireAlarm(AlarmReceiver.TASK_CHECK_APP_RUNNING);
		assertNull(shadowOf(app).getNextStartedActivity());

		// After the activity is destroyed, the alarm finds the app not running and starts
		// MainActivity. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context
		// that is not an activity.
		controller.pause().stop().destroy();
		RobolectricHost.fireAlarm(AlarmReceiver.TASK_CHECK_APP_RUNNING);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void orderWithoutItemsShowsItsCardWithThePaymentRow() throws Exception {
		loginAndPoll();
		// Gson accepts this lenient JSON with unquoted names. lineItems is empty, so the card must
		// still render with only a payment row.
		new OrderDAO(app).add(new Gson().fromJson("{orderId:7002,easyOrderNum:'C04',status:'Ordered',"
				+ "nextStatusToComplete:'Confirmed',created:'2099-01-01T00:00:00.000',maxOrderEta:'2099-01-01T00:45:00.000',"
				+ "collectionType:'Collection',paymentType:'Cash',customerDetails:{name:'Ann',telephone:'0113 496 0000'},"
				+ "lineItems:[]}", Order.class));
		// The ORDER_UPDATED broadcast makes MainActivity rebuild its cards from the stored orders;
		// one second of looper time lets the rebuild run.
		app.sendBroadcast(new Intent(Actions.ACTION_ORDER_UPDATED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View card = null;
		// The cards are searched by their easy number, #C04, because the new card's position is
		// not fixed.
		for (int i = 0; i < cards().getChildCount(); i++) {
			if ("#C04".equals(text(cards().getChildAt(i), R.id.order_easy_number_label))) {
				card = cards().getChildAt(i);
			}
		}
		ListView items = (ListView) card.findViewById(R.id.order_item_details);
		// With no items, the card's details list has one row, the payment type.
		assertEquals(1, items.getChildCount());
		assertEquals("Payment type: Cash", text(items.getChildAt(0), R.id.order_detail_main));
	}

	@Test
	public void moreDetailsShowsTheOrdersItems() throws Exception {
		loginAndPoll();

		// The details icon opens an alert dialog whose view is the items table that itemsShown
		// reads.
		cards().getChildAt(0).findViewById(R.id.order_details_icon).performClick();

		assertTrue(itemsShown().startsWith("Chicken tikka masala|Pilau;"));
	}

	@Test
	public void historyListsTheStoredOrdersAndARowShowsItsItems() throws Exception {
		loginAndPoll();

		activity.findViewById(R.id.main_history_button).performClick();
		OrderSummaryTable table = (OrderSummaryTable) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The history table's child 1 holds a group whose child 0 holds the rows; row 0 is the
		// stored order 7001.
		View row = ((ViewGroup) ((ViewGroup) table.getChildAt(1)).getChildAt(0)).getChildAt(0);
		assertEquals("7001", text(row, R.id.order_table_order_id));
		assertEquals("Priya Shah", text(row, R.id.order_table_customer_name));

		// Clicking a history row's customer name opens the same items dialog as the card's details
		// icon.
		row.findViewById(R.id.order_table_customer_name).performClick();

		assertTrue(itemsShown().startsWith("Chicken tikka masala|Pilau;"));
	}

	@Test
	public void browserModeLoadsTheBrowserUrlAndReloadsOnEachServerUpdate() throws Exception {
		// Store 1001 shows the browser order view: the web view is visible, the cards' scroll view
		// is gone, and the configured browser URL is loaded.
		login("anna", "margherita", "1001");

		CustomWebView browser = (CustomWebView) activity.findViewById(R.id.main_browser);
		assertEquals(View.VISIBLE, browser.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main_orders_scroll).getVisibility());
		assertEquals(Configuration.getBrowserUrl(app), shadowOf(browser).getLastLoadedUrl());
		// No reload happens before the first poll; the poll's server update causes exactly one.
		assertEquals(0, shadowOf(browser).getReloadInvocations());

		poll();

		assertEquals(1, shadowOf(browser).getReloadInvocations());
	}
}
