package com.wellelin.portalsmap.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images kept as files on the SD card, one file for each URL.
 */
public class ImageFileCache {
	private static final String TAG = "ImageFileCache";
	private static final String CACHE_DIR = DatabaseContext.DB_DIR + "/imgcache";

	public Bitmap getImage(String url) {
		File file = getFile(url);
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		// A file that no longer decodes is dropped, so the image is downloaded again.
		if (bitmap == null) {
			file.delete();
		}
		return bitmap;
	}

	public void saveBitmap(Bitmap bitmap, String url) {
		File file = getFile(url);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Cannot save " + url + " to " + file, e);
		}
	}

	private File getFile(String url) {
		return new File(new File(Environment.getExternalStorageDirectory(), CACHE_DIR),
				Integer.toHexString(url.hashCode()) + ".png");
	}
}
