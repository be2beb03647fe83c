/*
 * Gives BaseDAO's generic operations access to the AlertTimes table by supplying its ORMLite Dao
 * and the MyDatabaseHelper database that holds it.
 */
package com.ralnora.dao;

import android.content.Context;

import com.beardedhen.common.db.BaseDAO;
import com.beardedhen.common.db.DatabaseHelper;
import com.ralnora.entity.AlertTimes;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class AlertTimesDAO extends BaseDAO<AlertTimes> {

	public AlertTimesDAO(Context context) {
		super(context);
	}

	@Override
	protected Dao<AlertTimes, Integer> getDAO(DatabaseHelper helper) throws SQLException {
		return helper.getDao(AlertTimes.class);
	}

	@Override
	protected Class<? extends DatabaseHelper> getHelperClass() {
		return MyDatabaseHelper.class;
	}

}
