/*
 * Defines the ORMLite-backed SQLite database named entities: the entity classes whose tables it
 * manages and the schema steps that bring an older database up to version 5. On upgrade, the base
 * helper runs first, then each version step whose threshold exceeds the old version, in ascending
 * order. As a result, a database at any earlier version receives every later step.
 */
package com.ralnora.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beardedhen.common.db.DatabaseHelper;
import com.ralnora.entity.Address;
import com.ralnora.entity.AlertTimes;
import com.ralnora.entity.Customer;
import com.ralnora.entity.Order;
import com.ralnora.entity.OrderItem;
import com.ralnora.entity.OrderItemOption;
import com.ralnora.entity.OrderStatusUpdate;
import com.ralnora.entity.ServerUrl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import com.ralnora.log.Logger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MyDatabaseHelper extends DatabaseHelper {

	private static final String DATABASE_NAME = "entities";
	/**
	 * Raising this number is what triggers onUpgrade, so a new schema change needs both a higher
	 * value here and a matching oldVersion block.
	 */
	private static final int DATABASE_VERSION = 5;

	public MyDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	/**
	 * This is called when the database is upgraded.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		super.onUpgrade(db, connectionSource, oldVersion, newVersion);
		// The checks are separate ifs, not else-ifs, so steps accumulate: from version 3 only the
		// version 4 and 5 steps run, while from version 1 all four run.
		if (oldVersion < 2) {
			try {
				Dao<Order, Integer> dao = getDao(Order.class);
				// The statements share one try, so the first failing ALTER, such as one whose
				// column already exists, skips the rest of the block. The error is only logged,
				// and later blocks still run.
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN collectionType STRING;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN paymentType STRING;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN currencyDisplay STRING;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN restaurantAddress STRING;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN easyOrderNum STRING;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN domain STRING;");
			} catch (SQLException ex) {
				Log.e(Logger.TAG, "Failed to update database from version 1", ex);
			}
		}
		if (oldVersion < 3) {
			try {
				Dao<Order, Integer> dao = getDao(Order.class);
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN receiptLogoUrl STRING;");
			} catch (SQLException ex) {
				Log.e(Logger.TAG, "Failed to update database from version 2", ex);
			}
		}
		if (oldVersion < 4) {
			try {
				// This block catches Exception rather than SQLException, so a failure creating the
				// AlertTimes table is logged in the same way as the column failures.
				TableUtils.createTable(connectionSource, AlertTimes.class);
				Dao<Order, Integer> dao = getDao(Order.class);
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN nextStatusToComplete STRING;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN nextAvailableStatuses STRING;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN dbNextAvailableStatuses STRING;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN eposAlert BOOLEAN;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN isAlertActive BOOLEAN;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN statusLastModified DATE;");
			} catch (Exception ex) {
				Log.e(Logger.TAG, "Failed to update database from version 3", ex);
			}
		}
		if (oldVersion < 5){
			try {
				Dao<Order, Integer> dao = getDao(Order.class);
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN maxOrderEta STRING;");
				dao.executeRaw("ALTER TABLE 'orders' ADD COLUMN minOrderEta STRING;");
			} catch (SQLException ex) {
				Log.e(Logger.TAG, "Failed to update database from version 4", ex);
			}
		}
	}

	@Override
	protected List<Class<?>> getEntities() {
		List<Class<?>> classList = new ArrayList<Class<?>>();
		classList.add(Order.class);
		classList.add(Customer.class);
		classList.add(Address.class);
		classList.add(OrderItem.class);
		classList.add(OrderItemOption.class);
		classList.add(OrderStatusUpdate.class);
		classList.add(ServerUrl.class);
		classList.add(AlertTimes.class);
		return classList;
	}

}
