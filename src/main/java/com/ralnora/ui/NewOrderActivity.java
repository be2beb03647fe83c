/*
 * Shows incoming orders one per page in a swipeable pager and lets staff confirm or cancel each
 * one. onCreate reads the starting order ids from the launching intent into a static list. The
 * pager adapter, both broadcast receivers, the page fragments and the static helpers all read and
 * edit that list, so onCreate must run before any of them. Broadcasts add new ids or drop updated
 * ones. Confirm or cancel passes the order to MainActivity's status modal before its id is
 * removed. When the list is empty the activity finishes, and onDestroy brings MainActivity back to
 * the front.
 */
package com.ralnora.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnora.MainActivity;
import com.ralnora.R;
import com.ralnora.actions.Actions;
import com.ralnora.dao.OrderDAO;
import com.ralnora.entity.Order;
import com.ralnora.entity.OrderItem;
import com.ralnora.entity.OrderItemOption;
import com.ralnora.intent.IntentHelper;

import com.ralnora.log.Logger;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewOrderActivity extends FragmentActivity {

	/**
	 * These fields are static so the nested fragments, receivers and static helpers can reach the
	 * activity without a reference to it. Each onCreate overwrites them, so they point at the
	 * newest instance.
	 */
	private static Context context;
	ViewPager mPager;
	private NewOrderReceiver newOrderReceiver;
	private static NewOrderUpdate newOrderUpdated;
	/**
	 * The adapter is handed this same list object through its constructor and setOrders. Edits
	 * made here change what the pager shows once notifyDataSetChanged is called.
	 */
	static ArrayList<Long> orderIds;
	static NewOrderAdapter newOrdersAdapter;
	private static TextView ordersNumbertv;
	private static MainActivity mContext;
	static NewOrderActivity thisAct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The MainActivity stored in IntentHelper under "CONTEXT" receives the status modal calls.
		// It is also the context for the home intent in onDestroy.
		mContext = (MainActivity) IntentHelper.getObjectForKey("CONTEXT");
		context = getApplicationContext();
		thisAct = this;
		setContentView(R.layout.activity_new_order);
		// read order ids from the launching intent
		orderIds = (ArrayList<Long>) getIntent().getSerializableExtra(
				"ORDER_IDS");

		// register for new orders refreshing
		newOrderReceiver = new NewOrderReceiver();
		// Both receivers stay registered for the activity's whole life until onDestroy unregisters
		// them.
		registerReceiver(newOrderReceiver, new IntentFilter(
				Actions.ACTION_NEW_ORDERS));

		newOrderUpdated = new NewOrderUpdate();
		registerReceiver(newOrderUpdated, new IntentFilter(
				Actions.ACTION_ORDER_UPDATED));

		newOrdersAdapter = new NewOrderAdapter(getSupportFragmentManager(),
				orderIds);
		mPager = (ViewPager) findViewById(R.id.pager_new_orders);
		mPager.setAdapter(newOrdersAdapter);
		ordersNumbertv = (TextView) findViewById(R.id.new_orders_number);
		// updateTitle writes to ordersNumbertv, so it can only run after that view is looked up.
		updateTitle();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Back presses are ignored. The screen closes only when the order list empties and finish is
	 * called.
	 */
	@Override
	public void onBackPressed() {

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(newOrderReceiver);
		unregisterReceiver(newOrderUpdated);
		// CLEAR_TOP with NEW_TASK brings an existing MainActivity to the front and drops any
		// activities above it in its task.
		Intent intentHome = new Intent(mContext, MainActivity.class);
		intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// start home activity
		startActivity(intentHome);
	}

	// have the next status to complete
	static void updateOrders(long orderId, Order order,
			Order.OrderStatus newStatus) {

		// remove order from orders set
		for (int i = orderIds.size() - 1; i >= 0; --i) {
			// The loop runs backwards so that removing an entry doesn't shift the indices still to
			// be checked. Every copy of the id is removed. Comparing the stored Long with the long
			// unboxes it, so values are compared, not references.
			if (orderIds.get(i) == orderId) {
				// remove the matching order id from the list
				orderIds.remove(i);
			}
		}

		// if there is not other orders destroy this activity
		if (orderIds.size() <= 0) {
			// notify main activity and finish this activity
			mContext.updateOrderStatusModal(order, newStatus, mContext);
			// When this was the last order, the modal above gets MainActivity as its context
			// because this activity is about to finish. Otherwise it gets this activity. finish
			// leads to onDestroy, which reopens MainActivity.
			thisAct.finish();
		} else {
			// notify main activity
			mContext.updateOrderStatusModal(order, newStatus, thisAct);
		}
	}

	/**
	 * Does the same removal as updateOrders but shows no modal. It finishes the activity once no
	 * ids remain.
	 */
	private static void removeUpdatedOrder(long orderId) {
		// remove order from orders set
		for (int i = orderIds.size() - 1; i >= 0; --i) {
			if (orderIds.get(i) == orderId) {
				// remove the matching order id from the list
				orderIds.remove(i);
			}
		}
		// if there is not other orders destroy this activity
		if (orderIds.size() <= 0) {
			thisAct.finish();
		}
	}

	static void updateTitle() {
		// Exactly one id shows "New Order". Any other count, zero included, shows the count first,
		// as in "3 New Orders".
		if (orderIds.size() == 1)
			ordersNumbertv.setText("New Order");
		else
			ordersNumbertv.setText(orderIds.size() + " New Orders");
	}

	/*
	 * update UI
	 */
	private class NewOrderReceiver extends BroadcastReceiver {

		/**
		 * The extra must hold an ArrayList of Long ids. They are appended without checking for ids
		 * already in the list, then the pager and title are refreshed.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (Actions.ACTION_NEW_ORDERS.equals(action)) {
					ArrayList<Long> newOrderIds = (ArrayList<Long>) intent
							.getSerializableExtra(Actions.EXTRA_ORDER_NUMBERS);
					for (Long id : newOrderIds) {
						Log.d(Logger.NEWORDERS, "newOrder - " + id);
						orderIds.add(id);
					}

					newOrdersAdapter.setOrders(orderIds);
					newOrdersAdapter.notifyDataSetChanged();
					updateTitle();

				}
			}
		}
	}

	private class NewOrderUpdate extends BroadcastReceiver {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (Actions.ACTION_ORDER_UPDATED.equals(action)) {
					Long orderId = (Long) intent
							.getSerializableExtra(Actions.EXTRA_ORDER_ID);
					Log.d(Logger.NEWORDERSUpdate, "order updated - "
							+ orderId.toString());
					Log.d(Logger.NEWORDERSUpdate, "orders size befor- "
							+ newOrdersAdapter.getOrdersSize());
					// Drops every copy of the updated id and finishes the activity if none are
					// left. The adapter and the title are refreshed afterwards.
					removeUpdatedOrder(orderId);
					long index = orderIds.indexOf(orderId);
					Log.d(Logger.NEWORDERSUpdate, "order index- " + index);
					orderIds.remove(index);
					newOrdersAdapter.setOrders(orderIds);
					newOrdersAdapter.notifyDataSetChanged();
					Log.d(Logger.NEWORDERSUpdate, "order size after- "
							+ newOrdersAdapter.getOrdersSize());
					updateTitle();
				}
			}
		}
	}

	/**
	 * One pager page. It loads a single order by id through OrderDAO, fills the detail layout,
	 * wires the confirm and cancel buttons, and refreshes the ETA text once a second.
	 */
	public static class ArrayFragment extends Fragment {

		Long orderId;
		Order order = new Order();
		TextView orderTimerTv;
		Timer timer = new Timer();

		private OrderDAO dao;
		private TimerTask mTimerTask;
		Handler timerHandler;

		// ui instances

		private ImageView collectionImageIv;
		private TextView collectionTv;
		private TextView addressTv;
		private TextView paymentMethodTv;
		private TextView customerInfoTv;
		private TextView customerNameTv;
		private TextView customerPhoneTv;
		private TextView customerMailTv;
		private TextView itemsNumberTv;
		private TextView totalPriceTv;
		private Button confirmBtn;
		private Button cancelBtn;
		private TextView deliveryInfoTv;
		private ListView itemListLv;

		/**
		 * The id is kept in the arguments bundle under "Order", so it is still there when the
		 * pager recreates the fragment.
		 */
		static ArrayFragment newInstance(Long id) {
			ArrayFragment f = new ArrayFragment();
			Bundle args = new Bundle();
			args.putLong("Order", id);
			f.setArguments(args);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			dao = new OrderDAO(NewOrderActivity.context);
			// read order id from the fragment arguments
			orderId = (getArguments() != null) ? getArguments().getLong(
					"Order") : null;

			// If there are no arguments, or the query throws SQLException, order ends up null.
			// onCreateView then leaves the layout unfilled and the buttons without listeners.
			try {
				if (orderId != null) {
					// load the order from the database
					order = dao.getByOrderId(orderId);
				} else {
					order = null;
				}

			} catch (SQLException e) {
				order = null;
				e.printStackTrace();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View newOrder = inflater.inflate(R.layout.new_order_details,
					container, false);

			// All six typefaces are loaded from assets every time a page builds its view.
			Typeface mediumItalicTf = Typeface.createFromAsset(
					NewOrderActivity.context.getAssets(),
					"fonts/brix/Medium-Italic.ttf");
			Typeface boldTf = Typeface.createFromAsset(
					NewOrderActivity.context.getAssets(), "fonts/brix/Bold.ttf");
			Typeface mediumTf = Typeface.createFromAsset(
					NewOrderActivity.context.getAssets(),
					"fonts/brix/Medium.ttf");
			Typeface lightTf = Typeface.createFromAsset(
					NewOrderActivity.context.getAssets(),
					"fonts/brix/Light.ttf");
			Typeface lightItalicTf = Typeface.createFromAsset(
					NewOrderActivity.context.getAssets(),
					"fonts/brix/Light-Italic.ttf");
			Typeface italicTf = Typeface.createFromAsset(
					NewOrderActivity.context.getAssets(),
					"fonts/brix/Italic.ttf");
			// variable initialisation
			collectionImageIv = (ImageView) newOrder
					.findViewById(R.id.collection_image);
			itemListLv = (ListView) newOrder.findViewById(R.id.list_items);
			// ordersNumbertv is the activity's static title view. Every page restyles it when it
			// builds its view.
			ordersNumbertv.setTypeface(mediumItalicTf);
			collectionTv = (TextView) newOrder
					.findViewById(R.id.collection_tv);
			collectionTv.setTypeface(mediumTf);
			orderTimerTv = (TextView) newOrder.findViewById(R.id.order_timer);
			orderTimerTv.setTypeface(boldTf);
			deliveryInfoTv = (TextView) newOrder
					.findViewById(R.id.delivery_info);
			deliveryInfoTv.setTypeface(lightItalicTf);
			addressTv = (TextView) newOrder.findViewById(R.id.address);
			addressTv.setTypeface(lightTf);
			addressTv.setMovementMethod(new ScrollingMovementMethod());
			paymentMethodTv = (TextView) newOrder
					.findViewById(R.id.payment_method);
			paymentMethodTv.setTypeface(boldTf);
			customerInfoTv = (TextView) newOrder.findViewById(R.id.customer_info);
			customerInfoTv.setTypeface(lightItalicTf);
			customerNameTv = (TextView) newOrder.findViewById(R.id.customer_name);
			customerNameTv.setTypeface(lightTf);
			customerNameTv.setMovementMethod(new ScrollingMovementMethod());
			customerPhoneTv = (TextView) newOrder.findViewById(R.id.customer_phone);
			customerPhoneTv.setTypeface(lightTf);
			customerMailTv = (TextView) newOrder.findViewById(R.id.customer_mail);
			customerMailTv.setTypeface(lightTf);
			itemsNumberTv = (TextView) newOrder.findViewById(R.id.items_number);
			itemsNumberTv.setTypeface(boldTf);
			totalPriceTv = (TextView) newOrder.findViewById(R.id.total_price);
			totalPriceTv.setTypeface(mediumTf);
			confirmBtn = (Button) newOrder.findViewById(R.id.confirm_order_btn);
			confirmBtn.setTypeface(italicTf);
			cancelBtn = (Button) newOrder.findViewById(R.id.cancel_order_btn);
			cancelBtn.setTypeface(italicTf);
			
			if (order != null) {
				// A collection type matching "delivery" in any case shows the delivery image. Any
				// other type shows the collection image, relabels the info line as "Payment type:"
				// and hides the address.
				if (order.getCollectionType().toString()
						.equalsIgnoreCase("delivery")) {
					collectionImageIv.setImageResource(R.drawable.delivery);
				} else {
					collectionImageIv.setImageResource(R.drawable.collection);
					deliveryInfoTv.setText("Payment type:");
					addressTv.setVisibility(View.GONE);
				}
				collectionTv.setText(order.getCollectionType().toString());
				addressTv.setText(order.getCustomer().getAddress()
						.getReadableAddress());
				paymentMethodTv.setText(order.getPaymentType().toString());
				customerNameTv.setText(order.getCustomer().getName().toString());
				customerPhoneTv.setText(order.getCustomer().getTelephone()
						.toString());
				customerMailTv.setText(order.getCustomer().getEmail()
						.toString());
				if (order.getItems().size() == 1) {
					itemsNumberTv.setText(order.getItems().size() + " item");
				} else {
					itemsNumberTv.setText(order.getItems().size() + " items");
				}
				// The pattern has a fixed pound sign, thousands grouping and two decimals. For
				// example, 1234.5 formats as £1,234.50.
				DecimalFormat currency = new DecimalFormat("£#,##0.00");
				totalPriceTv.setText(currency.format(order.getTotalValue()));

				// update order details list

				List<OrderItem> orderDetailValues = new ArrayList<OrderItem>(
						order.getItems());
				// fill list of order details info
				ListOrderAdapter listAdapter = new ListOrderAdapter(
						orderDetailValues, order.getTotalValue(), order.getComment());
				itemListLv.setAdapter(listAdapter);
				// Sets the starting ETA text so it shows before the timer's first tick, 1.9
				// seconds later.
				orderTimerTv.setText(getResources().getString(R.string.eta_label,
						order.formatDuration(order.getMillisUntilMaxEta())));
				confirmBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// the status is only updated when the next status
						// to complete is confirmed
						final String nextDefaultStatus = order
								.getNextStatusToComplete();
						// The status is sent only when the order's next status is "confirmed".
						// updateOrders may finish the activity if this was the last order.
						if (nextDefaultStatus.equalsIgnoreCase("confirmed")) {
							final Order.OrderStatus newStatus = Order.OrderStatus
									.fromString(nextDefaultStatus);
							updateOrders(orderId, order, newStatus);
							updateTitle();
						}
						
						// removes the order by its id, if updateOrders has not already
						orderIds.remove(orderId);
						
						// The removal above gets a Long, so it uses remove(Object) and deletes the
						// first matching value, not an index. The pager then rebuilds its pages
						// from the list.
						newOrdersAdapter.setOrders(orderIds);
						newOrdersAdapter.notifyDataSetChanged();

					}

				});
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								thisAct);
						// The message includes the customer's phone number, taken from the order
						// this page loaded.
						builder.setMessage("Cancel order - we will notify the customer by email that the order has been cancelled, you can also call them on "
								+ order.getCustomer().getTelephone().toString()
								+ " to let them know.");
						builder.setPositiveButton("Cancel Order",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// mark the order as cancelled by the restaurant; the status is only sent when the next status to complete was confirmed
										final String nextDefaultStatus = order
												.getNextStatusToComplete();
										// The old next status was read before this overwrite, so
										// the check below still tests the status from before the
										// cancel.
										order.setNextStatusToComplete("CanceledByRestaurant");
										if (nextDefaultStatus.equalsIgnoreCase("confirmed")) {
											final Order.OrderStatus newStatus = Order.OrderStatus
													.fromString("CanceledByRestaurant");
											updateOrders(orderId, order, newStatus);
											updateTitle();
										}
										// close alert dialog
										dialog.dismiss();
										
										// removes the order by its id, if updateOrders has not already
										orderIds.remove(orderId);
										
										newOrdersAdapter.setOrders(orderIds);
										newOrdersAdapter.notifyDataSetChanged();
									}
								});
						builder.setNegativeButton("Close",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

						// show alert dialog
						builder.show();
					}

				});
			}

			// The Handler is created on the main thread here, so each tick's runnable is posted
			// back to that thread and can touch views. The first tick comes after 1900 ms, then
			// one every 1000 ms.
			timerHandler = new Handler();
			createTimerTask();
			timer.schedule(mTimerTask, 1900, 1000);

			return newOrder;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// A cancelled Timer can't be scheduled again, so it is set to null. onStart sees the
			// null and builds a fresh timer and task.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

		}

		@Override
		public void onStop() {
			super.onStop();
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		/** Restarts the timer that onStop cancelled when the order shows again. */
		@Override
		public void onStart() {
			super.onStart();
			// A null timer means onStop or onDestroyView cancelled it. A new Timer needs a new
			// TimerTask, because a task can only be scheduled once.
			if (timer == null) {
				timer = new Timer();
				createTimerTask();
				timer.schedule(mTimerTask, 1900, 1000);
			}
		}

		/**
		 * Builds the timer task that refreshes the ETA text on each tick.
		 */
		public void createTimerTask() {

			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					timerHandler.post(new Runnable() {
						@Override
						public void run() {
							// Checking that timer is not null skips runnables that were posted
							// just before the timer was cancelled. The ETA only refreshes while
							// the next status is "confirmed".
							if (order != null
									&& timer != null
									&& order.getNextStatusToComplete()
											.equalsIgnoreCase("confirmed")) {
								long etaTimeSinceCreated = order
										.getMillisFromCreatedToMaxEta();
								// The text turns red once the time left is at most a tenth of the
								// span from creation to the latest ETA. For a span of 1,800,000 ms
								// the limit is 180,000 ms: 150,000 ms left shows red, and 200,000
								// ms left shows grey.
								double alertTimeEta = etaTimeSinceCreated * 0.1;
								long timeMaxOrderEta = order
										.getMillisUntilMaxEta();
								if (timeMaxOrderEta <= alertTimeEta) {
									orderTimerTv
											.setTextColor(Color.rgb(200, 60, 60));
									
								} else {
									orderTimerTv
											.setTextColor(Color.rgb(79, 79, 79));
									
								}
								orderTimerTv
										.setText(getResources().getString(R.string.eta_label,
												order.formatDuration(timeMaxOrderEta)));
							}
						}
					});
				}
			};
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

	}

	/**
	 * Builds one ArrayFragment per order id in the list it holds, which is the activity's shared
	 * orderIds list.
	 */
	public static class NewOrderAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Long> orderIds;

		public NewOrderAdapter(FragmentManager fm, ArrayList<Long> orders) {
			super(fm);
			orderIds = orders;
		}

		@Override
		public int getCount() {
			return orderIds.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and rebuild every page on
			// notifyDataSetChanged. Pages for removed ids disappear, and the pages after them move
			// down one position.
			return POSITION_NONE;
		}

		public void setOrders(ArrayList<Long> orders) {
			orderIds = orders;
		}

		public int getOrdersSize() {
			return orderIds.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each call makes a new fragment, which reloads its order from the database in
			// onCreate.
			return ArrayFragment.newInstance(orderIds.get(position));
		}
	}

	/**
	 * Order details Adapter. Adapter to add order detail items to the list
	 * 
	 * 
	 */
	public static class ListOrderAdapter extends BaseAdapter {
		// order details for the specific order
		private List<List<String>> values = new ArrayList<List<String>>();

		/**
		 * Each row in values is a two-entry list: the summary text at index 0 and the item's
		 * comments at index 1. getView reads both entries.
		 */
		public ListOrderAdapter(List<OrderItem> orderItems, double totalValue, String comment) {
			setOrderDetails(orderItems, totalValue, comment);

		}

		/**
		 * setOrderDetails - Update order detail data
		 * 
		 * @param orderItems
		 *            - items of the order to show
		 */
		public void setOrderDetails(List<OrderItem> orderItems, double totalValue, String comment) {
			// remove all previous values
			values.clear();
			// values is cleared first, so calling this again replaces the rows instead of adding
			// to them.
			DecimalFormat currency = new DecimalFormat("£#,##0.00");

			for (OrderItem details : orderItems) {
				List<String> listItem = new ArrayList<String>();

				StringBuilder mainText = new StringBuilder();

				// assign order detail quantity and cost

				String quantity = Integer.toString(details.getQuantity());
				// Integer.toString never returns an empty string, so the quantity prefix, such as
				// "2x ", is always added.
				if (!TextUtils.isEmpty(quantity)) {
					mainText.append(quantity + "x ");
				}
				mainText.append(details.getName() + " ");

				// add order detail options to order details main view

				List<OrderItemOption> optionList = new ArrayList<OrderItemOption>(
						details.getOptions());
				if (!optionList.isEmpty()) {
					mainText.append("(");
					for (OrderItemOption option : optionList) {
						// Puts a comma before every option after the first one found in the list,
						// so the options read as one bracketed, comma-separated run.
						if (optionList.indexOf(option) > 0) {

							mainText.append(", ");
						}
						mainText.append(option.getValue());
					}
					mainText.append(") ");
				}
				
				
				// For example, quantity 2, name Pizza, options Large and Extra cheese, and price
				// 9.5 give "2x Pizza (Large, Extra cheese) £9.50".
				mainText.append(currency.format(details.getPrice()));

				// add order detail and order note values to list item

				listItem.add(mainText.toString());
				listItem.add(details.getComments());
				values.add(listItem);
			}

		}

		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// get layout inflator for list
			LayoutInflater inflater = LayoutInflater.from(NewOrderActivity.context);
			// get content views which will be used to show text
			TextView detailMain;
			TextView detailSecondary;
			View view = null;
			
			// Each call inflates a new row and loads both typefaces from assets.
			Typeface boldTf = Typeface.createFromAsset(
					NewOrderActivity.context.getAssets(), "fonts/brix/Bold.ttf");
			Typeface lightTf = Typeface.createFromAsset(
					NewOrderActivity.context.getAssets(),
					"fonts/brix/Light.ttf");

			// define a color for text
			int TEXT_COLOR = Color.rgb(79, 79, 79);
			// if there is order detail data available to display
			if (values.size() > 0) {
				// inflate the list row view
				view = inflater.inflate(R.layout.order_detail, parent, false);
				// get order table list view assigned views
				detailMain = (TextView) view
						.findViewById(R.id.order_detail_main);
				detailSecondary = (TextView) view
						.findViewById(R.id.order_detail_secondary);
				// set order detail item texts
				detailMain.setText(values.get(position).get(0));
				detailSecondary.setText(values.get(position).get(1));
				
				
				
				detailMain.setTypeface(boldTf);
				detailMain.setTextColor(TEXT_COLOR);
				
				detailSecondary.setTypeface(lightTf);
				detailSecondary.setTextColor(TEXT_COLOR);
				
				// An item with no comments, whether null or empty, ends up with empty text, so the
				// secondary line is hidden.
				if (TextUtils.isEmpty(detailSecondary.getText()))
					detailSecondary.setVisibility(View.GONE);
			}
			// view stays null only when values is empty, and getCount then reports no rows to
			// draw.
			return view;
		}
	}

}
