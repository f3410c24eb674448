/*
 * Tests Remote's first screen in three adapter states. Enabled without a stored licence starts
 * DoLicense. Disabled asks the system to enable Bluetooth and finishes Remote if the user
 * declines. Unsupported shows an error dialog and finishes Remote after OK.
 */
package com.Cyrorix.Remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class StartTest extends AppTest {

    @Test
    public void bluetoothOnWithoutLicenseAsksForOne() {
        launch();
        assertEquals("Remote: License", header());
        assertEquals(DoLicense.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffIsTurnedOnOrEndsTheApp() {
        shadowOf(adapter).setEnabled(false);
        launch();
        assertEquals("Remote: Enabling Bluetooth", header());
        Intent request = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // RESULT_CANCELED from the enable request finishes Remote instead of asking again.
        shadowOf(remote).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(remote.isFinishing());
    }

    @Test
    public void noBluetoothEndsTheApp() {
        // The static flag is set before launch, so getDefaultAdapter gives no adapter when Remote
        // starts.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch();
        assertEquals("Could not find a Bluetooth adaptor on this device", message());
        ok();
        assertTrue(remote.isFinishing());
    }
}
