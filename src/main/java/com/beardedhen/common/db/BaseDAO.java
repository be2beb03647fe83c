package com.beardedhen.common.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Base for the DAOs of one entity type. Every DAO shares the one helper that OpenHelperManager
 * keeps for getHelperClass(), so all of them work on the same connection.
 */
public abstract class BaseDAO<T> {

    protected Context context;

    public BaseDAO(Context context) {
        this.context = context;
    }

    protected abstract Dao<T, Integer> getDAO(DatabaseHelper helper) throws SQLException;

    protected abstract Class<? extends DatabaseHelper> getHelperClass();

    protected Dao<T, Integer> getDAO() throws SQLException {
        return getDAO(OpenHelperManager.getHelper(context, getHelperClass()));
    }

    public List<T> getAll() throws SQLException {
        return getDAO().queryForAll();
    }

    public T add(T object) throws SQLException {
        getDAO().create(object);
        return object;
    }

    public void addAll(List<T> objects) throws SQLException {
        for (T object : objects) {
            add(object);
        }
    }

    public void delete(T object) throws SQLException {
        getDAO().delete(object);
    }

    public void deleteAll() throws SQLException {
        getDAO().deleteBuilder().delete();
    }
}
