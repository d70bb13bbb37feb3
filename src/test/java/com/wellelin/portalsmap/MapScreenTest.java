/*
 * Robolectric tests of the map screen working on local data only. Rows are written straight into
 * the app's SD card database with insertPortal, and the activity is built with start. Assertions
 * read the GoogleMap's markers, polylines and polygons, the saved preferences and the started
 * intents. Most tests change a setting through the drawer or a menu, then check both the redraw
 * and what is stored, so the next start comes back the same way. The static helpers at the end are
 * shared with IntelTest.
 */
package com.wellelin.portalsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.net.Uri;
import android.support.v7.widget.ShareActionProvider;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import com.wellelin.portalsmap.util.DatabaseContext;
import com.wellelin.portalsmap.util.SdCardDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Test
    public void startOpensMapAtDefaultCamera() {
        // Built with no permissions granted, the screen asks for them under request code 1014.
        ActivityController<PortalsMapActivity> asked = Robolectric.buildActivity(PortalsMapActivity.class).setup();
        PortalsMapActivity asking = asked.get();
        assertEquals(1014, shadowOf(asking).getLastRequestedPermission().requestCode);
        String[] permissions = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(permissions));
        // Allowing them builds the whole screen, so the drawer's redraws work
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The result is delivered by hand, as the system would deliver it after the user allows
        // both.
        asking.onRequestPermissionsResult(1014, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        click(asked.get(), R.id.drawer_maptype_satellite);
        // 2 is GoogleMap.MAP_TYPE_SATELLITE.
        assertEquals(2, map(asked.get()).getMapType());

        // start() grants the permissions before setup, so this screen is built in one pass.
        PortalsMapActivity activity = start().get();
        GoogleMap map = map(activity);
        // With no saved camera the screen opens at this default position and zoom 16.
        assertEquals(31.241, map.getCameraPosition().target.latitude, 1e-3);
        assertEquals(121.4858, map.getCameraPosition().target.longitude, 1e-3);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearLayout_filter).getVisibility());
        assertNotNull(activity.findViewById(R.id.left_drawer));
        // Through DatabaseContext, the database file lands in the PortalsMap folder on external
        // storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PortalsMap/ingress.db").exists());
    }

    @Test
    public void visiblePortalsGetMarkersWithTheirIcons() {
        insertPortal("Green Eight", 31.2412, 121.4860, 5, 8, "E");
        insertPortal("Blue Two", 31.2405, 121.4855, 3, 2, "R");
        insertPortal("Grey", 31.2415, 121.4863, 1, 0, "N");
        // Far Away lies outside the zoom-16 view around the default camera, so only the other
        // three get markers.
        insertPortal("Far Away", 31.30, 121.60, 8, 8, "E");
        GoogleMap map = map(start().get());
        assertEquals(3, map.getMarkers().size());
        // The three rows differ in level, resonator count and team, and each gets its own icon
        // resource.
        assertEquals(R.drawable.e5, marker(map, "Green Eight").getIcon().getResourceId());
        assertEquals(R.drawable.r3c, marker(map, "Blue Two").getIcon().getResourceId());
        assertEquals(R.drawable.n02, marker(map, "Grey").getIcon().getResourceId());
    }


    @Test
    public void drawerMapTypeSwitchesColumnsAndIsSaved() {
        // The stored GCJ coordinates differ from the WGS ones, so the marker's position shows
        // which pair the current map type uses.
        insertPortal("Shifted", 31.2410, 121.4858, 4, 8, "E", 31.2413, 121.4853);
        PortalsMapActivity activity = start().get();
        GoogleMap map = map(activity);
        // The normal map draws at gcjlong.
        assertEquals(121.4853, marker(map, "Shifted").getPosition().longitude, 1e-9);
        click(activity, R.id.drawer_maptype_satellite);
        assertEquals(2, map.getMapType());
        // Satellite draws at the WGS-84 long column.
        assertEquals(121.4858, marker(map, "Shifted").getPosition().longitude, 1e-9);
        // The drawer marks the chosen type by its background drawable.
        assertEquals(R.drawable.background_selected, shadowOf(activity.findViewById(R.id.drawer_maptype_satellite).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.background_normal, shadowOf(activity.findViewById(R.id.drawer_maptype_normal).getBackground()).getCreatedFromResId());
        click(activity, R.id.drawer_maptype_hybrid);
        assertEquals(4, map.getMapType());
        // Hybrid (4) goes back to the GCJ position.
        assertEquals(121.4853, marker(map, "Shifted").getPosition().longitude, 1e-9);
        click(activity, R.id.drawer_maptype_normal);
        assertEquals(1, map.getMapType());
        // The type is saved as a string in the "portalsmap" preferences.
        assertEquals("1", activity.getSharedPreferences("portalsmap", 0).getString("maptype", null));
    }

    @Test
    public void drawerIconStyleRedrawsEveryMarker() {
        insertPortal("Green", 31.2410, 121.4858, 4, 8, "E");
        insertPortal("Grey", 31.2412, 121.4856, 1, 0, "N");
        PortalsMapActivity activity = start().get();
        GoogleMap map = map(activity);
        click(activity, R.id.drawer_portaltype_intel);
        // The intel style gives Green a bitmap 32 pixels wide and Grey a resource icon.
        assertEquals(32, marker(map, "Green").getIcon().getBitmap().getWidth());
        assertEquals(R.drawable.w0, marker(map, "Grey").getIcon().getResourceId());
        click(activity, R.id.drawer_portaltype_iitc);
        assertNotNull(marker(map, "Green").getIcon().getBitmap());
        assertEquals(R.drawable.yello, marker(map, "Grey").getIcon().getResourceId());
        // The iitc style is saved as "3", which comes back as portalType 3 in the restart test.
        assertEquals("3", activity.getSharedPreferences("portalsmap", 0).getString("portaltype", null));
        click(activity, R.id.drawer_portaltype_normal);
        // Back on the normal style, Green gets a resource icon again.
        assertEquals(R.drawable.e4, marker(map, "Green").getIcon().getResourceId());
    }

    @Test
    public void filterPanelTogglesTeamsLevelsLinksAndFields() {
        insertPortal("Green", 31.2410, 121.4858, 4, 8, "E");
        insertPortal("Blue", 31.2412, 121.4856, 3, 8, "R");
        insertPortal("Low", 31.2408, 121.4860, 2, 8, "R");
        // A team E link from Green to Blue, with GCJ ends equal to the WGS ones so it draws at the
        // same place on any map type.
        ContentValues link = new ContentValues();
        link.put("olat", 31.2410);
        link.put("olong", 121.4858);
        link.put("ogcjlat", 31.2410);
        link.put("ogcjlong", 121.4858);
        link.put("dlat", 31.2412);
        link.put("dlong", 121.4856);
        link.put("dgcjlat", 31.2412);
        link.put("dgcjlong", 121.4856);
        link.put("team", "E");
        database().insert("link", null, link);
        ContentValues field = new ContentValues();
        // Field corner columns are built by name, p1lat through p3gcjlong, placed at the three
        // portals.
        String[] p = {"p1", "p2", "p3"};
        double[][] at = {{31.2410, 121.4858}, {31.2412, 121.4856}, {31.2408, 121.4860}};
        for (int i = 0; i < 3; i++) {
            field.put(p[i] + "lat", at[i][0]);
            field.put(p[i] + "long", at[i][1]);
            field.put(p[i] + "gcjlat", at[i][0]);
            field.put(p[i] + "gcjlong", at[i][1]);
        }
        field.put("team", "R");
        database().insert("field", null, field);
        ActivityController<PortalsMapActivity> controller = start();
        PortalsMapActivity activity = controller.get();
        GoogleMap map = map(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_filter).getVisibility());
        // Turning the enl button off leaves the two R portals.
        toggle(activity, R.id.togglebutton_enl);
        assertEquals(2, map.getMarkers().size());
        // Turning level 2 off removes Low, leaving Blue.
        toggle(activity, R.id.togglebutton_lv2);
        assertEquals(1, map.getMarkers().size());
        assertEquals("Blue", map.getMarkers().get(0).getTitle());
        // Each clause ORs one test per value still shown between two 1 = 0 terms, which match
        // nothing, so it stays valid SQL even when every button is off; E is gone from the team
        // clause and level 2 from the level clause.
        assertEquals("( 1 = 0 or team like '%R%' or team like '%N%' or 1 = 0 )", activity.whereStringTeam);
        assertEquals("( 1 = 0 or level = 1 or level = 3 or level = 4 or level = 5 or level = 6 or level = 7 or level = 8 or 1 = 0 )",
                activity.whereStringLevel);
        toggle(activity, R.id.togglebutton_links);
        toggle(activity, R.id.togglebutton_fields);
        // The link becomes a polyline in opaque green, and the field a three-point polygon with a
        // translucent fill.
        assertEquals(0xFF28F428, map.getPolylines().get(0).getColor());
        assertEquals(3, map.getPolygons().get(0).getPoints().size());
        assertEquals(0x3300C2FF, map.getPolygons().get(0).getFillColor());
        // Back first closes the filter panel.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearLayout_filter).getVisibility());
    }

    @Test
    public void maxLinksDrawTheTriangulationInRedAndFollowTheCamera() {
        insertPortal("A", 31.2400, 121.4850, 4, 8, "E");
        insertPortal("B", 31.2400, 121.4866, 4, 8, "R");
        insertPortal("C", 31.2420, 121.4858, 4, 8, "N");
        // D lies inside triangle A B C.
        insertPortal("D", 31.2409, 121.4858, 4, 8, "E");
        PortalsMapActivity activity = start().get();
        GoogleMap map = map(activity);
        ToggleButton autoRefresh = (ToggleButton) activity.findViewById(R.id.togglebutton_maxfields_autorefresh);
        // Auto-refresh can only be switched on while max links are shown.
        assertFalse(autoRefresh.isEnabled());
        toggle(activity, R.id.togglebutton_maxfields);
        assertTrue(autoRefresh.isEnabled());
        // Triangulating four points with one inside gives the 3 hull edges plus 3 edges to D, 6
        // lines in all, every one red.
        assertEquals(6, map.getPolylines().size());
        for (Polyline line : map.getPolylines()) {
            assertEquals(Color.RED, line.getColor());
        }
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.2460, 121.4858)));
        // Idling lets the camera-change handling redraw.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map.getMarkers().size());
        // Only a single portal is in view after the move, and one portal gives no lines.
        assertEquals(0, map.getPolylines().size());

        // Of a kite's two diagonals, the one across it: the long one would leave a sliver
        insertPortal("K1", 31.2590, 121.4850, 4, 8, "E");
        insertPortal("K2", 31.2610, 121.4850, 4, 8, "E");
        insertPortal("K3", 31.2600, 121.4866, 4, 8, "E");
        insertPortal("K4", 31.2600, 121.4849, 4, 8, "E");
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.2600, 121.4858)));
        shadowOf(Looper.getMainLooper()).idle();
        // K1 to K4 form a convex quadrilateral: 4 sides plus one diagonal make 5 lines.
        assertEquals(5, map.getPolylines().size());
        boolean across = false;
        for (Polyline line : map.getPolylines()) {
            // K3 and K4 share latitude 31.2600, so a line with equal end latitudes is the short
            // diagonal; K1–K2 would be the long one.
            across |= line.getPoints().get(0).latitude == line.getPoints().get(1).latitude;
        }
        assertTrue(across);

        // Above 100 portals there are no max links
        for (int i = 0; i < 101; i++) {
            // A 10 × 11 grid: i % 10 steps latitude by 0.0002 and i / 10 steps longitude by
            // 0.0001, for i up to 100.
            insertPortal("G" + i, 31.2700 + i % 10 * 0.0002, 121.4850 + i / 10 * 0.0001, 4, 8, "E");
        }
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.2710, 121.4855)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, map.getMarkers().size());
        // There are 101 markers but no lines, since the count is above the 100-portal limit.
        assertEquals(0, map.getPolylines().size());
    }

    @Test
    public void searchShowsMatchesSavesTheQueryAndBackShowsAll() throws Exception {
        insertPortal("Stone Lion", 31.2410, 121.4858, 4, 8, "E");
        insertPortal("Lion Gate", 31.2470, 121.4900, 3, 8, "R");
        insertPortal("Tea House", 31.2412, 121.4856, 2, 8, "N");
        ActivityController<PortalsMapActivity> controller = start();
        PortalsMapActivity activity = controller.get();
        GoogleMap map = map(activity);
        EditText box = (EditText) activity.findViewById(R.id.drawer_search);
        box.setText("lion");
        // The IME search action on the drawer box runs the search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        // "lion" matches both names regardless of case, and the camera is moved so Lion Gate is in
        // view.
        assertEquals(2, map.getMarkers().size());
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(marker(map, "Lion Gate").getPosition()));
        // Back leaves search and returns to workmode "all".
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("all", activity.workmode);

        // What the action bar's SearchView sends to the searchable activity (Robolectric's
        // SearchManager has no searchable info to hand it)
        ComponentName component = new ComponentName(activity, PortalsMapActivity.class);
        assertEquals(R.xml.searchable, activity.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA)
                .metaData.getInt("android.app.searchable"));
        // The query holds both a single and a double quote, which the search must treat as plain
        // text.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).setComponent(component).putExtra(SearchManager.QUERY, "'Tea\" House"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map.getMarkers().size());
        assertEquals("Tea House", map.getMarkers().get(0).getTitle());
        // saveRecentQuery writes on a thread of its own
        Cursor suggestions;
        // Polls the suggestions provider for up to 5 s, closing each empty cursor before the next
        // query.
        long deadline = System.currentTimeMillis() + 5000;
        while (!(suggestions = activity.getContentResolver().query(Uri.parse("content://"
                + MySuggestionProvider.AUTHORITY + "/suggestions"), null, null, null, null)).moveToFirst()
                && System.currentTimeMillis() < deadline) {
            suggestions.close();
            Thread.sleep(50);
        }
        assertTrue(suggestions.moveToFirst());
        // The query is stored exactly as typed, quotes included.
        assertEquals("'Tea\" House", suggestions.getString(suggestions.getColumnIndex("query")));
    }

    @Test
    public void infoWindowTapSharesTheGeoPointShiftedInChina() throws Exception {
        insertPortal("Stone Lion", 31.241, 121.4858, 4, 8, "E");
        PortalsMapActivity activity = start().get();
        GoogleMap map = map(activity);
        Marker marker = marker(map, "Stone Lion");
        map.performMarkerClick(marker);
        map.performInfoWindowClick(marker);
        assertNotNull(activity.mActionMode);
        // By default the shared geo URI carries the row's WGS coordinates, with the name in
        // parentheses.
        assertEquals(Uri.parse("geo:0,0?q=31.241,121.4858(Stone Lion)"), sharedIntent(activity).getData());

        // With isInChina on, a new activity shares the GCJ-02 point from EvilTransform instead.
        activity.getSharedPreferences("com.wellelin.portalsmap_preferences", 0).edit().putBoolean("isInChina", true).commit();
        activity = start().get();
        map = map(activity);
        marker = marker(map, "Stone Lion");
        map.performMarkerClick(marker);
        map.performInfoWindowClick(marker);
        LatLng gcj = EvilTransform.wgs2gcj(31.241, 121.4858);
        assertEquals(Uri.parse("geo:0,0?q=" + gcj.latitude + "," + gcj.longitude + "(Stone Lion)"), sharedIntent(activity).getData());
    }

    /** The intent that the ShareActionProvider offers, as its package-private model holds it. */
    static Intent sharedIntent(PortalsMapActivity activity) throws Exception {
        // ActivityChooserModel.get returns the model for a history file name; using the provider's
        // default name reads the intent set on the provider.
        Method get = Class.forName("android.support.v7.widget.ActivityChooserModel").getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method getIntent = model.getClass().getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        return (Intent) getIntent.invoke(model);
    }

    @Test
    public void routePlanningSavesAClosedTourAndBackShowsAll() {
        // A rectangle's four corners plus a fifth point west of it.
        double[][] at = {{31.2400, 121.4850}, {31.2400, 121.4866}, {31.2420, 121.4866}, {31.2420, 121.4850}, {31.2410, 121.4845}};
        for (int i = 0; i < at.length; i++) {
            insertPortal("P" + i, at[i][0], at[i][1], 4, 8, "E");
        }
        PortalsMapActivity activity = start().get();
        GoogleMap map = map(activity);
        // The route search runs asynchronously; the loop below polls tspaco until it holds one row
        // per portal or 20 s pass.
        click(activity, R.id.drawer_action_aco);
        Cursor tour = database().query("tspaco", new String[]{"zoom"}, null, null, null, null, "_id");
        for (long end = System.currentTimeMillis() + 20000; tour.getCount() < at.length && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            tour.close();
            tour = database().query("tspaco", new String[]{"zoom"}, null, null, null, null, "_id");
        }
        Set<Integer> ids = new HashSet<Integer>();
        while (tour.moveToNext()) {
            ids.add(tour.getInt(0));
        }
        // The zoom column holds 1 to 5, each once.
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4, 5)), ids);
        List<LatLng> route = map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
        // The last polyline is the tour: 5 points plus the first one again, 6 in all, which closes
        // the loop.
        assertEquals(at.length + 1, route.size());
        assertEquals(route.get(0), route.get(at.length));

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.2475, 121.4858)));
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.drawer_action_aco);
        // With no portals in view the search sets no cities and does not start.
        assertEquals(0, activity.cityNum);
        assertFalse(activity.isACOing);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("all", activity.workmode);
        // Back returns to "all" and removes the route.
        assertEquals(0, map.getPolylines().size());
    }

    @Test
    public void cameraMapTypeAndIconStyleComeBackAtTheNextStart() {
        ActivityController<PortalsMapActivity> controller = start();
        PortalsMapActivity activity = controller.get();
        click(activity, R.id.drawer_maptype_hybrid);
        click(activity, R.id.drawer_portaltype_iitc);
        map(activity).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(31.25, 121.49)));
        map(activity).moveCamera(CameraUpdateFactory.zoomTo(14));
        // Taking the activity down saves the camera, map type and icon style.
        controller.pause().stop().destroy();
        activity = start().get();
        GoogleMap map = map(activity);
        // The saved camera comes back exactly, not the default one.
        assertEquals(31.25, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(121.49, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
        // 4 is MAP_TYPE_HYBRID.
        assertEquals(4, map.getMapType());
        assertEquals(3, activity.portalType);
    }

    @Test
    public void csvImportAddsEachPortalOnce() throws Exception {
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "portals.csv");
        // A header row and three portals with name, lat, lon and image columns.
        Files.write(csv.toPath(), ("name,lat,lon,image\n"
                + "Stone Lion,31.2410,121.4858,https://intel.ingress.com/img/p02.png\n"
                + "Tea House,31.2412,121.4856,https://intel.ingress.com/img/p04.png\n"
                + "River Gate,31.2403,121.4872,https://intel.ingress.com/img/p03.png\n").getBytes("UTF-8"));
        final PortalsMapActivity activity = start().get();
        // The file is imported twice; the second run must not add rows.
        for (int run = 0; run < 2; run++) {
            shadowOf(activity).clickMenuItem(R.id.menu_import_csv);
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            // The menu asks for a file through a chooser wrapped around ACTION_GET_CONTENT.
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // The file URI is returned as if the user had chosen it.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
            // A progress dialog shows while the import runs and closes when it ends.
            assertTrue(activity.m_pDialog.isShowing());
            IntelTest.waitFor(new IntelTest.Condition() {
                public boolean holds() {
                    return !activity.m_pDialog.isShowing();
                }
            });
        }
        assertEquals(3, DatabaseUtils.queryNumEntries(database(), "ingress"));
        // Imported rows get level 1, team N and GCJ columns equal to the CSV coordinates.
        assertEquals(3, DatabaseUtils.queryNumEntries(database(), "ingress", "level = 1 and team = 'N' and gcjlat = lat and gcjlong = long"));
        assertEquals("https://intel.ingress.com/img/p03.png", DatabaseUtils.stringForQuery(database(),
                "select image from ingress where name = 'River Gate'", null));
    }

    @Test
    public void helpAndAboutMarkersOpenTheHelpPageAndAMail() {
        PortalsMapActivity activity = start().get();
        GoogleMap map = map(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        // Help adds a marker titled with the help string, with its info window already open.
        Marker help = marker(map, activity.getString(R.string.help));
        assertTrue(help.isInfoWindowShown());
        map.performInfoWindowClick(help);
        // Tapping that window opens the help page through a view intent.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://blog.mapmaker.example/PortalsMap", page.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // About adds a marker titled with the version name; tapping its window starts a SENDTO
        // mail intent.
        Marker about = marker(map, activity.versionName);
        assertTrue(about.isInfoWindowShown());
        map.performInfoWindowClick(about);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:mapmaker@mapmaker.example", mail.getDataString());
        // Unlike a portal's info window, these windows start no action mode.
        assertEquals(null, activity.mActionMode);
    }

    static void insertPortal(String name, double lat, double lng, int level, int resCount, String team) {
        // Without GCJ values, the WGS coordinates are copied into both column pairs.
        insertPortal(name, lat, lng, level, resCount, team, lat, lng);
    }

    static void insertPortal(String name, double lat, double lng, int level, int resCount, String team, double gcjLat, double gcjLng) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("lat", lat);
        cv.put("long", lng);
        cv.put("gcjlat", gcjLat);
        cv.put("gcjlong", gcjLng);
        cv.put("level", level);
        cv.put("resCount", resCount);
        cv.put("health", 100);
        cv.put("team", team);
        // Each row needs a pid; IntelTest overwrites it for the rows it fetches.
        cv.put("pid", name + ".16");
        database().insert("ingress", null, cv);
    }

    static SQLiteDatabase database() {
        // A new SdCardDBHelper on each call, opened through DatabaseContext so it works on the
        // same SD card file the app uses.
        return new SdCardDBHelper(new DatabaseContext(RuntimeEnvironment.getApplication())).getWritableDatabase();
    }

    static void click(PortalsMapActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted, so redraws are finished when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void toggle(PortalsMapActivity activity, int id) {
        ((ToggleButton) activity.findViewById(id)).toggle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        // A missing title fails the test with that title; with duplicate titles the first match
        // wins.
        throw new AssertionError("no marker " + title);
    }

    static ActivityController<PortalsMapActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting before setup skips the permission request, so the screen is built at once; the
        // idle that follows lets posted work finish.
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
