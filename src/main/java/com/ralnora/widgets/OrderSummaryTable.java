/*
 * Shows a list of orders as a table: a fixed header row above a vertical scroll view of data rows,
 * padded with blank rows up to a minimum count. buildTable resets all state and rebuilds the
 * views. Each data row is inflated from the shared row layout and filled in through createView,
 * which also colours it by row parity and records its cells by row index. Clicking a cell
 * highlights its row through setRowSelected, clears the previous selection, and passes that row's
 * Order to the listener. rowCounter ties these together: it is both the next row's index and the
 * key for the click and selection bookkeeping.
 */
package com.ralnora.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnora.R;
import com.ralnora.entity.Order;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderSummaryTable extends LinearLayout {

	public interface OrderTableEntryListener {
		public void onEntrySelected(Order entry);
	}

	private static final long FLAG_SECONDS_UPDATED = 60;

	/**
	 * Renders the day-of-week, day of month and 24-hour time in the default locale, for example
	 * "Mon 3 14:05".
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("E d HH:mm");

	/**
	 * The pattern has no digit before the point, so 12.5 gives "£12.50" but 0.5 gives "£.50".
	 */
	private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("\u00a3#.00");

	// Clickable text views of each data row, keyed by row index
	private Map<Integer, List<TextView>> rows = new HashMap<Integer, List<TextView>>();

	/**
	 * Holds the data and blank rows inside scrollView; the header row sits outside it.
	 */
	private LinearLayout rowContainer;

	/**
	 * Index the next built row will get. The header takes 0, so data rows start at 1.
	 */
	private int rowCounter = 0;

	private ScrollView scrollView;

	private OrderTableEntryListener listener;

	/**
	 * Index of the highlighted data row, or null when none is selected.
	 */
	private Integer selectedRow;

	private LayoutInflater inflator;

	public OrderSummaryTable(final Context context) {
		super(context);
		intialise();
	}

	public OrderSummaryTable(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		intialise();
	}

	/**
	 * Both constructors call this, so the inflater exists before any row is built.
	 */
	private void intialise() {
		inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void buildTable(final List<Order> entries, final OrderTableEntryListener listener, final int minimumRows,
			final Order entryToSelect) {
		// Clearing the counter, map and selection together keeps row indices in step with the
		// views added after removeAllViews.
		rowCounter = 0;
		this.listener = listener;

		this.removeAllViews();
		selectedRow = null;
		rows = new HashMap<Integer, List<TextView>>();

		scrollView = new ScrollView(getContext());
		rowContainer = new LinearLayout(getContext());
		rowContainer.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(rowContainer);
		// The header is added to this layout before the scroll view, so it stays in place while
		// the data rows scroll.
		buildHeaderRow();
		this.addView(scrollView);

		if (entries != null) {
			for (Order order : entries) {
				boolean select = false;
				if (entryToSelect != null && entryToSelect.getOrderId() == order.getOrderId()) {
					select = true;
				}
				buildRow(order);

				if (select) {
					// buildRow has already incremented rowCounter, so the row just built is
					// rowCounter - 1. The listener is called here during the build, not only on a
					// click.
					setRowSelected(rowCounter - 1, true);
					selectedRow = rowCounter - 1;
					if (listener != null) {
						listener.onEntrySelected(order);
					}
				}
			}
		}

		// Pad the table with empty rows
		if (rowCounter < minimumRows) {
			// The loop is inclusive. With 3 entries and minimumRows 10, rowCounter is 4 after the
			// data rows, so 7 blank rows are built and rowCounter ends at 11.
			for (int i = rowCounter; i <= minimumRows; i++) {
				buildEmptyRow();
			}
		}
	}

	private void buildHeaderRow() {
		final ViewGroup row = (ViewGroup) inflator.inflate(R.layout.order_table_row, null, false);
		createView(row, R.id.order_table_order_id, getContext().getString(R.string.order_table_order_id), true);
		createView(row, R.id.order_table_status, getContext().getString(R.string.order_table_status), true);
		createView(row, R.id.order_table_date_time, getContext().getString(R.string.order_table_date_time), true);
		createView(row, R.id.order_table_total, getContext().getString(R.string.order_table_total), true);
		createView(row, R.id.order_table_quantity, getContext().getString(R.string.order_table_quantity), true);
		createView(row, R.id.order_table_comment, getContext().getString(R.string.order_table_order_comment), true);
		createView(row, R.id.order_table_customer_name, getContext().getString(R.string.order_table_customer_name),
				true);
		createView(row, R.id.order_table_customer_phone, getContext().getString(R.string.order_table_customer_phone),
				true);
		createView(row, R.id.order_table_customer_email, getContext().getString(R.string.order_table_customer_email),
				true);

		rowCounter++;
		this.addView(row);
	}

	/**
	 * Null status, date or customer fields pass a null string, which leaves that cell's text as
	 * the layout gives it. Every cell gets the Order, so each one is clickable and stored in rows.
	 */
	private View buildRow(final Order entry) {

		String str;

		final ViewGroup row = (ViewGroup) inflator.inflate(R.layout.order_table_row, null, false);
		createView(row, R.id.order_table_order_id, Long.toString(entry.getOrderId()), entry);

		boolean cancelLiable = (Order.OrderStatus.ORDERED.toString().equals(entry.getStatus())
				|| Order.OrderStatus.PRINTED.toString().equals(entry.getStatus()));

		if (cancelLiable) {
			entry.getSecondsSinceReceived();
		}

		str = null;
		// A status string that fromString does not map to an OrderStatus yields null, and the
		// status cell is left unset.
		Order.OrderStatus status = Order.OrderStatus.fromString(entry.getStatus());
		if(status != null){		
			str = status.getAppDescription();
		}
		
		createView(row, R.id.order_table_status, str, entry);

		Date createdDate = entry.getCreatedDate();
		str = null;
		if (createdDate != null) {
			str = DATE_FORMAT.format(createdDate);
		}
		createView(row, R.id.order_table_date_time, str, entry);

		createView(row, R.id.order_table_total, PRICE_FORMAT.format( entry.getTotalValue()), entry);

		createView(row, R.id.order_table_quantity, Integer.toString(entry.getQuantity()), entry);

		createView(row, R.id.order_table_comment, entry.getComment(), entry);

		str = null;
		if (entry.getCustomer() != null) {
			str = entry.getCustomer().getName();
		}
		createView(row, R.id.order_table_customer_name, str, entry);

		str = null;
		if (entry.getCustomer() != null) {
			str = entry.getCustomer().getTelephone();
		}
		createView(row, R.id.order_table_customer_phone, str, entry);

		str = null;
		if (entry.getCustomer() != null) {
			str = entry.getCustomer().getEmail();
		}
		createView(row, R.id.order_table_customer_email, str, entry);

		rowCounter++;
		rowContainer.addView(row);
		return row;
	}

	private TextView createView(final ViewGroup row, final int resId, final String str) {
		return createView(row, resId, str, null);
	}

	private TextView createView(final ViewGroup row, final int resId, final String str, final Order entry) {
		return createView(row, resId, str, entry, false);
	}

	private TextView createView(final ViewGroup row, final int resId, final String str, final boolean isHeader) {
		return createView(row, resId, str, null, isHeader);
	}

	/**
	 * Reads rowCounter before the caller increments it, so all cells of one row share an index and
	 * parity. The header row is 0, which makes the first data row odd.
	 */
	private TextView createView(final ViewGroup row, final int resId, final String str, final Order entry,
			final boolean isHeader) {
		final TextView tv = (TextView) row.findViewById(resId);
		if (str != null) {
			tv.setText(str);
		}

		// Copied into a final local because the click listener runs later, after rowCounter has
		// moved on.
		final int rowIndex = rowCounter;
		final boolean evenRow = (rowCounter % 2) == 0;

		if (isHeader) {
			tv.setTextAppearance(getContext(), R.style.order_table_header_text);
			tv.setBackgroundResource(R.drawable.statement_table_row_header);
		} else if (evenRow) {
			tv.setBackgroundResource(R.drawable.statement_table_row_even);
		} else {
			tv.setBackgroundResource(R.drawable.statement_table_row_odd);
		}

		if (entry != null) {
			tv.setTag(entry);

			// A cell is registered only when it has an Order, so header and blank rows never
			// appear in rows and cannot be selected.
			List<TextView> rowViews = rows.get(rowCounter);

			if (rowViews == null) {
				rowViews = new ArrayList<TextView>();
				rows.put(rowCounter, rowViews);
			}

			rowViews.add(tv);

			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The new row is highlighted before the old one is cleared. Clicking the row
					// that is already selected skips this block but still notifies the listener.
					if (OrderSummaryTable.this.selectedRow == null
							|| (OrderSummaryTable.this.selectedRow != null && rowIndex != OrderSummaryTable.this.selectedRow)) {
						OrderSummaryTable.this.setRowSelected(rowIndex, true);

						if (OrderSummaryTable.this.selectedRow != null) {
							OrderSummaryTable.this.setRowSelected(OrderSummaryTable.this.selectedRow, false);
						}

						OrderSummaryTable.this.selectedRow = rowIndex;
					}

					if (listener != null) {
						final Order order = (Order) v.getTag();
						if (order != null) {
							listener.onEntrySelected(order);
						}
					}

				}
			});
		}
		return tv;
	}

	/**
	 * Cells get no Order, so they have no click handler. They still take a row index, which keeps
	 * the parity striping alternating.
	 */
	private void buildEmptyRow() {
		final ViewGroup row = (ViewGroup) inflator.inflate(R.layout.order_table_row, null, false);
		createView(row, R.id.order_table_order_id, null);
		createView(row, R.id.order_table_status, null);
		createView(row, R.id.order_table_date_time, null);
		createView(row, R.id.order_table_total, null);
		createView(row, R.id.order_table_quantity, null);
		createView(row, R.id.order_table_comment, null);

		createView(row, R.id.order_table_customer_name, null);
		createView(row, R.id.order_table_customer_phone, null);
		createView(row, R.id.order_table_customer_email, null);

		rowCounter++;
		rowContainer.addView(row);
	}

	/**
	 * Does nothing for an index that rows does not hold. A Boolean tag of true keeps the text red
	 * in both states. Any other tag, including the Order set by createView, gives white text when
	 * selected and black text when cleared.
	 */
	private void setRowSelected(final int row, final boolean selected) {
		List<TextView> views = rows.get(row);

		if (views != null) {
			for (TextView view : views) {
				Object tag = view.getTag();
				Boolean flag = false;
				if (tag != null && tag instanceof Boolean) {
					flag = (Boolean) tag;
				}

				if (selected) {
					view.setBackgroundResource(R.drawable.statement_table_row_selected);

					if (flag) {
						view.setTextColor(getContext().getResources().getColor(R.color.red));
					} else {
						view.setTextColor(getResources().getColor(R.color.white));
					}
				} else {
					// Uses the same index parity as createView so the cleared row gets back its
					// original stripe.
					boolean evenRow = (row % 2) == 0;

					if (flag) {
						view.setTextColor(getContext().getResources().getColor(R.color.red));
					} else {
						view.setTextColor(getResources().getColor(R.color.black));
					}

					if (evenRow) {
						view.setBackgroundResource(R.drawable.statement_table_row_even);
					} else {
						view.setBackgroundResource(R.drawable.statement_table_row_odd);
					}
				}
			}
		}
	}
}
