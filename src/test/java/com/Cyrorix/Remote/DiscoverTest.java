/*
 * Tests Discover together with Remote. Each test sets the adapter's bonded devices, licenses
 * Remote so that it starts Discover, and builds Discover from that same request intent. Choosing a
 * row or pressing back finishes Discover. back then hands Remote the result code and intent as the
 * result of request, and Remote's reaction is checked through its header and dialogs. request must
 * therefore always hold the intent of the Discover under test.
 */
package com.Cyrorix.Remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class DiscoverTest extends AppTest {

    /**
     * The intent with which Remote last started Discover; back returns results against it.
     */
    private Intent request;

    /** Opens Discover as Remote starts it, with these paired devices */
    private Discover discover(String... astrNames) {
        Set<BluetoothDevice> paired = new HashSet<>();
        for (int i = 0; i < astrNames.length; i++) {
            // The address ends in 5 followed by the index, so index 0 gives ...:50 and index 1
            // gives ...:51. At most ten names fit the two-digit address format.
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            shadowOf(device).setName(astrNames[i]);
            paired.add(device);
        }
        // Discover reads the bonded set in onCreate, so it must be set before Discover is built.
        shadowOf(adapter).setBondedDevices(paired);
        // licensed leads Remote to start Discover next, and nextStarted then takes that intent.
        licensed();
        request = nextStarted();
        return Robolectric.buildActivity(Discover.class, request).setup().get();
    }

    private static ListView list(Discover discover, int iId) {
        return (ListView) discover.findViewById(iId);
    }

    /** Chooses the row that holds this text */
    private void choose(Discover discover, String strText) {
        ListView lv = list(discover, R.id.paired_devices);
        // Clicks every row that contains the text, not only the first. performItemClick passes a
        // null view, which Discover's listener never uses.
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemAtPosition(i).toString().contains(strText))
                lv.performItemClick(null, i, i);
        // back asserts that Discover is finishing. A click on a placeholder row returns early
        // without finishing, so it would fail there.
        back(discover);
    }

    /** Hands Remote what Discover returned */
    private void back(Discover discover) {
        assertTrue(discover.isFinishing());
        shadowOf(remote).receiveResult(request, shadowOf(discover).getResultCode(), shadowOf(discover).getResultIntent());
    }

    @Test
    public void choosingSD1000ConnectsToMeter1() {
        Discover discover = discover("SD1000", "Cyrorixx00012C");
        // Two bonded devices give two rows and no placeholder.
        assertEquals(2, list(discover, R.id.paired_devices).getCount());
        choose(discover, "SD1000");
        assertEquals("Remote: Connecting to #1", header());
    }

    @Test
    public void anUnlicensedMeterLeadsToDiscoveryOrLicense() {
        Discover discover = discover("Cyrorixx00012C", "Cyrorix0000042", "Cyrorix-meter!");
        // The meter number: hex digits after an 'x' at index 7, else decimal digits from index 7
        String[][] cases = {{"Cyrorixx", "300"}, {"Cyrorix0", "42"}, {"Cyrorix-", "<unknown>"}};
        // Cyrorixx00012C has an x at index 7, so 00012C is read as hex, giving 300. Cyrorix0000042
        // gives decimal 42. Cyrorix-meter! has no digits there, giving <unknown>. Each case
        // declines the dialog, and Remote reopens Discover, whose new request replaces the old
        // one.
        for (String[] test : cases) {
            choose(discover, test[0]);
            assertEquals("Not licensed for meter " + test[1], title());
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            request = nextStarted();
            discover = Robolectric.buildActivity(Discover.class, request).setup().get();
        }
        // This time OK is pressed, which leads to the licence entry instead of discovery.
        choose(discover, "Cyrorixx");
        ok();
        assertEquals(DoLicense.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void scanListsTheDevicesFound() {
        Discover discover = discover();
        ListView lvNew = list(discover, R.id.new_devices);
        // With no bonded devices, the paired list holds only the none_paired row.
        assertEquals(discover.getString(R.string.none_paired), list(discover, R.id.paired_devices).getItemAtPosition(0));

        discover.findViewById(R.id.button_scan).performClick();
        // The click starts discovery on the shadow adapter, which then reports that it is
        // discovering.
        assertTrue(adapter.isDiscovering());
        assertEquals(discover.getString(R.string.scanning), discover.getTitle());
        assertEquals(View.VISIBLE, discover.findViewById(R.id.title_new_devices).getVisibility());
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:99");
        shadowOf(found).setName("SD1000");
        // The broadcasts are sent by hand. found is not bonded, so the receiver lists it.
        discover.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        discover.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // idle delivers the queued broadcasts to the receiver on the main looper.
        idle();
        assertEquals(discover.getString(R.string.select_device), discover.getTitle());
        assertEquals("SD1000\n00:11:22:33:44:99", lvNew.getItemAtPosition(0));

        // The second scan clears the list, so with nothing found only the none_found row remains,
        // as the count of 1 confirms.
        discover.findViewById(R.id.button_scan).performClick();
        discover.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(discover.getString(R.string.none_found), lvNew.getItemAtPosition(0));
        assertEquals(1, lvNew.getCount());
    }

    @Test
    public void backLeavesRemoteIdle() {
        Discover discover = discover();
        // Back keeps the RESULT_CANCELED that onCreate set.
        discover.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(discover).getResultCode());
        back(discover);
        assertEquals("Remote: Idle", header());
    }

    @Test
    public void returnSetupOpensRemoteMenu() throws Exception {
        Discover discover = discover();
        // returnSetup finishes Discover with Remote.RESULT_SETUP.
        shadowOf(discover).clickMenuItem(R.id.returnSetup);
        back(discover);
        // Remote's options menu opens as a separate window, so the test searches every window for
        // the New meter text until it appears.
        ShadowWindowManagerImpl windows = Shadow.extract(remote.getWindowManager());
        ArrayList<View> items = new ArrayList<>();
        // items is never cleared, so a match found in any round is kept.
        assertTrue(waitFor(() -> {
            for (View window : windows.getViews())
                window.findViewsWithText(items, "New meter", View.FIND_VIEWS_WITH_TEXT);
            return !items.isEmpty();
        }));
    }
}
