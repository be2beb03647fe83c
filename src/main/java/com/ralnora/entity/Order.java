/*
 * Holds one order both as an ORMLite row in the Orders table and as a Gson object read from the
 * server's JSON, with each serialized name mapped onto a field. Timestamps such as created and
 * maxOrderEta arrive as strings in one fixed pattern, and the time helpers parse them back with a
 * shared formatter to give ages, ETAs and display strings. The list of next available statuses has
 * no column of its own: ORMLite reads and writes it through a string property that joins and
 * splits the entries with ", ". The nested OrderStatus enum maps server status strings to app
 * labels, checks allowed transitions and pairs each settled status with its pending counterpart.
 */
package com.ralnora.entity;

import android.text.TextUtils;
import android.util.Log;

import com.flurry.org.codehaus.jackson.annotate.JsonGetter;
import com.ralnora.widgets.OrderDisplayWidget;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@DatabaseTable(tableName = "Orders")
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Parses and formats the created, maxOrderEta and receivedBy values; the pattern has no zone
	 * field, so both directions use the device's default time zone.
	 */
	private static final SimpleDateFormat CREATED_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	// Column names
	public final static String COLUMN_NAME_ID = "id";
	/**
	 * The annotations below take these constants as column names, so renaming a constant renames
	 * its column.
	 */
	public final static String COLUMN_NAME_ORDER_ID = "orderId";
	public final static String COLUMN_NAME_STATUS = "status";
	public final static String COLUMN_NAME_ALERT = "isAlertActive";
	public final static String COLUMN_NAME_NEXT_STATUS = "nextStatusToComplete";
	public final static String COLUMN_NAME_EPOS_ALERT = "eposAlert";
	public final static String COLUMN_NAME_STATUS_LAST_MODIFIED = "statusLastModified";

	/**
	 * Local row key assigned by the database on insert; it stays null until the row is created and
	 * is separate from the server's orderId.
	 */
	@DatabaseField(generatedId = true, columnName = COLUMN_NAME_ID)
	private Integer id;

	// Order id is stored as a number
	@SerializedName("orderId")
	@DatabaseField(columnName = COLUMN_NAME_ORDER_ID)
	private long orderId;

	@SerializedName("recVersion")
	@DatabaseField
	private int recVersion;

	@SerializedName("created")
	@DatabaseField
	private String created;

	@SerializedName("easyOrderNum")
	@DatabaseField
	private String easyOrderNum;
	
	@SerializedName("domain")
	@DatabaseField
	private String domain;

	@SerializedName("currencyDisplay")
	@DatabaseField
	private String currencyDisplay;

	@SerializedName("maxOrderEta")
	@DatabaseField
	private String maxOrderEta;

	@SerializedName("minOrderEta")
	@DatabaseField
	private String minOrderEta;

	@SerializedName("storeId")
	@DatabaseField
	private String storeId;

	/**
	 * Has no JSON name, so it defaults to when this object was constructed; a row loaded from the
	 * table replaces it with the stored value.
	 */
	@DatabaseField
	private Date receivedBy = new Date();

	@SerializedName("addressDisplay")
	@DatabaseField
	private String restaurantAddress;

	@SerializedName("receiptLogoUrl")
	@DatabaseField
	private String receiptLogoUrl;

	@SerializedName("totalValue")
	@DatabaseField
	private double totalValue;

	/**
	 * Holds the server description of an OrderStatus, which is what OrderStatus.toString returns,
	 * and starts as Ordered's.
	 */
	@SerializedName("status")
	@DatabaseField(columnName = COLUMN_NAME_STATUS)
	private String status = OrderStatus.ORDERED.toString();

	@SerializedName("paymentType")
	@DatabaseField
	private String paymentType;

	@SerializedName("collectionType")
	@DatabaseField
	private String collectionType;

	@SerializedName("comment")
	@DatabaseField
	private String comment;

	/**
	 * Has no JSON name; only setAlertActive or a stored row changes it.
	 */
	@DatabaseField(columnName = COLUMN_NAME_ALERT, defaultValue = "true")
	private boolean isAlertActive = false;

	// Next status to complete
	@SerializedName("nextStatusToComplete")
	@DatabaseField(columnName = COLUMN_NAME_NEXT_STATUS)
	private String nextStatusToComplete;

	// The storage of the array
	@DatabaseField(useGetSet = true)
	private String dbNextAvailableStatuses;
	
	/**
	 * The JSON name and the column name share one constant.
	 */
	@SerializedName(COLUMN_NAME_EPOS_ALERT)
	@DatabaseField (columnName = COLUMN_NAME_EPOS_ALERT)
	private boolean eposAlert;
	
	/**
	 * May be null in the table; getStatusLastModified then falls back to the created date.
	 */
	@DatabaseField(columnName = COLUMN_NAME_STATUS_LAST_MODIFIED, canBeNull = true)
	private Date statusLastModified;

	@SerializedName("customerDetails")
	// Foreign reference to the Customer. The Customer is created along with
	// the Order and refreshed when the Order is loaded
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private Customer customer;

	// The Order ID has a One-to-Many relationship with the OrderItem table. Add
	// eager fetching - fetch all items initially, instead of lazy loading. All
	// OrderItems are populated when retrieving the object.
	@SerializedName("lineItems")
	@ForeignCollectionField(eager = true, maxEagerLevel = 2)
	private Collection<OrderItem> items;

	/**
	 * Not a column; it is stored through the joined dbNextAvailableStatuses string.
	 */
	@SerializedName("nextAvailableStatuses")
	private ArrayList<String> nextAvailableStatuses;

	public int getRecVersion() {
		return recVersion;
	}

	public void setRecVersion(int recVersion) {
		this.recVersion = recVersion;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public String getCreated() {
		return created;
	}

	/**
	 * Stores the date in the same pattern that getCreatedDate parses, so the two round-trip to
	 * millisecond precision.
	 */
	public void setCreated(Date created) {
		this.created = CREATED_DATE_FORMAT.format(created);
	}

	public void setCreated(String created) {
		this.created = created;
	}

	/**
	 * Returns null when created is null, empty or not in the expected pattern; a parse failure is
	 * logged rather than thrown.
	 */
	public Date getCreatedDate() {
		Date result = null;
		if (!TextUtils.isEmpty(created)) {
			try {
				result = CREATED_DATE_FORMAT.parse(created);
			} catch (ParseException e) {
				Log.e("OrderLog", "Failed to parse date");
			}
		}

		return result;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public double getTotalValue() {
		return totalValue;
	}

	public void setTotalValue(double totalValue) {
		this.totalValue = totalValue;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Collection<OrderItem> getItems() {
		return items;
	}

	public void setItems(Collection<OrderItem> items) {
		this.items = items;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Adds up each item's quantity, so items of 2 and 3 give 5; a null or empty collection gives
	 * 0.
	 */
	public int getQuantity() {
		int amount = 0;

		if (items != null) {
			for (OrderItem item : items) {
				amount += item.getQuantity();
			}
		}

		return amount;
	}

	public Date getReceivedBy() {
		return receivedBy;
	}

	public void setReceivedBy(Date receivedBy) {
		this.receivedBy = receivedBy;
	}

	public String getReceivedByString() {
		return CREATED_DATE_FORMAT.format(receivedBy);
	}

	public String getCollectionType() {
		return collectionType;
	}
	
	public String getEasyOrderNum() {
		return easyOrderNum;
	}
	
	public void setEasyOrderNum(String easyOrderNum) {
		this.easyOrderNum = easyOrderNum;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}

	public String getCurrencyDisplay() {
		return currencyDisplay;
	}

	public void setCurrencyDisplay(String currencyDisplay) {
		this.currencyDisplay = currencyDisplay;
	}

	public String getRestaurantAddress() {
		return restaurantAddress;
	}

	public void setRestaurantAddress(String restaurantAddress) {
		this.restaurantAddress = restaurantAddress;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getReceiptLogoUrl() {
		return receiptLogoUrl;
	}

	public void setReceiptLogoUrl(String receiptLogoUrl) {
		this.receiptLogoUrl = receiptLogoUrl;
	}

	/**
	 * Measures from receivedBy, not from created, and integer division drops the fraction, so 2500
	 * ms gives 2.
	 */
	public long getSecondsSinceReceived() {
		Date currentDate = new Date();
		return (currentDate.getTime() - this.getReceivedBy().getTime()) / 1000;
	}

	/**
	 * Counts from the parsed created date. Under an hour it shows minutes and seconds, so 125000
	 * ms gives "02m:05s". From an hour on it shows hours and minutes, so 3725000 ms is 62 minutes
	 * and gives "01h:02m".
	 */
	public String getTimeSinceReceived() {
		Date currentDate = new Date();
		long diff = currentDate.getTime() - this.getCreatedDate().getTime();

		long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
		// Takes the seconds left over after whole minutes: 125 total seconds minus 120 leaves 5.
		long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff));
		String strDiff;

		if (diffMinutes < 60) {
			strDiff = String.format("%02dm:%02ds", diffMinutes, diffSeconds);
		} else {
			long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
			diffMinutes = (TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(diffHours));
			strDiff = String.format("%02dh:%02dm", diffHours, diffMinutes);
		}

		return strDiff;
	}

	/**
	 * 90000 gives "01:30" and 3725000 gives "01:02:05". For negative input only the leading part
	 * keeps its sign, so -90000 gives "-1:30".
	 */
	public String formatDuration(long millis) {
		long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		// TimeUnit conversions truncate toward zero, so this remainder has the sign of millis; the
		// next line drops that sign.
		long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
		diffSeconds = Math.abs(diffSeconds);
		String strDiff;

		// Compares the absolute value so that a negative duration of an hour or more also gets the
		// hours form.
		if (Math.abs(diffMinutes) < 60) {
			strDiff = String.format("%02d:%02d", diffMinutes, diffSeconds);
		} else {
			long diffHours = TimeUnit.MILLISECONDS.toHours(millis);
			diffMinutes = Math.abs((TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(diffHours)));
			strDiff = String.format("%02d:%02d:%02d", diffHours, diffMinutes, diffSeconds);
		}

		return strDiff;
	}

	/**
	 * It is 0 when maxOrderEta is empty or fails to parse.
	 */
	public long getMillisFromCreatedToMaxEta() {
		long millisToMaxEta = 0;

		if (!TextUtils.isEmpty(maxOrderEta)) {
			try {
				Date maxOrderEtaDate = CREATED_DATE_FORMAT.parse(maxOrderEta);
				// The result is negative when the ETA comes before the created time.
				millisToMaxEta = maxOrderEtaDate.getTime() - getCreatedDate().getTime();
			} catch (ParseException e) {
				Log.e("OrderLog", "Failed to parse date");
			}
		}

		return millisToMaxEta;
	}

	/**
	 * Gives the time left from now until the maximum ETA, which turns negative once the ETA has
	 * passed, and 0 when maxOrderEta is empty or cannot be parsed.
	 */
	public long getMillisUntilMaxEta() {
		long result = 0;
		if (!TextUtils.isEmpty(maxOrderEta)) {
			try {
				Date maxOrderEtaDate = CREATED_DATE_FORMAT.parse(maxOrderEta);
				Date currentDate = new Date();
				result = maxOrderEtaDate.getTime() - currentDate.getTime();
			} catch (ParseException e) {
				Log.e("OrderLog", "Failed to parse date");
			}
		}

		return result;
	}

	/**
	 * Uses a 12-hour clock with an AM/PM marker in the default locale, so a created time of 14:05
	 * gives "02:05 PM".
	 */
	public String getOrderTimeReceived() {
		DateFormat dateFormat = new SimpleDateFormat("hh:mm a");
		Date date = getCreatedDate();
		return dateFormat.format(date);
	}

	/**
	 * Only Ordered, Printed, Confirmed and Confirm Pending allow any change. Ordered and Printed
	 * may move to Cancelled, Printed or Confirmed, and the other two may move to Cancelled or
	 * Completed. A null target, a status string that fromString does not know, or any other
	 * current status gives false.
	 */
	public boolean isValidStateChange(OrderStatus newStatus) {
		boolean result = false;

		if (newStatus != null) {
			OrderStatus currentStatus = OrderStatus.fromString(this.status);
			if (currentStatus != null) {
				switch (currentStatus) {
				case ORDERED:
				case PRINTED:
					// Ordered/Printed can go to Cancelled, Printed or Confirmed
					if (newStatus == OrderStatus.CANCELLED || newStatus == OrderStatus.PRINTED || newStatus == OrderStatus.CONFIRMED) {
						result = true;
					}
					break;
				case CONFIRMED:
					if (newStatus == OrderStatus.CANCELLED || newStatus == OrderStatus.COMPLETED) {
						result = true;
					} 
					break;
				case CONFIRMED_PENDING:
					// Confirm Pending can go to Cancelled or Completed
					if (newStatus == OrderStatus.CANCELLED || newStatus == OrderStatus.COMPLETED) {
						result = true;
					}
					break;
				default:break;
				
				}
			}
		}

		return result;
	}

	public boolean isAlertActive() {
		return isAlertActive;
	}

	public void setAlertActive(boolean isAlertActive) {
		this.isAlertActive = isAlertActive;
	}

	public String getNextStatusToComplete() {
		return nextStatusToComplete;
	}

	public void setNextStatusToComplete(String nextStatusToComplete) {
		this.nextStatusToComplete = nextStatusToComplete;
	}

	/**
	 * Builds the list from the joined column string, not from the list field. A list passed to
	 * setNextAvailableStatuses therefore shows here only after getDbNextAvailableStatuses has
	 * rebuilt that string, which ORMLite calls when it writes the row. Each call returns a new
	 * list.
	 */
	@JsonGetter
	public ArrayList<String> getNextAvailableStatuses() {
		ArrayList<String> nextAvailableStatuses = null;
		if (dbNextAvailableStatuses != null) {
			String[] stringArray = dbNextAvailableStatuses.split(", ");
			nextAvailableStatuses = new ArrayList<String>(Arrays.asList(stringArray));
		}

		return nextAvailableStatuses;
	}

	public void setNextAvailableStatuses(ArrayList<String> nextAvailableStatuses) {
		this.nextAvailableStatuses = nextAvailableStatuses;
	}

	/**
	 * Rejoins the list on every call while it is non-null, so ["Confirmed", "Cancelled"] becomes
	 * "Confirmed, Cancelled" and an empty list becomes an empty string. With a null list, the last
	 * stored string is returned unchanged.
	 */
	public String getDbNextAvailableStatuses() {
		if (nextAvailableStatuses != null) {
			StringBuilder sb = new StringBuilder();

			for (String status : nextAvailableStatuses) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(status);
			}
			dbNextAvailableStatuses = sb.toString();
		}
		return dbNextAvailableStatuses;
	}

	/**
	 * ORMLite writes the column through this setter. The string is split at the ", " that
	 * getDbNextAvailableStatuses joins with. A null value leaves both the string and the list
	 * unchanged.
	 */
	public void setDbNextAvailableStatuses(String dbNextAvailableStatuses) {
		if (dbNextAvailableStatuses != null) {
			String[] stringArray = dbNextAvailableStatuses.split(", ");
			this.nextAvailableStatuses = new ArrayList<String>(Arrays.asList(stringArray));
			this.dbNextAvailableStatuses = dbNextAvailableStatuses;
		}
	}
	
	public  boolean isEposAlert() {
		return eposAlert;
	}

	public void setEposAlert(boolean eposAlert) {
		this.eposAlert = eposAlert;
	}

	/**
	 * Caches the created date in the field on first use. If created cannot be parsed, the field
	 * stays null and the next call tries again.
	 */
	public  Date getStatusLastModified() {
		if (statusLastModified == null) {
			statusLastModified = getCreatedDate();
		}
		return statusLastModified;
	}

	public void setStatusLastModified(Date statusLastModified) {
		this.statusLastModified = statusLastModified;
	}

	/**
	 * Each constant has a server description, used for storage, JSON and comparisons, and an app
	 * description for display. Only Confirmed ("Confirm") and the cancelled constant ("Cancelled"
	 * against "CanceledByRestaurant") have two different descriptions.
	 */
	public enum OrderStatus {
		PRINTED("Printed", "Printed"), PRINTING("Printing...", "Printing..."), PRINT_ERROR("Printer Error", "Printer Error"),

		ORDERED("Ordered", "Ordered"),
		
		CONFIRMED_PENDING("Confirm Pending", "Confirm Pending"), 
		CONFIRMED("Confirmed", "Confirm"),
		
		CANCELLED("CanceledByRestaurant", "Cancelled"),
		CANCELLED_PENDING("Cancel Pending", "Cancel Pending"),
		
		COMPLETED("Completed", "Completed"),
		COMPLETED_PENDING("Completed Pending", "Completed Pending"),
		
		DELIVERED("Delivered", "Delivered"),
		DELIVERED_PENDING("Delivered Pending", "Delivered Pending"),
		
		CHECKED("Checked", "Checked"),
		CHECKED_PENDING("Checked Pending", "Checked Pending"), 
		
		COLLECTED("Collected", "Collected"),
		COLLECTED_PENDING("Collected Pending", "Collected Pending"),
		
		ON_THE_WAY("OnTheWay", "OnTheWay"),
		ON_THE_WAY_PENDING("OnTheWayPending", "OnTheWayPending"), 
		
		READY("ReadyForCollection", "ReadyForCollection"), 
		READY_PENDING("ReadyForCollectionPending", "ReadyForCollectionPending");

		String serverDescription;
		String appDescription;

		private OrderStatus(String serverDescription, String appDescription) {
			this.serverDescription = serverDescription;
			this.appDescription = appDescription;
		}

		/**
		 * Returns the server description, which the status field stores and the helpers below
		 * compare against, so changing it would stop stored strings from matching.
		 */
		@Override
		public String toString() {
			return serverDescription;
		}

		public String getAppDescription() {
			return appDescription;
		}

		/**
		 * Looks for an exact, case-sensitive match on the server description and returns null for
		 * an unknown or null string.
		 */
		public static OrderStatus fromString(String serverDescription) {
			for (OrderStatus orderStatus : OrderStatus.values()) {
				if (orderStatus.serverDescription.equals(serverDescription)) {
					return orderStatus;
				}
			}
			return null;
		}

		/**
		 * Only Collected and Delivered count as final; str must not be null.
		 */
		public static boolean isFinalStatus(String str) {
			return str.equals(COLLECTED.toString()) || str.equals(DELIVERED.toString());
		}

		/**
		 * Matches the server description of every *_PENDING constant; str must not be null.
		 */
		public static boolean isPendingStatus(String str) {
			return str.equals(CONFIRMED_PENDING.toString())

					|| str.equals(CANCELLED_PENDING.toString())

					|| str.equals(COMPLETED_PENDING.toString())

					|| str.equals(DELIVERED_PENDING.toString())

					|| str.equals(CHECKED_PENDING.toString())

					|| str.equals(COLLECTED_PENDING.toString())

					|| str.equals(ON_THE_WAY_PENDING.toString())

					|| str.equals(READY_PENDING.toString());

		}

		/**
		 * Matches Ordered, Printed, Confirmed, Checked, ReadyForCollection and OnTheWay; str must
		 * not be null.
		 */
		public static boolean isActionableStatus(String str) {
			return str.equals(ORDERED.toString())

					|| str.equals(PRINTED.toString())

					|| str.equals(CONFIRMED.toString())

					|| str.equals(CHECKED.toString())

					|| str.equals(READY.toString())

					|| str.equals(ON_THE_WAY.toString())

					|| str.equals(PRINTED.toString());
		}

		/**
		 * Whether an order in this status has not been printed yet: Ordered, or Printer Error, which
		 * is kept locally while the server still has Ordered. Only such an order becomes Printed.
		 */
		public static boolean isUnprintedStatus(String str) {
			// Calls equals on the constant's string, so a null str gives false instead of
			// throwing.
			return ORDERED.toString().equals(str) || PRINT_ERROR.toString().equals(str);
		}

		/**
		 * Maps a settled status to the pending status of its next step: Ordered or Printed to
		 * Confirm Pending, Confirmed to Checked Pending, OnTheWay to Delivered Pending and
		 * ReadyForCollection to Collected Pending. Any other status gives null; status must not be
		 * null.
		 */
		public static OrderStatus getPendingStatus(String status, String collectionType) {
			if (status.equals(ORDERED.toString())) {
				return CONFIRMED_PENDING;
			} else if (status.equals(PRINTED.toString())) {
				return CONFIRMED_PENDING;
			} else if (status.equals(CONFIRMED.toString())) {
				return CHECKED_PENDING;
			} else if (status.equals(CHECKED.toString())) {
				// For Checked, the next step depends on the collection type: collection leads to
				// ReadyForCollectionPending and delivery to OnTheWayPending. Any other type gives
				// null, and a null type throws.
				if (collectionType.equals(OrderDisplayWidget.CollectionType.COLLECTION.toString())) {
					return READY_PENDING;
				} else if (collectionType.equals(OrderDisplayWidget.CollectionType.COLLECTION.toString())) {
					return ON_THE_WAY_PENDING;
				} else if (collectionType.equals(OrderDisplayWidget.CollectionType.DELIVERY.toString())) {
					return ON_THE_WAY_PENDING;
				}
			} else if (status.equals(ON_THE_WAY.toString())) {
				return DELIVERED_PENDING;
			} else if (status.equals(READY.toString())) {
				return COLLECTED_PENDING;
			}

			return null;
		}

		/**
		 * Maps a pending status back to the settled one it came from. Confirm Pending gives
		 * Ordered, even for an order that was Printed, and both OnTheWayPending and
		 * ReadyForCollectionPending give Checked. Cancel Pending, Completed Pending and any
		 * non-pending string give null.
		 */
		public static OrderStatus getNonPendingStatus(String pendingStatus) {
			if (pendingStatus.equals(CONFIRMED_PENDING.toString())) {
				return ORDERED;
			} else if (pendingStatus.equals(CHECKED_PENDING.toString())) {
				return CONFIRMED;
			} else if (pendingStatus.equals(ON_THE_WAY_PENDING.toString())) {
				return CHECKED;
			} else if (pendingStatus.equals(READY_PENDING.toString())) {
				return CHECKED;
			} else if (pendingStatus.equals(DELIVERED_PENDING.toString())) {
				return ON_THE_WAY;
			} else if (pendingStatus.equals(COLLECTED_PENDING.toString())) {
				return READY;
			}

			return null;
		}
	}
}
