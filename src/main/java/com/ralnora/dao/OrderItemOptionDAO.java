/*
 * Stores the options of one order item, setting each option's back-reference to that item and
 * inserting it through the ORMLite-backed base DAO; OrderItemDAO calls this for each item it adds.
 */
package com.ralnora.dao;

import android.content.Context;

import com.beardedhen.common.db.BaseDAO;
import com.beardedhen.common.db.DatabaseHelper;
import com.ralnora.entity.OrderItem;
import com.ralnora.entity.OrderItemOption;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * OrderItemOption DAO object.
 */
public class OrderItemOptionDAO extends BaseDAO<OrderItemOption> {

	public OrderItemOptionDAO(Context context) {
		super(context);
	}

	@Override
	protected Dao<OrderItemOption, Integer> getDAO(DatabaseHelper h)
			throws SQLException {
		return h.getDao(OrderItemOption.class);
	}

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return MyDatabaseHelper.class;
    }

    public void addItems(OrderItem orderItem) throws SQLException{

        // A null item or null option list writes nothing and raises no error.
        if(orderItem != null && orderItem.getOptions() != null){

            for(OrderItemOption option : orderItem.getOptions()){
                // The parent link must be set before add so the option row references its item.
                option.setOrderItem(orderItem);
                add(option);
            }
        }
    }
}
