/*
 * Fetches an image over HTTP and decodes it to a Bitmap in one blocking call, so callers have to
 * run it off the main thread.
 */
package com.wellelin.portalsmap.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageGetFromHttp {
	private static final String TAG = "ImageGetFromHttp";

	/**
	 * Downloads and decodes an image; null when the request fails or the body is no image.
	 */
	public static Bitmap downloadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			// getResponseCode sends the request; any status other than 200, such as 404 or 500, is
			// logged and yields null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Error " + connection.getResponseCode() + " while retrieving bitmap from " + url);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Error while retrieving bitmap from " + url, e);
			return null;
		} finally {
			// Runs on every path, after the inner finally has closed the stream.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
