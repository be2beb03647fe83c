package com.beardedhen.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beardedhen.common.log.Logger;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * ORMLite open helper that creates a table for every class of getEntities() when the database is
 * first made. Subclasses add their own upgrade steps.
 */
public abstract class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            for (Class<?> entity : getEntities()) {
                TableUtils.createTable(connectionSource, entity);
            }
        } catch (SQLException e) {
            Log.e(Logger.TAG, "Failed to create database tables", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(Logger.TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * The entity classes whose tables this helper creates.
     */
    protected abstract List<Class<?>> getEntities();
}
