/*
 * Runs a self-update in three steps. checkUpdate reads a JSON version file on a worker thread and
 * compares its verCode with the installed one. downloadPackage writes the APK to a fixed file on
 * external storage on another thread. update then opens that same file in the installer, so it
 * only makes sense after downloadCompleted has reported success. The worker threads never call the
 * callback directly; every result and progress value is posted through a Handler on the main
 * looper.
 */
package com.wellelin.portalsmap.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks Config.UPDATE_SERVER for a newer version, downloads its APK to the SD card and hands it
 * to the installer. The version file is JSON: {"verCode": 2, "verName": "1.2.0"}. Every callback
 * runs on the main thread.
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";

	public interface UpdateCallback {
		/**
		 * updateInfo is the new version's name when there is one, else the installed one's.
		 */
		void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo);

		void downloadProgressChanged(int progress);

		void downloadCompleted(Boolean success, CharSequence errorMessage);
	}

	private final Context context;
	private final UpdateCallback callback;
	/**
	 * Bound to the main looper, so posted callbacks run on the UI thread whichever thread builds
	 * this object.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context, UpdateCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void checkUpdate() {
		new Thread() {
			public void run() {
				boolean hasUpdate = false;
				String updateInfo = Config.getVerName(context);
				try {
					JSONObject version = new JSONObject(readText(Config.UPDATE_SERVER + Config.UPDATE_VERJSON));
					if (version.getInt("verCode") > Config.getVerCode(context)) {
						hasUpdate = true;
						updateInfo = version.getString("verName");
					}
				} catch (Exception e) {
					// Any failure here (network, HTTP status, bad JSON, missing key) leaves
					// hasUpdate false with the installed name, so the callback sees it the same as
					// "no update".
					Log.e(TAG, "Cannot read " + Config.UPDATE_VERJSON, e);
				}
				// Copied to finals so the anonymous Runnable can capture them.
				final boolean result = hasUpdate;
				final String info = updateInfo;
				handler.post(new Runnable() {
					public void run() {
						callback.checkUpdateCompleted(result, info);
					}
				});
			}
		}.start();
	}

	public void downloadPackage() {
		new Thread() {
			public void run() {
				String error = null;
				try {
					download(Config.UPDATE_SERVER + Config.UPDATE_APKNAME, getApkFile());
				} catch (IOException e) {
					Log.e(TAG, "Download failed", e);
					// String.valueOf turns a null message into the text "null", so the error stays
					// non-null and success is reported as false.
					error = String.valueOf(e.getMessage());
				}
				final String errorMessage = error;
				handler.post(new Runnable() {
					public void run() {
						callback.downloadCompleted(errorMessage == null, errorMessage);
					}
				});
			}
		}.start();
	}

	/**
	 * Opens the installer on the downloaded APK.
	 */
	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(getApkFile()), "application/vnd.android.package-archive");
		// Needed when context is not an Activity, such as the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private File getApkFile() {
		return new File(Environment.getExternalStorageDirectory(), Config.UPDATE_SAVENAME);
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			// A non-200 status becomes an IOException, so callers handle it like a network
			// failure.
			throw new IOException(url + ": HTTP " + connection.getResponseCode());
		}
		return connection;
	}

	private String readText(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(open(url), out, false);
		return out.toString("UTF-8");
	}

	private void download(String url, File file) throws IOException {
		// The file is opened before the request is made, so a failed request leaves it created but
		// empty or truncated.
		OutputStream out = new FileOutputStream(file);
		try {
			copy(open(url), out, true);
		} finally {
			out.close();
		}
	}

	/**
	 * Copies the body; with report, tells the percentage done when the length is known.
	 */
	private void copy(HttpURLConnection connection, OutputStream out, boolean report) throws IOException {
		// getContentLength is -1 when the server sends no length; no progress is posted then.
		final int length = connection.getContentLength();
		InputStream in = connection.getInputStream();
		try {
			byte[] buffer = new byte[4096];
			int done = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				done += count;
				if (report && length > 0) {
					// 100L makes the product a long: done = 30,000,000 would overflow int once
					// multiplied by 100. With length 6,000,000 and done 3,000,000 the result is
					// 50. One post goes out per read of up to 4096 bytes.
					final int progress = (int) (done * 100L / length);
					handler.post(new Runnable() {
						public void run() {
							callback.downloadProgressChanged(progress);
						}
					});
				}
			}
		} finally {
			// Closes the stream and drops the connection whether or not the copy failed; readText
			// and download rely on this, since neither closes the connection itself.
			in.close();
			connection.disconnect();
		}
	}
}
