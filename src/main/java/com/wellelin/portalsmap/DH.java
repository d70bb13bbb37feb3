/*
 * Manages the app's SQLite database through SQLiteOpenHelper, which calls onCreate on first open
 * and onUpgrade when the stored version is below DB_VERSION. onCreate builds four tables with
 * identical columns, and createTrigger adds a trigger that trims history after each insert.
 */
package com.wellelin.portalsmap;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DH extends SQLiteOpenHelper {

	static final String DB_NAME = "portalsmap";

	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases.
	 */
	static final int DB_VERSION = 3;

	/**
	 * These names must match the literal table and column names in the create-table SQL below.
	 */
	static final String ID = "_id";
    static final String TABLE_HISTORY = "history";
    static final String TABLE_FAVORITES = "favorites";
    static final String NAME = "name";
    static final String LAT = "lat";
    static final String LONG = "long";
    static final String ZOOM= "zoom";

    static final int HISTORY_LIMIT = 7;
    static final String TRIGGER_HISTORY = "history_trigger";
    static final int FAVORITES_LIMIT = 4;

	static final String TAG = "DH";

	public DH(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

    /**
     * After each insert into history, deletes rows whose _id is below the smallest of the seven
     * highest ids, so only the newest HISTORY_LIMIT rows remain; with ids 1 to 8 the cutoff is 2
     * and row 1 goes. With if not exists, a second call adds no second trigger.
     */
    public void createTrigger(SQLiteDatabase db) {
        db.execSQL("create trigger if not exists "
                + TRIGGER_HISTORY + " after insert on " + TABLE_HISTORY + " begin "
                + " delete from " + TABLE_HISTORY + " where " + ID + " < "
                + "(select min(" + ID + ") from (select " + ID + " from " + TABLE_HISTORY
                + " order by " + ID + " desc limit " + String.valueOf(HISTORY_LIMIT)
                + ") group by " + ID + ");" + " end");
    }
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Creating tables ...");
		db.execSQL("create table history("
				+ "_id integer primary key autoincrement,"
				+ "name text,lat real,long real,gcjlat real,gcjlong real,zoom integer default 0,image text );");

		db.execSQL("create table favorites("
				+ "_id integer primary key autoincrement,"
				+ "name text,lat real,long real,gcjlat real,gcjlong real,zoom integer default 0,image text);");
		
        db.execSQL("create table ingress("
                + "_id integer primary key autoincrement,"
                + "name text,lat real,long real,gcjlat real,gcjlong real,zoom integer default 0,image text);");

        db.execSQL("create table tspaco("
                + "_id integer primary key autoincrement,"
                + "name text,lat real,long real,gcjlat real,gcjlong real,zoom integer default 0,image text);");
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        // Adds the image column to all four tables; an SQLException is printed and not rethrown,
        // so opening the database goes on.
        if(oldVersion<=2 && newVersion >=2) {
            try {
                db.execSQL("alter table ingress add column image text ;");
                db.execSQL("alter table favorites add column image text ;");
                db.execSQL("alter table tspaco add column image text ;");
                db.execSQL("alter table history add column image text ;");
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
