/*
 * Robolectric tests of the network features against a local IntelServer. They cover refreshing the
 * visible area, when sign-in is forced, fetching portal details on a marker tap, the sign-in web
 * page, and exporting tiles. Tests set the sign-in state by writing the "portalsmap" preferences
 * and start the map screen with MapScreenTest's helpers. waitFor idles the main looper while the
 * app's worker threads talk to the server and post their results back. Row counts come from the
 * same SD card database the app writes.
 */
package com.wellelin.portalsmap;

import static com.wellelin.portalsmap.MapScreenTest.database;
import static com.wellelin.portalsmap.MapScreenTest.insertPortal;
import static com.wellelin.portalsmap.MapScreenTest.map;
import static com.wellelin.portalsmap.MapScreenTest.marker;
import static com.wellelin.portalsmap.MapScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import standin.IntelServer;

@RunWith(RobolectricTestRunner.class)
public class IntelTest {
    // One server for the class: a new one each test would leave the client's kept-alive
    // connections to the old one, which a POST does not retry
    private static IntelServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before all tests; getVersion gives the version string that signIn stores
        // and the sign-in page test expects.
        server = IntelServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private void signIn(String cookie) throws Exception {
        // Writes the cookie and the server's own version with commit, which is synchronous, so an
        // activity started right after reads them; the tests below show that a missing token or a
        // different version leads to sign-in.
        portalsmap().edit().putString("cookie", cookie).putString("intelversion", server.getVersion()).commit();
    }

