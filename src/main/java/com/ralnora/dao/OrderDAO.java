/*
 * Persists orders received from the server, matching them by their external order ID rather than
 * the database primary key. add merges an incoming order into the stored row: it updates selected
 * columns when the order already exists, and inserts the order with its items only when it is new
 * and actionable. Each targeted update method rewrites one column on the rows matching an order
 * ID. getOrphanedOrders compares the stored IDs with a caller's current list.
 */
package com.ralnora.dao;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.db.BaseDAO;
import com.beardedhen.common.db.DatabaseHelper;
import com.ralnora.actions.Actions;
import com.ralnora.entity.Order;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import com.ralnora.log.Logger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class OrderDAO extends BaseDAO<Order> {

	public OrderDAO(Context context) {
		super(context);
	}

	@Override
	protected Dao<Order, Integer> getDAO(DatabaseHelper helper) throws SQLException {
		return helper.getDao(Order.class);
	}

	@Override
	protected Class<? extends DatabaseHelper> getHelperClass() {
		return MyDatabaseHelper.class;
	}

	/**
	 * Sorts by the primary-key column in descending order, so the highest ID comes first.
	 */
	@Override
	public List<Order> getAll() throws SQLException {
		Dao<Order, Integer> dao = getDAO();
		QueryBuilder<Order, Integer> queryBuilder = dao.queryBuilder();
		queryBuilder.orderBy(Order.COLUMN_NAME_ID, false);
		return dao.query(queryBuilder.prepare());
	}

	/**
	 * Passes each order through add, so the merge and insertion rules apply to each one; a null
	 * list does nothing, and the returned rows are discarded.
	 */
	@Override
	public void addAll(List<Order> objects) throws SQLException {
		if (objects != null) {
			for (Order order : objects) {
				add(order);
			}
		}
	}

	/**
	 * queryForFirst returns null when no row has this order ID, and only the first row when
	 * several do.
	 */
	public Order getByOrderId(long orderId) throws SQLException {
		Dao<Order, Integer> dao = getDAO();
		QueryBuilder<Order, Integer> queryBuilder = dao.queryBuilder();
		queryBuilder.where().eq(Order.COLUMN_NAME_ORDER_ID, orderId);
		return dao.queryForFirst(queryBuilder.prepare());
	}

	/**
	 * Removes every row whose order ID matches, not just one.
	 */
	public void deleteByOrderId(long orderId) throws SQLException {
		Dao<Order, Integer> dao = getDAO();
		DeleteBuilder<Order, Integer> deleteBuilder = dao.deleteBuilder();
		deleteBuilder.where().eq(Order.COLUMN_NAME_ORDER_ID, orderId);
		dao.delete(deleteBuilder.prepare());
	}

    public void updateEposAlert(long orderId, boolean eposAlertVal) throws SQLException {
        Dao<Order, Integer> dao = getDAO();
        UpdateBuilder<Order, Integer> updateBuilder = dao.updateBuilder();
        updateBuilder.where().eq(Order.COLUMN_NAME_ORDER_ID, orderId);
        updateBuilder.updateColumnValue(Order.COLUMN_NAME_EPOS_ALERT, eposAlertVal);
        dao.update(updateBuilder.prepare());
    }

	/**
	 * In the first branch, returns the stored order as it was read before this call's updates. In
	 * the second, returns the same row with its EPOS flag refreshed; in the third, the newly
	 * created row. Returns null when the order is new but not actionable, and in that case nothing
	 * is written.
	 */
	@Override
	public Order add(final Order order) throws SQLException {
		final Dao<Order, Integer> dao = getDAO();
		final OrderItemDAO orderItemDAO = new OrderItemDAO(context);
		Order dbOrder = getByOrderId(order.getOrderId());
		// This branch runs when the order exists and its status changed. For example, with a
		// stored status of Ordered and a non-pending incoming status, the status column and four
		// other columns are updated and then a broadcast is sent.
		if (dbOrder != null && !order.getStatus().equals(dbOrder.getStatus())) {

			// A pending incoming status never overwrites the stored one, but the next-status,
			// alert, timestamp and EPOS columns below are still written.
			if(!Order.OrderStatus.isPendingStatus(order.getStatus()))
				updateStatus(order.getOrderId(), order.getStatus());
			updateNextStatusToComplete(order.getOrderId(), order.getNextStatusToComplete());
			updateAlertStatus(order.getOrderId(), order.isAlertActive());
			updateStatusLastModified(order.getOrderId(), order.getStatusLastModified());
			updateEposAlert(order.getOrderId(), order.isEposAlert());

			Log.i(Logger.TAG, "Order update for " + order.getOrderId());
			Log.i(Logger.TAG, dbOrder.getStatus() + "\t->\t" + order.getStatus());
			Log.i(Logger.TAG, dbOrder.getNextStatusToComplete() + "\t->\t" + order.getNextStatusToComplete());
			Log.i(Logger.TAG, dbOrder.isAlertActive() + "\t->\t" + order.isAlertActive());
			Log.i(Logger.TAG, dbOrder.getStatusLastModified() + "\t->\t" + order.getStatusLastModified());

			// Compares against the status read before the updates, so the broadcast fires only for
			// orders that were Ordered when this call began.
			if(dbOrder.getStatus().equals("Ordered")) {
				Intent intent = new Intent(Actions.ACTION_ORDER_UPDATED);
				intent.putExtra(Actions.EXTRA_ORDER_ID, order.getOrderId());
				context.sendBroadcast(intent);
			}
		} else if(dbOrder != null){
			if(!Order.OrderStatus.isPendingStatus(order.getStatus()))
				updateStatus(order.getOrderId(), order.getStatus());
			updateEposAlert(order.getOrderId(), order.isEposAlert());
			dbOrder.setEposAlert(order.isEposAlert());
		} else if(dbOrder == null && Order.OrderStatus.isActionableStatus(order.getStatus())){
			// create new order
			try {
                    Log.i(Logger.TAG, "Added new order for " + order.getOrderId());
                    Log.i(Logger.TAG, order.getStatus());

					// Creates the order and its items together inside callBatchTasks; any failure
					// inside is rethrown wrapped in SQLException.
					dbOrder = dao.callBatchTasks(new Callable<Order>() {
						@Override
						public Order call() throws Exception {
							Order itemOrder = dao.createIfNotExists(order);
							orderItemDAO.addItems(itemOrder);
							return itemOrder;
						}
					});
			} catch (Exception e) {
				throw new SQLException(e);
			}
		}
		return dbOrder;
	}

    /**
     * Builds the list of stored order IDs that are absent from currentOrderIds; for example,
     * stored 1, 2, 3 and current [2, 3] give [1]. If reading the table fails, the error is logged
     * and an empty list is returned.
     */
    public List<Long> getOrphanedOrders(List<Long> currentOrderIds) {
        List<Long> missing = new ArrayList<Long>();
        try {
            List<Order> all = getAll();
            List<Long> longAll = new ArrayList<Long>();
            for (Order o : all) {
                longAll.add(o.getOrderId());
            }

			// List.contains is linear, so the cost grows with the number of stored orders times
			// the number of current IDs.
			for (Long id : longAll) {
				if (!currentOrderIds.contains(id)) {
					missing.add(id);
				}
			}
        } catch (SQLException e) {
            Log.e(Logger.TAG, "Error retrieving db orders");
        }
		Log.i(Logger.TAG, "Found " + missing.size() + " orphaned orders, initiating requests");
		return missing;
    }

    public void updateStatus(long orderId, String status) throws SQLException {
        // A null status leaves the row untouched; updateNextStatusToComplete follows the same
        // rule.
        if (status != null) {
            Dao<Order, Integer> dao = getDAO();
            UpdateBuilder<Order, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq(Order.COLUMN_NAME_ORDER_ID, orderId);
            updateBuilder.updateColumnValue(Order.COLUMN_NAME_STATUS, status);
            dao.update(updateBuilder.prepare());
        }

    }

	public void updateNextStatusToComplete(long orderId, String nextStatusToComplete) throws SQLException {
		if (nextStatusToComplete != null) {
			Dao<Order, Integer> dao = getDAO();
			UpdateBuilder<Order, Integer> updateBuilder = dao.updateBuilder();
			updateBuilder.where().eq(Order.COLUMN_NAME_ORDER_ID, orderId);
			updateBuilder.updateColumnValue(Order.COLUMN_NAME_NEXT_STATUS, nextStatusToComplete);
			dao.update(updateBuilder.prepare());
		}
	}

	/**
	 * Unlike the status updates, this method and updateStatusLastModified have no null check and
	 * always run their update.
	 */
	public void updateAlertStatus(long orderId, boolean isAlertActive) throws SQLException {
		Dao<Order, Integer> dao = getDAO();
		UpdateBuilder<Order, Integer> updateBuilder = dao.updateBuilder();
		updateBuilder.where().eq(Order.COLUMN_NAME_ORDER_ID, orderId);
		updateBuilder.updateColumnValue(Order.COLUMN_NAME_ALERT, isAlertActive);
		dao.update(updateBuilder.prepare());

	}

	public void updateStatusLastModified(long orderId, Date statusLastModified) throws SQLException {
		Dao<Order, Integer> dao = getDAO();
		UpdateBuilder<Order, Integer> updateBuilder = dao.updateBuilder();
		updateBuilder.where().eq(Order.COLUMN_NAME_ORDER_ID, orderId);
		updateBuilder.updateColumnValue(Order.COLUMN_NAME_STATUS_LAST_MODIFIED, statusLastModified);
		dao.update(updateBuilder.prepare());
	}

}
