/*
 * Renders one order as a card. populate inflates the order_item layout into this RelativeLayout,
 * fills the header labels, customer details and status text, and wires the status, reprint and
 * details controls to the hosting Context, which must implement OrderDisplayClickListener. It then
 * hands the order lines to the inner ListAdapter. After populate, a Handler re-runs the shared
 * runnable once a second to refresh the ETA label and to start or stop a looping background flash
 * driven by the order's EPOS alert flag, until the widget is detached. The fields view, order,
 * bganimation, timerHandler and statusButton are set only in populate, so the runnable and the
 * public accessors depend on it having run with a non-null order.
 */
package com.ralnora.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnora.MainActivity;
import com.ralnora.R;
import com.ralnora.entity.Order;
import com.ralnora.entity.OrderItem;
import com.ralnora.entity.OrderItemOption;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderDisplayWidget extends RelativeLayout {

    private final static String ORDER_TIME_FORMAT = "HH:mm";

	/**
	 * Labels that are compared with the string from order.getCollectionType(). toString returns
	 * the label, e.g. COLLECTION gives "Collection", so a match needs that exact text.
	 */
	public enum CollectionType {
		DELIVERY("Delivery"), 
		COLLECTION("Collection");

		private String collectionMethod;

		CollectionType(String collectionMethod) {
			this.collectionMethod = collectionMethod;
		}

		@Override
		public String toString() {
			return collectionMethod;
		}
	}

	private Typeface lightTf, boldTf, italicTf, mediumTf;
	private OrderDisplayClickListener orderDisplayClickListener;
	private RelativeLayout orderBackgroundDetails;
	private Bitmap collectionBitmap, deliveryBitmap, moreDetailsBitmap;
	private TextView statusButton;
	private Order order;
	private Handler timerHandler;
	private View view;
	private AnimationDrawable bganimation;
	private ColorDrawable frameColorOne = new ColorDrawable(
			0xFFFAF6F5);

	private ColorDrawable frameColorTwo = new ColorDrawable(
			0xFFE13434);

	protected LayoutInflater inflater;
	private ListView orderDetails;

	/**
	 * Per-second tick. It reads the view, order, bganimation and timerHandler fields assigned in
	 * populate and reposts itself at the end, so it keeps running until onDetachedFromWindow
	 * removes it.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {

			TextView orderTimeElapsed = (TextView) view
					.findViewById(R.id.order_time_elapsed);

			long etaTimeSinceCreated = order.getMillisFromCreatedToMaxEta();

			// The alert threshold is 10% of getMillisFromCreatedToMaxEta. For example, 3000
			// gives 300.0, so the ETA text turns red once getMillisUntilMaxEta is 300 or less.
			double alertTimeEta = etaTimeSinceCreated * 0.10;

			long timeMaxOrderEta = order.getMillisUntilMaxEta();

			if (timeMaxOrderEta <= alertTimeEta) {
				orderTimeElapsed.setTextColor(Color.rgb(200, 60, 60));
			} else {
				orderTimeElapsed.setTextColor(Color.rgb(79, 79, 79));
			}

			orderTimeElapsed.setText(getResources().getString(
					R.string.eta_label, order.formatDuration(timeMaxOrderEta)));

			// Acts only when the alert flag and the running state disagree, so a flash that is
			// already running is not restarted each second.
			if (order.isEposAlert() && !bganimation.isRunning()) {
				bganimation.start();
			} else if (!order.isEposAlert() && bganimation.isRunning()) {
				// A stopped flash keeps its current frame: it goes back to the light one
				bganimation.stop();
				bganimation.selectDrawable(0);
			}

			timerHandler.postDelayed(this, 1000);
		}
	};

	public OrderDisplayWidget(Context context) {
		super(context);

		initialise(context);
	}

	public OrderDisplayWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialise(context);
	}

	public OrderDisplayWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialise(context);
	}

	/**
	 * Loads the four font faces from assets and decodes the collection, delivery and more-details
	 * icons once per widget. Every constructor routes here, so these are ready before populate
	 * uses them.
	 */
	private void initialise(Context context) {

		lightTf = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/brix/Light.ttf");

		boldTf = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/brix/Bold.ttf");

		italicTf = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/brix/Italic.ttf");

		mediumTf = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/brix/Medium.ttf");

		inflater = LayoutInflater.from(context);

		deliveryBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.delivery);
		collectionBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.collection);
		moreDetailsBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_more_details);
	}

	/**
	 * Cancels pending ticks and halts the flash so the Handler stops updating this view once it
	 * leaves the window. Both null checks cover a widget that is detached before populate ran.
	 */
	@Override
	protected void onDetachedFromWindow() {

		if (timerHandler != null) {
			timerHandler.removeCallbacks(runnable);
		}

		if (bganimation != null) {
			bganimation.stop();
		}

		super.onDetachedFromWindow();
	}

	/**
	 * Does nothing for a null order. Each call inflates order_item and adds it as a child. The set
	 * helpers below find their views through the view field, so they must run after it is
	 * assigned. The first tick is posted one second after the card is built.
	 */
	public void populate(Context context, final Order order) {

		
		if (order != null) {
			final int textDisable = Color.rgb(212, 208, 211);
			final int textEnable = Color.rgb(89, 84, 88);

			this.order = order;

			view = inflater.inflate(R.layout.order_item, this, false);

			addView(view);

			orderBackgroundDetails = (RelativeLayout) view
					.findViewById(R.id.container_order_item_details);

			orderDetails = (ListView) view.findViewById(R.id.order_item_details);

			// Throws ClassCastException unless the Context passed in implements
			// OrderDisplayClickListener.
			orderDisplayClickListener = (OrderDisplayClickListener) context;

			setOrderItems(context);

			setCollectionType(context);

			setOrderNumber(context);

			setOrderStatus(context);

			setOrderTimeElapsed(context);

			setMoreDetailsButton(context);

			setMoreInfo(context);

			// Looping cycle of three seconds: the light frame for 0 ms, the red frame for 2000 ms,
			// then the light frame for 1000 ms. The tick starts it only while isEposAlert is true.
			bganimation = new AnimationDrawable();
			bganimation.addFrame(frameColorOne, 0);
			bganimation.addFrame(frameColorTwo, 2000);
			bganimation.addFrame(frameColorOne, 1000);

			bganimation.setOneShot(false);

			// setBackground exists from API 16; older devices use setBackgroundDrawable for the
			// same effect.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				orderBackgroundDetails.setBackground(bganimation);
			} else {
				orderBackgroundDetails.setBackgroundDrawable(bganimation);
			}

			LinearLayout moreDetailsIcon = (LinearLayout) view
					.findViewById(R.id.order_details_icon);

			Button reprintButton = (Button) view.findViewById(R.id.reprint_btn);

			reprintButton.setTypeface(mediumTf);
			
			// Reprint availability is read from the static flag once, at populate time; the tick
			// does not refresh it.
			if (!MainActivity.printerConnected) {
				reprintButton.setEnabled(false);
				reprintButton.setTextColor(textDisable);
			} else {
				reprintButton.setEnabled(true);
				reprintButton.setTextColor(textEnable);
			}

			statusButton = (TextView) view
					.findViewById(R.id.order_item_button_status);

			statusButton.setTypeface(italicTf);

			// Disables the button and shows the updating text before notifying the listener;
			// setOrderStatusButton later re-enables it with the new label.
			statusButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					statusButton.setEnabled(false);
					statusButton.setText(R.string.status_button_updating);
					orderDisplayClickListener.onStatusButtonClicked(order);
				}
			});

			reprintButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					orderDisplayClickListener.onPrintButtonClicked(order);
				}
			});
			
			moreDetailsIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					orderDisplayClickListener.onMoreDetailsClicked(order);
				}
			});

			// Lets the item list scroll inside a scrolling parent. On ACTION_DOWN the parent is
			// told not to intercept the gesture, and on ACTION_UP it may intercept again. The
			// event is then passed to the ListView itself and consumed by returning true.
			orderDetails.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Disallow ScrollView to intercept touch events.
						view.getParent().requestDisallowInterceptTouchEvent(
								true);
						break;

					case MotionEvent.ACTION_UP:
						// Allow ScrollView to intercept touch events.
						view.getParent().requestDisallowInterceptTouchEvent(
								false);
						break;
					}
					view.performClick();
					// Handle ListView touch events.
					view.onTouchEvent(event);
					return true;
				}
			});

			List<OrderItem> orderDetailValues = new ArrayList<OrderItem>(
					order.getItems());

			ListAdapter listAdapter = new ListAdapter(context,
					orderDetailValues, order.getTotalValue(),
					order.getComment());

			orderDetails.setAdapter(listAdapter);

			timerHandler = new Handler();
			timerHandler.postDelayed(runnable, 1000);
		}
	}

	private void setOrderNumber(Context context) {
	}

	/**
	 * Label is the next status with spaces inserted before capitals, e.g. "ReadyToCollect" becomes
	 * "Ready To Collect".
	 */
	private void setOrderStatus(Context context) {

		TextView statusButton = (TextView) view
				.findViewById(R.id.order_item_button_status);

		statusButton.setText(separateUperCase(order.getNextStatusToComplete()));
	}

	private void setOrderItems(Context context) {
		TextView easyOrderNumber, orderItems, orderTotalPrice;

		easyOrderNumber = (TextView) view
				.findViewById(R.id.order_easy_number_label);

		orderItems = (TextView) view.findViewById(R.id.order_item_label);

		orderTotalPrice = (TextView) view.findViewById(R.id.order_total_price);

		orderItems.setTypeface(boldTf);
		orderTotalPrice.setTypeface(boldTf);
		easyOrderNumber.setTypeface(boldTf);

		// Chooses singular or plural: 1 gives "1 Item:" and 3 gives "3 Items:"; 0 also takes the
		// plural form.
		if (order.getQuantity() == 1) {
			orderItems.setText(order.getQuantity() + " Item:");
		} else {
			orderItems.setText(order.getQuantity() + " Items:");
		}

		// Grouped pound format with two decimals, e.g. 1234.5 becomes "£1,234.50".
		DecimalFormat currency = new DecimalFormat("£#,##0.00");
		orderTotalPrice.setText(currency.format(order.getTotalValue()));
		easyOrderNumber.setText("#" + order.getEasyOrderNum());
	}

	private void setCollectionType(Context context) {
		ImageView collectionIcon = (ImageView) view
				.findViewById(R.id.order_item_collection_icon);

		// A collection type matching neither enum label leaves the icon as the layout set it.
		if (order.getCollectionType().equals(CollectionType.COLLECTION.toString())) {
			collectionIcon.setImageBitmap(collectionBitmap);
		} else if (order.getCollectionType().equals(CollectionType.DELIVERY.toString())) {
			collectionIcon.setImageBitmap(deliveryBitmap);
		}
	}

	private void setOrderTimeElapsed(Context context) {

		TextView orderTimeElapsed = (TextView) view
				.findViewById(R.id.order_time_elapsed);
		orderTimeElapsed.setTypeface(boldTf);
		orderTimeElapsed.setText(getResources().getString(R.string.eta_label,
				order.formatDuration(order.getMillisUntilMaxEta())));

	}

	public void setMoreDetailsButton(Context context) {
		TextView moreDetailsString = (TextView) view
				.findViewById(R.id.more_order_info_string);

		moreDetailsString.setTypeface(lightTf);
	}

	private void setMoreInfo(Context context) {
		TextView deliveryInfo = (TextView) view
				.findViewById(R.id.delivery_info);

		TextView currentState = (TextView) view
				.findViewById(R.id.current_state);

		currentState.setTypeface(mediumTf);

		deliveryInfo.setTypeface(lightTf);

		// Lets a long customer line scroll within the TextView.
		deliveryInfo.setMovementMethod(new ScrollingMovementMethod());

		// Builds HTML so the telephone number is bold (for delivery, the number and readable
		// address together), and Html.fromHtml turns the tags into spans. A type matching neither
		// label leaves this text as the layout set it.
		if (order.getCollectionType().equals(CollectionType.COLLECTION.toString())) {
			Spanned text = Html.fromHtml("To be collected by "
					+ order.getCustomer().getName() + " " + "<b>"
					+ order.getCustomer().getTelephone() + "</b>");
			deliveryInfo.setText(text);
		} else if (order.getCollectionType().equals(CollectionType.DELIVERY.toString())) {
			Spanned text = Html.fromHtml(order.getCustomer().getName()
					+ ", " + "<b>" + order.getCustomer().getTelephone()
					+ " - " + order.getCustomer().getAddress().getReadableAddress() + "</b>");
			deliveryInfo.setText(text);
		}

		currentState.setText(separateUperCase(order.getStatus().toString()));
	}
	
	/**
	 * Splits before each uppercase letter with a zero-width lookahead and joins the parts with
	 * spaces, e.g. "OnTheWay" gives "On The Way". A null input makes split throw; the exception is
	 * caught, so null is returned.
	 */
	public static String separateUperCase(String UpString) {

		String finalReturn;
		
	    try {
	        String[] s = UpString.split("(?=\\p{Upper})");
	        finalReturn = TextUtils.join(" ", s);
	        Log.d("My custom log", finalReturn);
	    } catch (Exception e) {
	    	finalReturn = UpString;
	        e.printStackTrace();
	    }

	    return finalReturn;
	}

	/**
	 * This accessor and getOrderId need populate to have run, because order is null until then.
	 */
	public boolean isAlert() {
		return order.isAlertActive();
	}

	/**
	 * Replaces the flashing AnimationDrawable set in populate with a plain colour. Later start and
	 * stop calls from the tick then no longer change what is shown.
	 */
	public void setOrderDetailsBackground(int color) {
		orderBackgroundDetails.setBackgroundColor(color);
	}

	public long getOrderId() {
		return order.getOrderId();
	}

	public void setOrderStatusButton(String label) {
		statusButton.setEnabled(true);
		statusButton.setText(label);
	}

	/**
	 * Row 0 is the payment-type row and rows 1 to n are the order lines, so getCount is
	 * values.size() + 1 and getView reads values at position - 1. Each entry in values holds three
	 * strings: HTML main text, formatted price and comments.
	 */
	public class ListAdapter extends BaseAdapter {

		private List<List<String>> values = new ArrayList<List<String>>();

		private Context context;

		public ListAdapter(Context context, List<OrderItem> orderItems,
				double totalValue, String comment) {

			this.context = context;

			setOrderDetails(orderItems, totalValue, comment);
		}

		/**
		 * Rebuilds values from scratch. Example: quantity 2, name Pizza, and options Size=Large
		 * and Crust=Thin give "<b>2x Pizza</b> (<b>Options:</b> <b>Size:</b> Large, <b>Crust:</b>
		 * Thin) ". The <b> opened before the quantity is closed after the name.
		 */
		public void setOrderDetails(List<OrderItem> orderItems,
				double totalValue, String comment) {

			values.clear();

			List<String> keys = new ArrayList<String>();

			DecimalFormat currency = new DecimalFormat("£#,##0.00");

			String quantity;

			for (OrderItem details : orderItems) {

				List<String> listItem = new ArrayList<String>();

				StringBuilder mainText = new StringBuilder();

				quantity = Integer.toString(details.getQuantity());

				if (!TextUtils.isEmpty(quantity)) {
					mainText.append("<b>" + quantity + "x ");
				}

				mainText.append(details.getName() + "</b> ");

				List<OrderItemOption> optionList = new ArrayList<OrderItemOption>(
						details.getOptions());

				if (!optionList.isEmpty()) {
					mainText.append("(<b>Options:</b> ");

					for (OrderItemOption option : optionList) {

						// indexOf identifies options past the first position in the list, and
						// those get a comma separator.
						if (optionList.indexOf(option) > 0) {
							mainText.append(", ");
						}

						mainText.append("<b>" + option.getName());
						mainText.append(":</b> ");
						mainText.append(option.getValue());
					}
					mainText.append(") ");
				}

				listItem.add(mainText.toString());
				listItem.add(currency.format(details.getPrice()));
				listItem.add(details.getComments());

				values.add(listItem);
			}
		}

		@Override
		public int getCount() {
			return values.size() + 1;
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return -1;
		}

		/**
		 * Inflates a new row on each call without reusing convertView. getItem and getItemId
		 * return placeholders because rows are built only from values and order.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = null;

			// The payment row shows even when the order has no items
			if (values.size() > 0 || position == 0) {
				view = inflater.inflate(R.layout.order_detail, parent, false);

				final int TEXT_COLOR = Color.rgb(79, 79, 79);

				TextView detailMain = (TextView) view
						.findViewById(R.id.order_detail_main);

				TextView detailMainPrice = (TextView) view
						.findViewById(R.id.order_detail_main_price);

				TextView detailSecondary = (TextView) view
						.findViewById(R.id.order_detail_secondary);

				detailMain.setTypeface(mediumTf);
				detailMain.setTextColor(TEXT_COLOR);
				detailMain.setTextSize(18);

				detailMainPrice.setTypeface(boldTf);
				detailMainPrice.setTextColor(TEXT_COLOR);
				detailMainPrice
						.setTextSize(18);
				
				detailSecondary.setTypeface(lightTf);
				detailSecondary.setTextColor(TEXT_COLOR);
				
				if (position == 0) {
						detailMain.setText(Html.fromHtml("<b>Payment type: "
								+ order.getPaymentType() + "</b>"));	
						detailSecondary.setVisibility(View.GONE);
				} else {
					Spanned text = Html.fromHtml(values.get(position - 1).get(0));
					detailMain.setText(text);
					detailMainPrice.setText(values.get(position - 1).get(1));
					detailSecondary.setText(values.get(position - 1).get(2));
					
					// An empty or null comment hides the secondary line; otherwise the comment is
					// set again with a "Comments: " prefix.
					if (TextUtils.isEmpty(detailSecondary.getText())) {
						detailSecondary.setVisibility(View.GONE);
					} else {
						detailSecondary.setText("Comments: " + values.get(position - 1).get(2));
					}
				}
			}

			return view;
		}
	}

	/**
	 * Implemented by the Context passed to populate. Each call receives the order the card was
	 * populated with.
	 */
	public interface OrderDisplayClickListener {

		public void onMoreDetailsClicked(Order order);

		public void onPrintButtonClicked(Order order);

		public void onStatusButtonClicked(Order order);
	}
}
