/*
 * Saves an order's line items through the ORMLite-backed base DAO, linking each item to the given
 * order before inserting it and then storing that item's options through an OrderItemOptionDAO
 * built on the same context.
 */
package com.ralnora.dao;

import android.content.Context;

import com.beardedhen.common.db.BaseDAO;
import com.beardedhen.common.db.DatabaseHelper;
import com.ralnora.entity.Order;
import com.ralnora.entity.OrderItem;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * OrderItem DAO object.
 */
public class OrderItemDAO extends BaseDAO<OrderItem> {

	public OrderItemDAO(Context context) {
		super(context);
	}

	@Override
	protected Dao<OrderItem, Integer> getDAO(DatabaseHelper h)
			throws SQLException {
		return h.getDao(OrderItem.class);
	}

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return MyDatabaseHelper.class;
    }

    public void addItems(Order order) throws SQLException{

        OrderItemOptionDAO orderItemOptionDAO = new OrderItemOptionDAO(context);

        // A null order or a null item list is skipped quietly, so nothing is written.
        if(order != null && order.getItems() != null){


            for(OrderItem item : order.getItems()){
                // The order reference is set before the insert so the stored row carries its
                // foreign key. The item's options are saved only after the item itself.
                item.setOrder(order);
                add(item);
                orderItemOptionDAO.addItems(item);
            }
        }
    }
}
