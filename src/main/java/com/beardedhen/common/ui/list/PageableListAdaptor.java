package com.beardedhen.common.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a custom implementation of a ListAdaptor.
 * A Factory is used to populate the rows, decoupling the row population logic from the adaptor.
 * This pattern also improves code reuse as a row can be populated in several contexts.
 */
public class PageableListAdaptor<T> extends BaseAdapter {

	/**
	 * When true, the list shows one extra trailing row with the loading layout.
	 */
	private boolean moreItemsToLoad = false;

	private List<T> items;
	private int rowLayoutResource;
	private int loadingLayoutResource;
	private PageableListRowFactory<T> rowFactory;
	private NextPageListener pageListener;
    private LayoutInflater inflator;

	/**
	 * Initialises the adaptor with items of a specified type
	 * @param context the context used to obtain the layout inflater
	 * @param rowLayoutResource the resource id of the layout to be used to display rows (e.g. R.layout.row)
	 * @param loadingLayoutResource the resource id of the layout to be used to display the spinner (e.g. R.layout.progress_spinner)
	 * @param pageListener the NextPageListener to be invoked when the loading row is displayed at the bottom of the list
	 * @param rowFactory the PageableListRowFactory which will be used to populate each row,
	 */
	public PageableListAdaptor(Context context,  int rowLayoutResource, int loadingLayoutResource, NextPageListener pageListener, PageableListRowFactory<T> rowFactory) {
        this.rowLayoutResource = rowLayoutResource;
        this.loadingLayoutResource = loadingLayoutResource;
		this.pageListener = pageListener;
		this.rowFactory = rowFactory;
		this.items = new ArrayList<T>();
		this.inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Sets the items of the adaptor and notifies the presenter of the change,
	 * or of invalidation if there are no items to display.
	 * @param newItems
	 * @param moreResultsAvailable
	 */
	public void setItems(List<T> newItems, boolean moreResultsAvailable) {

		// The elements are copied into the adaptor's own list, so later changes to newItems are
		// not seen.
		items.clear();

		if (newItems != null) {
			items.addAll(newItems);
		}

		moreItemsToLoad = moreResultsAvailable;

		// A null or empty list invalidates the data instead of reporting a change.
		if (newItems != null && newItems.size() > 0) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}


	/**
	 * Returns number of items in list and number of loading spinners if loading more objects
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (items != null) {
			count = items.size();
			if (moreItemsToLoad) {
				count += 1;
			}
		}
		return count;
	}

	@Override
	public T getItem(int position) {
		// The loading row's position is past the end of items, so this throws there.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Populates each row's views and requests the next page from the NextPageListener, if one has been supplied,
	 * when the loading row is shown
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// The loading row is inflated fresh each time and gets no tag, so it is never reused as an
		// item row.
		if (moreItemsToLoad && position == getCount() - 1) {
			row = inflator.inflate(loadingLayoutResource, parent, false);
			if (pageListener != null) {
				pageListener.onReadNextPage();
			}
		} else {
			T t = items.get(position);
			// If no view has been provided then this row has not been used before and we need to inflate it from xml
			boolean unused = true;
			if (row != null) {
				Object o = row.getTag();
				if (o != null) { 
					unused = false;
				}
			}
			if (unused) {
				row = inflator.inflate(rowLayoutResource, parent, false);
			}
			if (rowFactory != null) {
				rowFactory.populateRow(row, t);
			}
			// The tag marks the view as an item row that can be recycled.
			row.setTag(t);
		}
		return row;
	}
}
