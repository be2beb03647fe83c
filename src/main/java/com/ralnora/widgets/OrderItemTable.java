/*
 * Draws order items as a striped table. buildTable clears the layout, adds a fixed header row
 * directly to this LinearLayout, then adds a ScrollView whose vertical container receives one row
 * per item, topped up with blank rows. rowCounter is reset by each buildTable and counts the rows
 * built so far; its parity when a row's cells are styled picks the even or odd background, and the
 * header counts as row 0.
 */
package com.ralnora.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnora.R;
import com.ralnora.entity.OrderItem;

import java.text.DecimalFormat;
import java.util.Collection;

public class OrderItemTable extends LinearLayout {


    /**
     * No digit is forced before the point, e.g. 12.5 gives "£12.50" and 0.5 gives "£.50".
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("£#.00");
    private LinearLayout rowContainer;
    private int rowCounter;
    private LayoutInflater inflator;
    private ScrollView scrollView;

    public OrderItemTable(Context context) {
        super(context);
        rowCounter = 0;
        intialise();
    }

    public OrderItemTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowCounter = 0;
        intialise();
    }

    private void intialise() {
        inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The header goes in before the ScrollView, so it stays in place while the item rows scroll. A
     * null collection gives only the header and blank rows.
     */
    public void buildTable(Collection<OrderItem> orderItems, int minimumRows) {

        rowCounter = 0;
        removeAllViews();

        scrollView = new ScrollView(getContext());
        rowContainer = new LinearLayout(getContext());
        rowContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rowContainer);

        buildHeaderRow();
        addView(scrollView);
        if (orderItems != null) {
            for (OrderItem orderItem : orderItems) {
                buildRow(orderItem);
            }
        }

        // rowCounter includes the header. With minimumRows 5 and two items, rowCounter is 3 and
        // the loop runs for i = 3, 4 and 5, adding three blank rows.
        if (rowCounter < minimumRows) {
            for (int i = rowCounter; i <= minimumRows; i++) {
                buildEmptyRow();
            }

        }
    }



    private void buildHeaderRow() {
        ViewGroup row = (ViewGroup) inflator.inflate(R.layout.order_item_table_row, null, false);
        createView(row, R.id.order_item_table_number, getContext().getString(R.string.order_item_table_number), true);
        createView(row, R.id.order_item_table_meal_name, getContext().getString(R.string.order_item_table_meal_name), true);
        createView(row, R.id.order_item_table_meal_comment, getContext().getString(R.string.order_item_table_meal_comment), true);
        createView(row, R.id.order_item_table_price, getContext().getString(R.string.order_item_table_price), true);
        createView(row, R.id.order_item_table_meal_options, getContext().getString(R.string.order_item_table_options), true);
        rowCounter++;
        addView(row);

    }

    private void buildRow(OrderItem orderItem) {
        ViewGroup row = (ViewGroup) inflator.inflate(R.layout.order_item_table_row, null, false);
        createView(row, R.id.order_item_table_number, Integer.toString(orderItem.getQuantity()));
        createView(row, R.id.order_item_table_meal_name, orderItem.getName());
        createView(row, R.id.order_item_table_meal_comment, orderItem.getComments());
        createView(row, R.id.order_item_table_price, PRICE_FORMAT.format(orderItem.getPrice()));
        createView(row, R.id.order_item_table_meal_options, orderItem.getOptionsString());
        


        rowCounter++;
        rowContainer.addView(row);
    }

    private TextView createView(ViewGroup row, int resId, String text) {
        return createView(row, resId, text, false);
    }

    /**
     * Parity is read from rowCounter before the row builder increments it, so every cell in one
     * row shares a background; e.g. the first item row sees 1 and gets the odd drawable. A null
     * text keeps whatever the layout defined.
     */
    private TextView createView(ViewGroup row, int resId, String text, boolean isHeader) {


        TextView tv = (TextView) row.findViewById(resId);
        if (text != null) tv.setText(text);

        boolean even = rowCounter % 2 == 0;

        if (isHeader) {
            tv.setTextAppearance(getContext(), R.style.order_table_header_text);
            tv.setBackgroundResource(R.drawable.statement_table_row_header);

        } else if (even) {
            tv.setBackgroundResource(R.drawable.statement_table_row_even);
        } else {
            tv.setBackgroundResource(R.drawable.statement_table_row_odd);
        }




        return tv;
    }

    /**
     * Same cells as an item row but with no text, so the stripe pattern continues down the table.
     */
    private void buildEmptyRow() {
        ViewGroup row = (ViewGroup) inflator.inflate(R.layout.order_item_table_row, null, false);
        createView(row, R.id.order_item_table_number, null);
        createView(row, R.id.order_item_table_meal_name, null);
        createView(row, R.id.order_item_table_meal_comment, null);
        createView(row, R.id.order_item_table_price, null);
        createView(row, R.id.order_item_table_meal_options, null);
       
        rowCounter++;
        rowContainer.addView(row);
    }

    public interface OrderItemTableEntryListener {
        public void onEntrySelected(OrderItem orderItem);
    }

}
