/*
 * Tests the meter connection through the Bluetooth socket shadow. Writing to the socket's input
 * stream feeder acts as the meter sending bytes, and waitFor lets the read thread run and its
 * posts reach the main thread. Frames are separated by form feeds. The shown text is the last
 * frame followed by underscores, and their count changes by one with each frame. Further tests
 * cover a silent meter, a connect that never returns, Bluetooth going off, and the emulator's
 * meter 9999 when there is no adapter.
 */
package com.Cyrorix.Remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MeterTest extends AppTest {

    /** A meter whose connect hangs until its socket closes */
    @Implements(BluetoothSocket.class)
    public static class ShadowHangingSocket extends ShadowBluetoothSocket {
        /**
         * blockConnect makes connect wait until the socket is closed, so every socket made under
         * this shadow hangs.
         */
        public ShadowHangingSocket() {
            blockConnect();
        }
    }

    private String shown() {
        return data().getText().toString();
    }

    @Test
    public void framesShowWithTheMovingUnderscores() throws Exception {
        OutputStream meter = shadowOf(connectMeter()).getInputStreamFeeder();
        // Bytes before the first form feed are dropped, so only "12.5 V" shows. It is 6 characters
        // long, hence the minus 6 below.
        meter.write("junk\f12.5 V\f".getBytes());
        assertTrue(waitFor(() -> shown().matches("12\\.5 V_+")));
        assertEquals("Remote: Meter #1", header());
        int iUnderscores = shown().length() - 6;
        meter.write("13.0 V\f".getBytes());
        assertTrue(waitFor(() -> shown().startsWith("13.0 V")));
        // Each frame moves the underscore count by exactly one, up or down.
        assertEquals(1, Math.abs(shown().length() - 6 - iUnderscores));
        assertTrue(shown().matches("13\\.0 V_+"));
    }

    @Test
    public void aLostConnectionTurnsRedAndConnectsAgain() throws Exception {
        // The leading and trailing form feeds frame the single character 1.
        shadowOf(connectMeter()).getInputStreamFeeder().write("\f1\f".getBytes());
        assertTrue(waitFor(() -> shown().startsWith("1_")));
        // The meter then sends nothing for 5 s
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(waitFor(() -> data().getCurrentTextColor() == RED));
        assertEquals("Connection Lost", ShadowToast.getTextOfLatestToast());
        assertEquals("Remote: Connecting to #1", header());
        assertNotNull(field("btReadThread"));
    }

    @Test
    @Config(shadows = ShadowHangingSocket.class)
    public void aHangingConnectCyclesBluetooth() throws Exception {
        licensed();
        choose(METER_1);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Waits until the app has scheduled work on the main looper. Ten seconds later, with
        // connect still hanging, the app turns Bluetooth off.
        assertTrue(waitFor(() -> looper.getNextScheduledTaskTime().toMillis() > 0));
        idleFor(10000);
        assertEquals("Remote: Resetting Bluetooth", header());
        assertFalse(adapter.isEnabled());

        // Bluetooth going off ends the attempt, then the adapter reports off and on
        ((BluetoothSocket) field("socBt")).close();
        assertTrue(waitFor(() -> field("btReadThread") == null));
        // The broadcast carries no state, so the app reads the adapter. The first broadcast sees
        // the adapter off and turns it on; the second sees it on and connects again.
        remote.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertTrue(adapter.isEnabled());
        remote.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals("Remote: Connecting to #1", header());
        assertNotNull(field("btReadThread"));

        // Bluetooth turned off by the user ends the app
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        remote.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertTrue(remote.isFinishing());

        // Once destroyed, the app hears no more of the adapter, and its waiting reconnect ends
        controller.destroy();
        // After destroy, the state receiver must no longer be registered with the application.
        assertTrue(shadowOf(remote.getApplication())
                .getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
        assertTrue(waitFor(() -> field("btReadThread") == null));
    }

    @Test
    public void theEmulatorShowsMeter9999WithoutBluetooth() {
        // An emulator product name together with no Bluetooth support makes Remote show its
        // built-in meter 9999, whose 12345678 appears within 100 ms.
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "sdk_gphone64");
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        licensed();
        assertEquals("Remote: Meter #9999", header());
        idleFor(100);
        assertTrue(shown().startsWith("12345678_"));
    }
}
