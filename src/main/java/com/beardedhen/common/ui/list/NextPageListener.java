package com.beardedhen.common.ui.list;

/**
 * Interface for the presenter of a PageableList. The onReadNextPage() method
 * will be called when the user is approaching the bottom of the list.
 *
 */
public interface NextPageListener {

    /**
     * Called each time the loading row is bound, so it can fire more than once for the same page.
     */
    void onReadNextPage();

}
