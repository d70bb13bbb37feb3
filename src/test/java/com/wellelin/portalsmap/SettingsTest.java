/*
 * Drives SettingsActivity under Robolectric, opened from the map's drawer, and checks that its
 * preferences reach the map screen and that the version preference runs an update check. One
 * UpdateServer serving FOLDER is shared by the whole class. Each test chooses the server's answer
 * by writing portalsmap_version.json and PortalsMap.apk into FOLDER. Helpers from MapScreenTest
 * seed the database and start the map. waitFor from IntelTest polls until an asynchronous dialog
 * or intent appears.
 */
package com.wellelin.portalsmap;

import static com.wellelin.portalsmap.IntelTest.waitFor;
import static com.wellelin.portalsmap.MapScreenTest.database;
import static com.wellelin.portalsmap.MapScreenTest.insertPortal;
import static com.wellelin.portalsmap.MapScreenTest.map;
import static com.wellelin.portalsmap.MapScreenTest.marker;
import static com.wellelin.portalsmap.MapScreenTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The path is relative to the working directory; startServer creates it before the server
     * starts.
     */
    private static final File FOLDER = new File("target/update-server");
    private static UpdateServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        FOLDER.mkdirs();
        server = UpdateServer.start(FOLDER);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The drawer click only records the intent in the shadow, so the settings activity is built
     * from that same intent.
     */
    private static SettingsActivity openSettings(PortalsMapActivity map) {
        MapScreenTest.click(map, R.id.drawer_action_settings);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void click(SettingsActivity settings, String key) {
        // Idling the main looper runs posted work, such as dialogs and summary updates, before the
        // caller asserts.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsCountDeleteSignInAndSwitchesReachTheMap() {
        insertPortal("Stone Lion", 31.241, 121.4858, 4, 8, "E");
        ActivityController<PortalsMapActivity> controller = start();
        PortalsMapActivity map = controller.get();
        SettingsActivity settings = openSettings(map);
        assertEquals("Saved portals: 1", settings.findPreference("delete_data_all").getSummary().toString());

        click(settings, "pref_login_ingress");
        // Signing in should start an activity whose "key" extra is "sign_in".
        assertEquals("sign_in", shadowOf(settings).getNextStartedActivity().getStringExtra("key"));
        click(settings, "pref_sign_out_ingress");
        Intent signOut = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), signOut.getComponent().getClassName());
        assertEquals("sign_out", signOut.getStringExtra("key"));

        EditTextPreference maxPortals = (EditTextPreference) settings.findPreference("max_portals");
        assertEquals("Show at most 500 portals", maxPortals.getSummary().toString());
        // The click opens the edit dialog; setting the text and pressing the positive button
        // commits 300, and the summary should then reflect it.
        click(settings, "max_portals");
        maxPortals.getEditText().setText("300");
        ((AlertDialog) maxPortals.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Show at most 300 portals", maxPortals.getSummary().toString());

        click(settings, "isInChina");
        click(settings, "isShowActionBar");
        click(settings, "isShowPortalDetails");
        // The test expects the map to pick up the three toggled switches on pause and resume. The
        // action-bar check uses a freshly started map.
        controller.pause().resume();
        assertTrue(map.isChina);
        map(map).performMarkerClick(marker(map(map), "Stone Lion"));
        assertNotNull(map(map).getInfoWindow().findViewById(R.id.map_info_owner));
        assertFalse(start().get().getSupportActionBar().isShowing());

        // Deleting should empty the "ingress" table and reset the summary count to 0.
        click(settings, "delete_data_all");
        assertEquals(0, DatabaseUtils.queryNumEntries(database(), "ingress"));
        assertEquals("Saved portals: 0", settings.findPreference("delete_data_all").getSummary().toString());
    }

    private static void writeVersion(int code) throws Exception {
        // The code is used for both fields, so 2 gives verCode 2 and verName "1.2.0".
        Files.write(new File(FOLDER, "portalsmap_version.json").toPath(),
                ("{\"verCode\": " + code + ", \"verName\": \"1." + code + ".0\"}").getBytes("UTF-8"));
    }

    private static AlertDialog checkUpdate(final SettingsActivity settings) throws Exception {
        // The latest dialog is captured first because the check answers asynchronously; waitFor
        // compares by identity until a different dialog becomes the latest.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        settings.findPreference("version").performClick(settings.getPreferenceScreen());
        waitFor(new IntelTest.Condition() {
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != before;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses the positive button and waits, in the same way as checkUpdate, for the next dialog
     * to replace the current one.
     */
    private static AlertDialog press(AlertDialog dialog) throws Exception {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new IntelTest.Condition() {
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != before;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateCheckOffersDownloadsAndInstallsANewerVersion() throws Exception {
        SettingsActivity settings = openSettings(start().get());
        writeVersion(1);
        AlertDialog latest = checkUpdate(settings);
        // verCode 1 is answered as up to date, and the message shows its verName.
        assertEquals("You're using the latest version : 1.1.0", shadowOf(latest).getMessage().toString());

        writeVersion(2);
        // Without the apk the download fails, so pressing "update" should lead to the failure
        // dialog.
        new File(FOLDER, "PortalsMap.apk").delete();
        AlertDialog offer = checkUpdate(settings);
        assertEquals("Version 1.2.0 is available. Update now?", shadowOf(offer).getMessage().toString());
        AlertDialog failed = press(offer);
        assertEquals(settings.getText(R.string.dialog_downfailed_msg), shadowOf(failed).getMessage());

        // Copies the apk from the server's default folder into FOLDER so that the retry below can
        // download it.
        byte[] apk = Files.readAllBytes(new File(UpdateServer.FOLDER, "PortalsMap.apk").toPath());
        Files.write(new File(FOLDER, "PortalsMap.apk").toPath(), apk);
        final SettingsActivity screen = settings;
        // The failure dialog's positive button is expected to retry the download.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new IntelTest.Condition() {
            public boolean holds() {
                // peek leaves the intent queued, so getNextStartedActivity below still returns it.
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File saved = new File(install.getData().getPath());
        // The download should land in the external storage root and match the served bytes
        // exactly.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "PortalsMap.apk"), saved);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }
}
