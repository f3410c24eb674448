/*
 * Base for the app's Robolectric tests. Each test starts with the default adapter enabled and the
 * clock 10 s on, then drives Remote through launch, licensed and choose, which hand it activity
 * results directly instead of running the real screens. The After step destroys Remote and waits
 * out the meter read thread, reading DoBluetooth's static fields by reflection, because that state
 * outlives a single test. idle, idleFor and waitFor run the main looper, which is needed because
 * work the app posts runs only when the looper is idled.
 */
package com.Cyrorix.Remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Launches Remote as the launcher would, with Robolectric's Bluetooth shadows as the device */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The row that Discover gives for meter SD1000 (meter 1) */
    protected static final String METER_1 = "SD1000\n00:11:22:33:44:55";
    /** The colour of the text while the meter is not connected */
    protected static final int RED = 0xFFC62218;

    /**
     * Set by bluetoothOn and launch. controller stays null in a test that never launches.
     */
    protected BluetoothAdapter adapter;
    protected ActivityController<Remote> controller;
    protected Remote remote;

    /** Bluetooth on, in a phone that has been up for a while */
    @Before
    public void bluetoothOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    /** Ends the meter connection, whose thread and times the app keeps in static fields */
    @After
    public void stopMeter() throws Exception {
        // launch sets both controller and remote, so remote is not null here. The isDestroyed
        // check stops a test that already destroyed Remote from destroying it twice.
        if (controller != null && !remote.isDestroyed())
            controller.destroy();
        Thread thread = field("btReadThread");
        // Runs up to 60 rounds of closing the socket and joining for 250 ms, so a thread that will
        // not stop delays teardown by about 15 s at most.
        for (int i = 0; thread != null && thread.isAlive() && i < 60; i++) {
            // A connect that hangs ends when the socket closes
            BluetoothSocket socket = field("socBt");
            // socBt is read again in every round because the thread may have opened a new socket
            // since the last round.
            if (socket != null)
                socket.close();
            thread.join(250);
        }
        // lLastAttempt is static, so it is zeroed here to keep the next test from inheriting this
        // test's value.
        ReflectionHelpers.setStaticField(DoBluetooth.class, "lLastAttempt", 0L);
    }

    protected void launch() {
        // Uses the package's launch intent so that Remote gets the same action and category it
        // would get from the launcher. setup() then runs create, start and resume.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.Cyrorix.Remote");
        controller = Robolectric.buildActivity(Remote.class, intent).setup();
        remote = controller.get();
    }

    /** Hands Remote the result that DoLicense gives for a good key */
    protected void licensed() {
        // bHasLic is set before the result is delivered, so Remote's result handling already sees
        // a licence.
        launch();
        Remote.bHasLic = true;
        shadowOf(remote).receiveResult(nextStarted(), Activity.RESULT_OK, null);
    }

    /** Hands Remote the row that Discover gives for a chosen device */
    protected void choose(String strRow) {
        // The request must be the next activity Remote started for a result, so call this only
        // after Remote has started Discover.
        shadowOf(remote).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra(Discover.EXTRA_DEVICE_ADDRESS, strRow));
    }

    /**
     * The return type is inferred from the assignment, so a field of a different type fails only
     * where the value is used.
     */
    protected static <T> T field(String strName) {
        return ReflectionHelpers.getStaticField(DoBluetooth.class, strName);
    }

    /** Connects to meter SD1000 (meter 1); returns the socket whose input the meter feeds */
    protected BluetoothSocket connectMeter() throws InterruptedException {
        licensed();
        choose(METER_1);
        // The connection counts as open once inStream is set. The socBt read after that point is
        // the socket whose feeder the tests write to.
        assertTrue(waitFor(() -> field("inStream") != null));
        return field("socBt");
    }

    protected String header() {
        return ((TextView) remote.findViewById(R.id.header)).getText().toString();
    }

    protected TextView data() {
        return (TextView) remote.findViewById(R.id.dataOut);
    }

    /** The intent of the next activity that Remote started for a result */
    protected Intent nextStarted() {
        // Each call removes and returns the oldest start that has not been read yet. When none are
        // left, the intent lookup throws.
        return shadowOf(remote).getNextStartedActivityForResult().intent;
    }

    protected static AlertDialog dialog() {
        // This is the latest dialog of any activity, which is why these helpers need no activity.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    protected static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Presses OK on the latest dialog */
    protected static void ok() {
        // Idles after the click so that the work the button posts has run before the test
        // continues.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread, running what falls due */
    protected static void idleFor(long lMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMs));
    }

    /** Runs the main thread's messages until the condition holds, 15 s at the most */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms make the 15 s. The real sleep lets the background read thread run,
        // and idle then runs what it posted to the main thread.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
