/*
 * Starts the IntelServer and the UpdateServer first and stops both in finally, so a failed launch
 * does not leave them running. The launcher class comes from the package manager's launch intent
 * rather than being named directly. After setup and idling, the decor view is drawn into a bitmap,
 * and the map's camera and markers are printed. The map is reached through MapScreenTest.map,
 * which means the launcher must be a PortalsMapActivity.
 */
package com.wellelin.portalsmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.IntelServer;
import standin.UpdateServer;

/**
 * The start (not a test; run it with mvn test -Dtest=StartApp): launches the manifest's launcher
 * activity as a user does, with the permissions allowed and the stand-in servers up, writes
 * target/start.png and prints what the map holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        IntelServer intel = IntelServer.start();
        UpdateServer update = UpdateServer.start(UpdateServer.FOLDER);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Granting the permissions up front keeps runtime permission prompts from interrupting
            // the launch.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Idling runs work that the launch posted, so the window and the map are in place
            // before they are drawn and read.
            shadowOf(Looper.getMainLooper()).idle();

            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size after layout; a zero width or height would
            // make createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            FileOutputStream png = new FileOutputStream("target/start.png");
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            png.close();

            // The cast fails with ClassCastException if the launcher is some other activity.
            GoogleMap map = MapScreenTest.map((PortalsMapActivity) activity);
            System.out.println("Started " + launcher.getName() + ", window written to target/start.png");
            System.out.println("Camera: " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom
                    + ", map type " + map.getMapType() + ", visible " + map.getProjection().getVisibleRegion().latLngBounds);
            System.out.println("Markers: " + map.getMarkers().size());
            for (Marker marker : map.getMarkers()) {
                System.out.println("  " + marker.getTitle() + " at " + marker.getPosition());
            }
        } finally {
            // Both servers are stopped even when an exception is thrown above.
            intel.stop();
            update.stop();
        }
    }
}
