/*
 * Supplies app metadata and update settings as static helpers: fixed names and a server base URL
 * for the update package, plus lookups of this app's version code, version name and display name
 * from a Context.
 */
package com.wellelin.portalsmap.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.wellelin.portalsmap.R;

//配置信息获取
public class Config {
    private static final String TAG = "Config";

    public static final String UPDATE_VERJSON = "portalsmap_version.json";
    public static final String UPDATE_APKNAME = "PortalsMap.apk";
    /**
     * The downloaded package is saved under the same file name it has on the server.
     */
    public static final String UPDATE_SAVENAME = UPDATE_APKNAME;
    public static final String UPDATE_SERVER = "https://download.portalsmap.example/app/PortalsMap/";

    /**
     * 获取版本号
     *
     * @param context the context
     * @return current version code
     */
    public static int getVerCode(Context context) {
        // Stays -1 if the package lookup fails, so callers can tell a failed lookup from a real
        // version code.
        int verCode = -1;
        try {
            // The package name is written out here rather than taken from the context, so it must
            // match the installed package.
            verCode = context.getPackageManager().getPackageInfo(
                    "com.wellelin.portalsmap", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verCode;
    }

    /**
     * 获取版本名称
     *
     * @param context the context
     * @return current version name
     */
    public static String getVerName(Context context) {
        // Falls back to an empty string when the package lookup fails.
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    "com.wellelin.portalsmap", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verName;
    }

    /**
     * 获取应用名称
     *
     * @return app name
     */
    public static String getAppName(Context context) {
        // Reads the app_name string resource, which follows the device locale.
        return context.getResources().getText(R.string.app_name).toString();
    }
}
