/*
 * Callback that fills one inflated list row view with the data of its item.
 */
package com.beardedhen.common.ui.list;

import android.view.View;

public interface PageableListRowFactory<T> {

    /**
     * PageableListAdaptor calls this for each item row, whether newly inflated or reused, before
     * it tags the row with the item.
     */
    void populateRow(View row, T object);
}
