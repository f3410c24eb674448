/*
 * Tests the licence flow between Remote and DoLicense. entry builds DoLicense from the intent
 * Remote started, after checking that the intent names DoLicense, and back returns DoLicense's
 * result code to Remote. A refused key ends with RESULT_RETRY, after which Remote starts the entry
 * again. Stored licences are written to the default shared preferences as LicLen and lic0 before
 * launch.
 */
package com.Cyrorix.Remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import licensehost.LicenseServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LicenseTest extends AppTest {

    /**
     * Set by entry and used by back, so back always answers the entry that was opened last.
     */
    private Intent request;

    /** Opens the licence entry that Remote started */
    private DoLicense entry() {
        request = nextStarted();
        assertEquals(DoLicense.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(DoLicense.class, request).setup().get();
    }

    /** Hands Remote what DoLicense returned */
    private void back(DoLicense license) {
        assertTrue(license.isFinishing());
        shadowOf(remote).receiveResult(request, shadowOf(license).getResultCode(), null);
    }

    /** Enters a key that is refused: the error, then Remote opens the entry again */
    private DoLicense refused(String strKey, String strError) {
        DoLicense license = entry();
        assertEquals("Enter License Key", title());
        ((EditText) shadowOf(dialog()).getView()).setText(strKey);
        ok();
        assertEquals("License Status", title());
        assertEquals(strError, message());
        ok();
        // The code is checked after the second OK, which dismisses the status dialog.
        assertEquals(Remote.RESULT_RETRY, shadowOf(license).getResultCode());
        back(license);
        // Remote must answer RESULT_RETRY by starting DoLicense again, which entry asserts.
        return entry();
    }

    @Test
    public void anEmptyKeyAsksAgainAndCancelLeavesRemoteIdle() {
        launch();
        DoLicense license = refused("", "Please enter the license key");
        // Cancelling the entry dialog finishes DoLicense with a result after which Remote shows
        // Idle.
        dialog().cancel();
        idle();
        back(license);
        assertEquals("Remote: Idle", header());
    }

    @Test
    public void theLicenseServerRefusesAKey() throws Exception {
        // The local server answers every request with 404, and the app reports that as the key not
        // being found. finally stops the server even when an assertion fails.
        HttpServer server = LicenseServer.start();
        try {
            launch();
            refused("ABC123", "Cannot find license \"ABC123\"");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aWrongStoredLicenseShowsItsErrorThenTheEntry() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String[][] cases = {{"3", "Not a valid license"}, {"10", "Invalid or corrupted license"}};
        for (String[] test : cases) {
            // LicLen 3 and LicLen 10 with the same lic0 text give two different errors. commit
            // writes synchronously, so launch reads the new values. After OK, Remote opens the
            // entry.
            prefs.edit().putInt("LicLen", Integer.parseInt(test[0])).putString("lic0", "V1: license").commit();
            launch();
            assertEquals("License Status", title());
            assertEquals(test[1], message());
            ok();
            entry();
        }
    }

    @Test
    public void newLicenseStopsTheMeterAndOpensTheEntry() throws Exception {
        // A frame holding the single character 1 makes the data view non-empty, which shows the
        // meter is running before newLicense is pressed.
        shadowOf(connectMeter()).getInputStreamFeeder().write("\f1\f".getBytes());
        assertTrue(waitFor(() -> data().length() > 0));
        shadowOf(remote).clickMenuItem(R.id.newLicense);
        assertEquals("", data().getText().toString());
        assertEquals("Remote: License", header());
        entry();
        // The read thread stops after the entry has opened, so the test waits for btReadThread to
        // become null.
        assertTrue(waitFor(() -> field("btReadThread") == null));
    }
}
