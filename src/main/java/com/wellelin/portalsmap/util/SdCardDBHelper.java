/*
 * Creates and upgrades an SQLite database of portal data. On first creation it builds six tables:
 * four portal-list tables that share one column layout, plus one table for links between two
 * portals and one for fields spanning three portals. Each location is stored twice, as raw
 * lat/long and as gcj lat/long.
 */
package com.wellelin.portalsmap.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SdCardDBHelper extends SQLiteOpenHelper {

	public static final String TAG = "SdCardDBHelper";
	public static int DATABASE_VERSION = 1;
	/**
	 * A plain file name with no path, so the helper opens it in the app's default database
	 * directory.
	 */
	public static String DATABASE_NAME = "ingress.db";

	public SdCardDBHelper(Context context) {
		// A null cursor factory makes queries return standard cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet. SQL errors are logged and not rethrown.
	 */
	public void onCreate(SQLiteDatabase db) {

		Log.e(TAG, "开始创建数据库表");

		try {
			// Only history gets hacktime, which is filled with local time when a row is inserted
			// without one.
			db.execSQL("create table history(_id integer primary key autoincrement,name text,lat real,long real,gcjlat real,gcjlong real,zoom integer default 0,image text,pid text,level integer,resCount integer,health real,team text,hacktime datetime default (datetime(CURRENT_TIMESTAMP,'localtime')) );");
			db.execSQL("create table favorites(_id integer primary key autoincrement,name text,lat real,long real,gcjlat real,gcjlong real,zoom integer default 0,image text,pid text,level integer,resCount integer,health real,team text);");
			db.execSQL("create table ingress(_id integer primary key autoincrement,name text,lat real,long real,gcjlat real,gcjlong real,zoom integer default 0,image text,pid text,level integer,resCount integer,health real,team text);");
			db.execSQL("create table tspaco(_id integer primary key autoincrement,name text,lat real,long real,gcjlat real,gcjlong real,zoom integer default 0,image text,pid text,level integer,resCount integer,health real,team text);");
			// The o* columns hold the origin portal and the d* columns hold the destination, each
			// with its guid.
			db.execSQL("create table link(_id integer primary key autoincrement,olat real,olong real,ogcjlat real,ogcjlong real,dlat real,dlong real,dgcjlat real,dgcjlong real,team text,oguid text,dguid text);");
			// Each of the three vertices keeps raw and gcj coordinates plus its portal guid.
			db.execSQL("create table field(_id integer primary key autoincrement,p1lat real,p1long real,p1gcjlat real,p1gcjlong real,p1guid text,p2lat real,p2long real,p2gcjlat real,p2gcjlong real,p2guid text,p3lat real,p3long real,p3gcjlat real,p3gcjlong real,p3guid text,team text);");
			Log.e(TAG, "创建离线所需数据库表成功");

		} catch (SQLException ex) {
			ex.printStackTrace();
			Log.e(TAG, "创建离线所需数据库表失败");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		try {
			// For example, a database at version 1 opened with DATABASE_VERSION set to 2 gets
			// hacktime added to ingress. While the version stays at 1, this method is not called.
			if (oldVersion <= 1 && newVersion >= 2) {
				db.execSQL("alter table ingress add column hacktime datetime default (datetime(CURRENT_TIMESTAMP,'localtime'))  ;");
			}

			Log.e(TAG, "升级数据库表成功");
		} catch (SQLException ex) {
			ex.printStackTrace();
			Log.e(TAG, "升级数据库表失败");
		}
	}

}
