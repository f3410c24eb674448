/*
 * Asserts nothing, so it passes whatever the screen shows. start builds DoLicense from the intent
 * Remote started. When a key is given, it types the key into the dialog's EditText and presses OK.
 */
package com.Cyrorix.Remote;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import licensehost.LicenseServer;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start in its host here: Remote launched as the launcher would, with Bluetooth on and
 * the licence server's stand-in. Prints what the screen shows; a key given as -Dkey goes into the
 * licence entry. Run it with: mvn -q test -Dtest=LaunchApp -Dkey=KEY
 */
public class LaunchApp extends AppTest {

    private static void show(String strWhat) {
        // The entry dialog shows an EditText as its view, so its message can be null, which prints
        // as nothing.
        CharSequence strMessage = shadowOf(dialog()).getMessage();
        System.out.println(strWhat + "\n  [" + title() + "] " + (strMessage == null ? "" : strMessage));
    }

    @Test
    public void start() throws Exception {
        // Started before launch so the proxy properties are already set when the app contacts the
        // licence server.
        LicenseServer.start();
        launch();
        System.out.println("Header: " + header());

        // With no licence stored, Remote opens the licence entry
        Robolectric.buildActivity(DoLicense.class, nextStarted()).setup();
        show("Licence entry:");
        String strKey = System.getProperty("key");
        if (strKey != null) {
            ((EditText) shadowOf(dialog()).getView()).setText(strKey);
            ok();
            show("Key " + strKey + ":");
        }
    }
}
