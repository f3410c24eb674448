/*
 * Tests Remote's options menu items and the settings they control, using misc's preference helpers
 * and shadows for the wake lock, the tone generator and touches. Text size works as a mode. The
 * Text Size dialog fills dataOut with 16 copies of ROW, vertical slides change the size, and 4 s
 * after the last touch the mode ends and the sample text is cleared. The tests run the clock past
 * that point because the mode is kept in a static field, which would otherwise carry into the next
 * test.
 */
package com.Cyrorix.Remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.ToneGenerator;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

public class MenuTest extends AppTest {

    /**
     * One row of the text-size sample; the sample is 16 of these joined by newlines.
     */
    private static final String ROW = "0123456789ABCDEF";

    /** Counts the tone generators that the app makes */
    @Implements(ToneGenerator.class)
    public static class ShadowCountedToneGenerator extends ShadowToneGenerator {
        /**
         * Static and never reset, so it counts every generator made under this shadow in the same
         * JVM.
         */
        static int iMade = 0;

        @Implementation
        protected void __constructor__(int iStream, int iVolume) {
            // Counts each construction in place of the shadowed constructor.
            iMade++;
        }
    }

    private void menu(int iId) {
        shadowOf(remote).clickMenuItem(iId);
    }

    /** A finger on the screen from one height to another */
    private void slide(float fFrom, float fTo) {
        View vw = remote.findViewById(R.id.MainLayout);
        // A down and a move at the start height come first, then a move to the end height, so the
        // whole distance from fFrom to fTo is seen. All three events use time 0 and x 0.
        vw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, fFrom, 0));
        vw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, fFrom, 0));
        vw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, fTo, 0));
    }

    private void textSize() {
        menu(R.id.textSize);
        assertEquals("Text Size", title());
        ok();
    }

    @Test
    public void settingsAreWhatTheAppReads() {
        launch();
        // The first start turns keepConnect and btCycle on
        assertTrue(misc.getBooleanPref("keepConnect"));
        assertTrue(misc.getBooleanPref("btCycle"));
        // The latest wake lock is the one Remote created, and it is not held while stayBright is
        // off.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(lock.isHeld());

        menu(R.id.settings);
        SetPreferences settings = Robolectric.buildActivity(SetPreferences.class,
                shadowOf(remote).getNextStartedActivity()).setup().get();
        // Row 2 of the settings list is assumed to be stayBright, so reordering preferences.xml
        // changes what this click toggles.
        settings.getListView().performItemClick(null, 2, 2);
        assertTrue(misc.getBooleanPref("stayBright"));

        // Stopping releases the lock, and returning with stayBright on takes it again.
        controller.pause().stop();
        assertFalse(lock.isHeld());
        controller.restart().resume();
        assertTrue(lock.isHeld());
    }

    @Test
    public void leavingTheAppDropsTheMeterWithoutKeepConnect() throws Exception {
        connectMeter();
        // keepConnect is turned off after the connection is made, so only leaving the app drops
        // the meter.
        misc.putBooleanPref("keepConnect", false);
        controller.pause().stop();
        // The text turns red as soon as Remote stops, while the read thread ends later.
        assertEquals(RED, data().getCurrentTextColor());
        assertTrue(waitFor(() -> field("btReadThread") == null));
    }

    @Test
    public void textSizeSlidesUpAndDownAndIsKept() {
        launch();
        textSize();
        assertEquals(String.join("\n", java.util.Collections.nCopies(16, ROW)), data().getText().toString());
        float fSize = data().getTextSize();
        idleFor(2000);
        // Moving up 110 px, from 500 to 390, adds 2 to the size. Moving back down 60 px, to 450,
        // takes 1 off.
        slide(500, 390);
        assertEquals(fSize + 2, data().getTextSize(), 0.01);
        slide(390, 450);
        assertEquals(fSize + 1, data().getTextSize(), 0.01);

        // Resizing ends 4 s after the last touch, and refuses the menu until then
        idleFor(3000);
        // Three seconds after the last slide the mode is still on and onPrepareOptionsMenu returns
        // false. One more second ends the mode and clears the sample.
        assertFalse(remote.onPrepareOptionsMenu(new RoboMenu(remote)));
        idleFor(1000);
        assertEquals("", data().getText().toString());
        assertTrue(remote.onPrepareOptionsMenu(new RoboMenu(remote)));

        // Relaunching shows that the size was stored, not only set on the view.
        controller.destroy();
        launch();
        assertEquals(fSize + 1, data().getTextSize(), 0.01);
    }

    @Test
    @Config(shadows = ShadowCountedToneGenerator.class)
    public void textSizeStopsAt8PxWithABeep() {
        launch();
        textSize();
        // A 5000 px downward slide shrinks the text past the limit, which holds it at 8 px and
        // plays one tone.
        slide(0, 5000);
        assertEquals(8, data().getTextSize(), 0.01);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Each beep reuses one tone generator
        slide(0, 5000);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        // iMade is never reset, so the bound also covers any generator made earlier under this
        // shadow.
        assertTrue(ShadowCountedToneGenerator.iMade <= 1);
        // Resizing ends, as the app keeps it in a static field
        idleFor(4000);
    }

    @Test
    public void aboutShowsTheVersion() {
        launch();
        menu(R.id.about);
        assertEquals("About Cyrorix Remote", title());
        assertTrue(message().startsWith("Version 1.0\n"));
    }

    @Test
    public void withoutALicenseThereIsNoneToViewAndNoMeter() {
        launch();
        menu(R.id.viewLicense);
        assertEquals("No valid license available", message());
        // Without a licence, newMeter refuses and Remote stays Idle instead of opening Discover.
        menu(R.id.newMeter);
        assertEquals("No valid license installed.", message());
        assertEquals("Remote: Idle", header());
    }
}
