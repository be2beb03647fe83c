/*
 * Gives ServerUrl entities the standard BaseDAO operations, adding only the table lookup and the
 * helper class that the base class requires.
 */
package com.ralnora.dao;

import android.content.Context;

import com.beardedhen.common.db.BaseDAO;
import com.beardedhen.common.db.DatabaseHelper;
import com.ralnora.entity.ServerUrl;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class ServerUrlDAO extends BaseDAO<ServerUrl> {

    public ServerUrlDAO(Context context) {
        super(context);
    }

    @Override
    protected Dao<ServerUrl, Integer> getDAO(DatabaseHelper h)
            throws SQLException {
        return h.getDao(ServerUrl.class);
    }

    /**
     * Uses the same helper class as the order DAOs.
     */
    @Override
    protected Class<? extends DatabaseHelper> getHelperClass() {
        return MyDatabaseHelper.class;
    }

}