    private static SharedPreferences portalsmap() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("portalsmap", 0);
    }

    /**
     * Counts rows of a table in the app's database, opened through MapScreenTest.database.
     */
    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(database(), table);
    }

    /** Idles the main looper until the condition holds, while the app's threads work. */
    static void waitFor(Condition condition) throws Exception {
        // Polls for up to 20 seconds: each pass sleeps 20 ms for the worker threads, then runs
        // whatever they posted to the main looper, and the loop stops as soon as the condition
        // holds.
        for (long end = System.currentTimeMillis() + 20000; !condition.holds() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop so a timeout fails the test instead of letting it go on.
        assertTrue(condition.holds());
    }

    interface Condition {
        /**
         * May throw, so a condition can run database queries.
         */
        boolean holds() throws Exception;
    }

    @Test
    public void refreshDownloadsTheVisibleAreaAndRedraws() throws Exception {
        signIn("SACSID=s1; csrftoken=standin0token");
        final PortalsMapActivity activity = start().get();
        GoogleMap map = map(activity);
        // Refresh starts the download off the main thread, so the progress row is already visible
        // when the click returns.
        MapScreenTest.click(activity, R.id.drawer_action_refresh);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_progress_bar).getVisibility());
        waitFor(new Condition() {
            public boolean holds() {
                return activity.findViewById(R.id.linearLayout_progress_bar).getVisibility() == View.INVISIBLE;
            }
        });
        // These counts come from the server's reply for the screen's area: 12 portals, 4 links and
        // 1 field, each portal with a marker.
        assertEquals(12, rows("ingress"));
        assertEquals(4, rows("link"));
        assertEquals(1, rows("field"));
        assertEquals(12, map.getMarkers().size());
        assertEquals(R.drawable.e5b, marker(map, "Bell Tower").getIcon().getResourceId());
        assertEquals("12 portals", ((TextView) activity.findViewById(R.id.textview_portalnum)).getText().toString());
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress_bar);
        // The progress bar ends full once every request has been handled.
        assertEquals(progress.getMax(), progress.getProgress());

        // Links and fields come from every reply, not only the first one parsed
        database().execSQL("delete from link");
        database().execSQL("delete from field");
        // An exporter built directly on the activity's handler and the visible bounds, so replies
        // can be parsed one at a time without the refresh thread.
        IngressExporter exporter = new IngressExporter(activity, null, map.getProjection().getVisibleRegion().latLngBounds, activity.handlerDL, false);
        // A reply with an empty map is parsed first; the real reply parsed after it must still add
        // the links and fields.
        exporter.parseJson2Sqlite("{\"result\":{\"map\":{}}}");
        exporter.parseJson2Sqlite(exporter.submitPostData("getEntities", exporter.getPostData(0), "UTF-8"));
        assertEquals(4, rows("link"));
        assertEquals(1, rows("field"));
        // A reply sent without gzip is read as it is
        Method read = IngressExporter.class.getDeclaredMethod("getJsonStringFromGZIP", InputStream.class);
        read.setAccessible(true);
        assertEquals("{\"result\":{}}", read.invoke(exporter, new ByteArrayInputStream("{\"result\":{}}".getBytes("UTF-8"))));
    }

    @Test
    public void signInOpensWhenSignedOutOrTheServerAsksForIt() throws Exception {
        PortalsMapActivity activity = start().get();
        MapScreenTest.click(activity, R.id.drawer_action_refresh);
        // With no cookie at all, sign-in starts at once before any request is sent, so no waiting
        // is needed.
        assertSignInStarted(activity);

        // The client takes any "csrftoken=" in the cookie; the server has no cookie of that name
        signIn("SACSID=old; old_csrftoken=expired00");
        // A fresh activity, so the new preferences are read.
        activity = start().get();
        MapScreenTest.click(activity, R.id.drawer_action_refresh);
        // Here the request is sent first and the server's reply triggers sign-in, so the test
        // waits for it.
        waitForSignIn(activity);

        // A valid token but a version other than the server's.
        portalsmap().edit().putString("cookie", "csrftoken=standin0token").putString("intelversion", "0ld0version").commit();
        activity = start().get();
        MapScreenTest.click(activity, R.id.drawer_action_refresh);
        waitForSignIn(activity);
        // No portals were stored from any of the rejected refreshes.
        assertEquals(0, rows("ingress"));
    }

    private static void waitForSignIn(final PortalsMapActivity activity) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // peek leaves the started intent in place for assertSignInStarted to take.
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        assertSignInStarted(activity);
        // The progress row is hidden again once sign-in is triggered.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearLayout_progress_bar).getVisibility());
    }

    private static void assertSignInStarted(PortalsMapActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1012, started.requestCode);
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("sign_in", started.intent.getStringExtra("key"));
    }

    @Test
    public void markerTapShowsTheFetchedDetailsAndImage() throws Exception {
        signIn("csrftoken=standin0token");
        // Coordinates given in millionths: 31242500 / 1e6 is 31.2425.
        insertPortal("Clock Arch", 31242500 / 1e6, 121484200 / 1e6, 1, 0, "N");
        insertPortal("Quiet Well", 31241300 / 1e6, 121486700 / 1e6, 1, 0, "N");
        // Only Clock Arch gets an image URL; Quiet Well has a pid but no image.
        database().execSQL("update ingress set pid = ?, image = ? where name = ?",
                new Object[]{"p06.16", "https://intel.ingress.com/img/p06.png", "Clock Arch"});
        database().execSQL("update ingress set pid = ? where name = ?", new Object[]{"p11.16", "Quiet Well"});
        // The default preferences file, named after the package, turns on both details and image
        // in the info window.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.wellelin.portalsmap_preferences", 0).edit()
                .putBoolean("isShowPortalDetails", true).putBoolean("isShowPortalImage", true).commit();
        final PortalsMapActivity activity = start().get();
        final GoogleMap map = map(activity);
        Marker marker = marker(map, "Clock Arch");
        map.performMarkerClick(marker);
        // Right after the tap the window is drawn before the details arrive, so the owner field is
        // still empty.
        assertEquals("", text(map, R.id.map_info_owner));
        waitFor(new Condition() {
            public boolean holds() {
                return text(map, R.id.map_info_owner).length() > 0
                        && ((ImageView) map.getInfoWindow().findViewById(R.id.map_info_image)).getDrawable() != null;
            }
        });
        assertEquals("agentR2", text(map, R.id.map_info_owner));
        assertEquals("L6", text(map, R.id.map_info_lv));
        assertEquals("VERY_RARE Heat Sink", text(map, R.id.map_info_mod1));
        assertEquals("RARE Force Amp", text(map, R.id.map_info_mod4));
        assertEquals("L6 agentR2", text(map, R.id.map_info_res8));
        // Resonator 1 holds 3600 of 4000 energy, which is shown as 90.
        assertEquals(90, ((ProgressBar) map.getInfoWindow().findViewById(R.id.map_info_pgsBar_res1)).getProgress());
        // Multi-hack common 4 + 4; heat sinks 70 + 20 / 2 = 80 % off 300 s
        assertEquals("8 @ 60s", text(map, R.id.map_info_hacks));
        // The icon is no longer the one drawn for the inserted level-1, team N row; the row's team
        // and resCount are updated too, as checked below.
        assertEquals(R.drawable.r6, marker.getIcon().getResourceId());
        assertEquals("agentR2", activity.mPortalDetails.resonators[0].owner);
        assertEquals(4000 * 9 / 10, activity.mPortalDetails.resonators[0].energy);
        assertEquals("agentR2", activity.mPortalDetails.mod2.owner);
        assertEquals("R", DatabaseUtils.stringForQuery(database(), "select team from ingress where pid = 'p06.16'", null));
        assertEquals(8, DatabaseUtils.longForQuery(database(), "select resCount from ingress where pid = 'p06.16'", null));

        // A portal reported as neutral shows level 0, and with no mods it keeps the base count of
        // 4 hacks and the 300 s cooldown.
        map.performMarkerClick(marker(map, "Quiet Well"));
        waitFor(new Condition() {
            public boolean holds() {
                return text(map, R.id.map_info_owner).length() > 0;
            }
        });
        assertEquals("NEUTRAL", text(map, R.id.map_info_owner));
        assertEquals("L0", text(map, R.id.map_info_lv));
        assertEquals("4 @ 300s", text(map, R.id.map_info_hacks));
    }

    static String text(GoogleMap map, int id) {
        // Reads a text view of the info window currently shown on the map.
        return ((TextView) map.getInfoWindow().findViewById(id)).getText().toString();
    }

    @Test
    public void signInPageStoresTheCookieAndTheVersion() throws Exception {
        // With "sign_out" the page first loads the logout address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("key", "sign_out");
        WebView webView = (WebView) Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.webView01);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://intel.ingress.com/_ah/logout"));

        intent.putExtra("key", "sign_in");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView01);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("https://intel.ingress.com/intel", url);
        // Only sign-in pages load in the view that carries the bridge; other links go to the browser
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A Google account sign-in URL is loaded in the web view itself.
        client.shouldOverrideUrlLoading(webView, "https://accounts.google.com/ServiceLogin");
        assertEquals("https://accounts.google.com/ServiceLogin", shadowOf(webView).getLastLoadedUrl());
        // Any other URL leaves the view's last URL unchanged and is sent out as a view intent
        // instead.
        client.shouldOverrideUrlLoading(webView, "https://example.com/page");
        assertEquals("https://accounts.google.com/ServiceLogin", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
        CookieManager.getInstance().setCookie(url, "csrftoken=standin0token");
        // Once a page finishes with a csrftoken cookie set, the cookie is saved and a javascript:
        // URL is loaded that calls the bridge's getVersion.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertTrue(portalsmap().getString("cookie", "").contains("csrftoken=standin0token"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("javatojs.getVersion"));

        // The bridge is registered as "javatojs"; its method is called directly, as the page's
        // script would call it.
        Object bridge = shadowOf(webView).getJavascriptInterface("javatojs");
        Method getVersion = bridge.getClass().getMethod("getVersion", String.class);
        getVersion.setAccessible(true);
        // An "undefined" version is ignored and the page stays open.
        getVersion.invoke(bridge, "undefined");
        assertFalse(activity.isFinishing());
        // A real version is stored, and the activity finishes with RESULT_OK and key "succeed".
        getVersion.invoke(bridge, server.getVersion());
        assertEquals(server.getVersion(), portalsmap().getString("intelversion", null));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("succeed", shadowOf(activity).getResultIntent().getStringExtra("key"));
    }

    @Test
    public void exportScreenWritesTheTilesPortals() throws Exception {
        PortalsMapActivity map = start().get();
        LatLngBounds visible = map(map).getProjection().getVisibleRegion().latLngBounds;
        shadowOf(map).clickMenuItem(R.id.menu_export_screen);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(IngressExporterActivity.class.getName(), intent.getComponent().getClassName());
        // The visible bounds travel as four double extras; delta 0 demands exact copies.
        assertEquals(visible.northeast.latitude, intent.getDoubleExtra("maxLat", 0), 0);
        assertEquals(visible.northeast.longitude, intent.getDoubleExtra("maxLng", 0), 0);
        assertEquals(visible.southwest.latitude, intent.getDoubleExtra("minLat", 0), 0);
        assertEquals(visible.southwest.longitude, intent.getDoubleExtra("minLng", 0), 0);
        IngressExporterActivity signedOut = Robolectric.buildActivity(IngressExporterActivity.class, intent).setup().get();
        // Without a cookie the exporter activity sends the user to sign-in at once.
        assertEquals("sign_in", shadowOf(signedOut).getNextStartedActivity().getStringExtra("key"));

        signIn("csrftoken=standin0token");
        final IngressExporterActivity activity = Robolectric.buildActivity(IngressExporterActivity.class, intent).setup().get();
        // This is the tile count shown for the screen's bounds under the activity's own tiling.
        assertEquals("2", ((TextView) activity.findViewById(R.id.textView_tiles)).getText().toString());
        ((CheckBox) activity.findViewById(R.id.checkbox_isInChina)).setChecked(true);
        final Button startButton = (Button) activity.findViewById(R.id.button_start_export);
        startButton.performClick();
        // Start is disabled while the export runs and enabled again when it finishes, at which
        // point stop is disabled.
        assertFalse(startButton.isEnabled());
        waitFor(new Condition() {
            public boolean holds() {
                return startButton.isEnabled();
            }
        });
        assertFalse(activity.findViewById(R.id.button_stop_export).isEnabled());
        assertEquals("2 / 2", ((TextView) activity.findViewById(R.id.textView_tiles)).getText().toString());
        assertEquals("12", ((TextView) activity.findViewById(R.id.textView_portals)).getText().toString());
        assertEquals(12, rows("ingress"));
        LatLng gcj = EvilTransform.wgs2gcj(31.2415, 121.485);
        // gcjlat * 1e9 keeps nine decimals through longForQuery, which returns a long; dividing by
        // 1e9 gives degrees back, compared within 1e-8.
        assertEquals(gcj.latitude, DatabaseUtils.longForQuery(database(),
                "select gcjlat * 1e9 from ingress where name = 'Bell Tower'", null) / 1e9, 1e-8);

        // A reply that breaks off part way leaves no transaction open for the next one
        database().execSQL("delete from ingress");
        // A reply cut off after one portal entry; the full parse that follows must still commit.
        activity.parseJson2Sqlite("{\"result\":{\"map\":{\"t\":{\"gameEntities\":[[\"p01.16\",0,{\"type\":\"portal\"}]]}}}}");
        activity.doneTiles = 0;
        // A full request for the activity's tiles, parsed into the emptied table.
        activity.parseJson2Sqlite(activity.submitPostData(activity.getPostData(), "UTF-8"));
        assertEquals(12, rows("ingress"));

        startButton.performClick();
        // Stop right after start: once the thread ends the start button is enabled again and
        // workStatus holds "stoped".
        activity.findViewById(R.id.button_stop_export).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return startButton.isEnabled();
            }
        });
        assertEquals("stoped", activity.workStatus);
    }

    @Test
    public void tileKeysOfBoundsInBothSchemes() {
        // A box 0.02° on each side.
        LatLngBounds bounds = new LatLngBounds(new LatLng(31.23, 121.48), new LatLng(31.25, 121.50));
        IngressExporter exporter = new IngressExporter(RuntimeEnvironment.getApplication(), null, bounds, null, false);
        // The second and third fields of the keys run 26798–26800 and 13073–13075, so 3 × 3 = 9
        // keys; index 0 holds the lowest pair and index 8 the highest.
        assertEquals(9, exporter.getTilesTotal());
        assertEquals("17_26798_13073_0_8_100", exporter.tileList.get(0));
        assertEquals("17_26800_13075_0_8_100", exporter.tileList.get(8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IngressExporterActivity.class)
                .putExtra("maxLat", 31.25).putExtra("maxLng", 121.50).putExtra("minLat", 31.23).putExtra("minLng", 121.48);
        IngressExporterActivity activity = Robolectric.buildActivity(IngressExporterActivity.class, intent).setup().get();
        // The activity tiles the same bounds with its own scheme and gets only two keys, which
        // differ only in the third field.
        assertEquals(Arrays.asList("17_7537_3676_0_8_100", "17_7537_3677_0_8_100"), activity.tileList);
    }
}
