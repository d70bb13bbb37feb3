package com.wellelin.portalsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import com.wellelin.portalsmap.util.DatabaseContext;
import com.wellelin.portalsmap.util.SdCardDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Test
    public void startOpensMapAtDefaultCamera() {
        PortalsMapActivity activity = start().get();
        GoogleMap map = map(activity);
        assertEquals(31.241, map.getCameraPosition().target.latitude, 1e-3);
        assertEquals(121.4858, map.getCameraPosition().target.longitude, 1e-3);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearLayout_filter).getVisibility());
        assertNotNull(activity.findViewById(R.id.left_drawer));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PortalsMap/ingress.db").exists());
    }

    @Test
    public void visiblePortalsGetMarkersWithTheirIcons() {
        insertPortal("Green Eight", 31.2412, 121.4860, 5, 8, "E");
        insertPortal("Blue Two", 31.2405, 121.4855, 3, 2, "R");
        insertPortal("Grey", 31.2415, 121.4863, 1, 0, "N");
        insertPortal("Far Away", 31.30, 121.60, 8, 8, "E");
        GoogleMap map = map(start().get());
        assertEquals(3, map.getMarkers().size());
        assertEquals(R.drawable.e5, marker(map, "Green Eight").getIcon().getResourceId());
        assertEquals(R.drawable.r3c, marker(map, "Blue Two").getIcon().getResourceId());
        assertEquals(R.drawable.n02, marker(map, "Grey").getIcon().getResourceId());
    }

    static void insertPortal(String name, double lat, double lng, int level, int resCount, String team) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("lat", lat);
        cv.put("long", lng);
        cv.put("gcjlat", lat);
        cv.put("gcjlong", lng);
        cv.put("level", level);
        cv.put("resCount", resCount);
        cv.put("health", 100);
        cv.put("team", team);
        cv.put("pid", name + ".16");
        new SdCardDBHelper(new DatabaseContext(RuntimeEnvironment.getApplication())).getWritableDatabase().insert("ingress", null, cv);
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    static ActivityController<PortalsMapActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PortalsMapActivity> controller = Robolectric.buildActivity(PortalsMapActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static GoogleMap map(PortalsMapActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }
}
