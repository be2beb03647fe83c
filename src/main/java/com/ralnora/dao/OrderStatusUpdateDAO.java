/*
 * Data access for OrderStatusUpdate rows through the ORMLite base DAO. It uses the same helper
 * class as the other DAOs and replaces the base getAll with a query sorted by the id column, so
 * callers receive status updates in a predictable order.
 */
package com.ralnora.dao;

import android.content.Context;

import com.beardedhen.common.db.BaseDAO;
import com.beardedhen.common.db.DatabaseHelper;
import com.ralnora.entity.OrderStatusUpdate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * OrderStatusUpdate DAO object.
 */
public class OrderStatusUpdateDAO extends BaseDAO<OrderStatusUpdate> {

	public OrderStatusUpdateDAO(Context context) {
		super(context);
	}

	@Override
	protected Dao<OrderStatusUpdate, Integer> getDAO(DatabaseHelper h)
			throws SQLException {
		return h.getDao(OrderStatusUpdate.class);
	}

	/**
	 * Builds a query on the table's DAO and runs it as a prepared statement. This only adds
	 * sorting and no filter, so every row is still returned.
	 */
	@Override
	public List<OrderStatusUpdate> getAll() throws SQLException {
        Dao<OrderStatusUpdate, Integer> dao = getDAO();
        QueryBuilder<OrderStatusUpdate, Integer> qb = dao.queryBuilder();
        // The true flag means ascending order. For example, ids 3, 1 and 2 come back as 1, 2, 3.
        qb.orderBy("id", true);
        PreparedQuery<OrderStatusUpdate> prepareQuery = qb.prepare();
        return dao.query(prepareQuery);
    }

    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return MyDatabaseHelper.class;
    }
}
