package com.wellelin.portalsmap.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

/**
 * Keeps the databases opened through it in the PortalsMap folder on the SD card instead of the
 * app's private folder.
 */
public class DatabaseContext extends ContextWrapper {
	public static final String DB_DIR = "PortalsMap";

	public DatabaseContext(Context base) {
		super(base);
	}

	@Override
	public File getDatabasePath(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), DB_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, name);
	}

	// SQLiteOpenHelper opens through this before Android 9, through getDatabasePath after.
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
	}
}
