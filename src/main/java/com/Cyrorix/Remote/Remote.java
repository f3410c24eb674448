/*
 * Runs the main screen, which walks the app through a state machine: enable Bluetooth, check or
 * obtain a license, pick a meter, connect to it and show the lines it sends. Lifecycle callbacks,
 * activity results, dialog buttons, Bluetooth broadcasts and messages from DoBluetooth all feed
 * stateMachine, which stores the new state in the shared static ers and then acts on it. Data
 * arrives through rtHandler and is shown in tvData with a bouncing progress bar. Link loss turns
 * the text red and starts a reconnect. A touch-driven mode resizes the data text and saves the
 * size as a preference; on an emulator, fake data replaces discovery and connection.
 */
package com.Cyrorix.Remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Remote extends Activity {

    public static final String TAG = "Remote";
    public static final boolean DoDebug = true;

    /*
     * Layout Views
     */
    private static TextView tvHeader;
    /**
     * Shows incoming data, or the hex test pattern while resizing. Like the other static fields,
     * it keeps its value across Activity instances in the same process.
     */
    private static TextView tvData;

    private static final int NUM_LINES = 16;

    /*
     * Other Variables
     */
    private static boolean DB = false;
    /**
     * Created in onCreate with rtHandler, so every data, link-down and cycle event from it comes
     * back as a message to that handler.
     */
    private static DoBluetooth cDoBluetooth = null;

    /**
     * Set from the device picker's result; it must be set before rsConnecting runs, because that
     * state passes it to getRemoteDevice.
     */
    private static String strBtAddress;
    /**
     * Meter number shown to the user; setTitle appends it to any caption containing '#'.
     */
    private static String strMeter;

    private static DoLicense cDoLicense = null;

    /*
     * Miscellaneous Variables
     */
    public static BluetoothAdapter btAdapter = null;
    /**
     * Set true only in rsLicCheck when the license check passes with no error; the New Meter menu
     * item refuses to run while it is false.
     */
    public static boolean bHasLic = false;

    /**
     * Current state; it changes only through stateMachine(remoteState), except in onStop, which
     * assigns rsConnecting directly so the next onStart reconnects.
     */
    private static remoteState ers = remoteState.rsStart;
    private static boolean bIsAppStopped = false;

    /**
     * Kept in step by setTextColor, so the data handler resets the color only after a red period.
     */
    private static boolean bIsRed = false;

    /**
     * Fifteen underscores; a tail of it is appended to each data line as a moving progress bar.
     */
    private static final String strProgress = "_______________";
    /**
     * Bounces between 0 and 14, moving by one per data message; bProgInc holds the current
     * direction.
     */
    private static int iProgress = 0;
    private static boolean bProgInc = true;
    /**
     * True while the resize mode is active. It blocks data display and the options menu and
     * enables touch handling; only tsTimerProc clears it.
     */
    private static boolean bDoTextSize = false;
    /**
     * When true, rsStart skips the adapter checks and rsDiscover feeds fake data instead of
     * scanning.
     */
    private static boolean bEmulator;

    static int iDummy = 100000;

    /**
     * tsTimer ends resize mode after inactivity; btEmuData reschedules the fake data every second.
     */
    private Handler tsTimer = new Handler();
    private Handler btEmuData = new Handler();

    /*
     * Internal Defines
     */

    private enum remoteState {
        rsIdle, // Idle waiting for user input
        rsStart, // Starting up
        rsBluetooth, // Attempting to enable Bluetooth, waiting for user input
        /**
         * Checks the stored license; rsStart also falls through into it once Bluetooth is on.
         */
        rsLicCheck,
        rsLicGet, // Getting a license from the user
        rsDiscover, // Searching for BT meter
        rsBtCycle, // Cycling Bluetooth off and back on
        rsConnecting, // Connecting to a specific meter
        rsConnected
    // Connected to a specific Bluetooth device
    }

    /**
     * Extra result codes from child activities: RESULT_RETRY reopens the license activity, and
     * RESULT_SETUP goes idle and opens the options menu.
     */
    public static final int RESULT_RETRY = Activity.RESULT_FIRST_USER;
    public static final int RESULT_SETUP = Activity.RESULT_FIRST_USER + 1;
    /**
     * Values of Message.what sent to rtHandler.
     */
    public static final int MESSAGE_DATA = 0;
    public static final int MESSAGE_BT_DOWN = 1;
    public static final int MESSAGE_BT_CYCLE = 2;

    private static final int colorBlack = 0xFF000000;
    /**
     * Red text marks data that is stale because the link is down or was stopped.
     */
    private static final int colorRed = 0xFFC62218;

    /**
     * Width in pixels that one row of the hex pattern may not exceed when the text grows.
     */
    private static int iScreenWidth;

    /*
     * Activity request codes
     */
    private static final int ACTIVITY_ENABLE_BT = 1;
    private static final int ACTIVITY_LICENSE = 2;
    private static final int ACTIVITY_GET_DEVICES = 3;

    /**
     * Y position at the last size step; -1 marks a new touch so the next move only sets the
     * baseline.
     */
    static float fLastY;

    // The Handler that gets information back from DoBluetooth
    private final Handler rtHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_DATA:
                // While resizing, data is dropped so the hex pattern stays on screen.
                if (!bDoTextSize) {
                    if (bIsRed)
                        setTextColor(colorBlack);
                    String strData = (String) msg.obj;
                    // Example: iProgress goes 1, 2 … 14, then flips and goes 13 … 0, then flips
                    // again, so the appended underscores shrink from 14 to 1 and grow back to 15.
                    if (bProgInc) {
                        if (++iProgress >= strProgress.length() - 1)
                            bProgInc = false;
                    } else {
                        if (--iProgress <= 0)
                            bProgInc = true;
                    }
                    strData += strProgress.substring(iProgress);
                    tvData.setText(strData);

                    // The first data line received while connecting is what moves the state to
                    // rsConnected.
                    if (ers != remoteState.rsConnected)
                        stateMachine(remoteState.rsConnected);
                }
                break;
            case MESSAGE_BT_DOWN:
                // A planned cycle turns the adapter off on purpose, so a drop during rsBtCycle is
                // ignored; otherwise the text goes red and a reconnect starts.
                if (ers != remoteState.rsBtCycle) {
                    setTextColor(colorRed);
                    if (ers == remoteState.rsConnected)
                        misc.toastShort("Connection Lost");
                    stateMachine(remoteState.rsConnecting);
                }
                break;
            case MESSAGE_BT_CYCLE:
                // The state must change before disable() is called, so that the receiver sees
                // rsBtCycle on STATE_TURNING_OFF and does not finish the Activity.
                stateMachine(remoteState.rsBtCycle);
                btAdapter.disable();
                break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With DB true, a picked meter numbered "1" is let through even if the license does not
        // list it.
        DB = true;

        setContentView(R.layout.main);
        RelativeLayout vw = (RelativeLayout) findViewById(R.id.MainLayout);

        // The touch listener covers the whole layout and does nothing unless resize mode is on.
        initTouch(vw);

        // Register for broadcasts when some part of Bluetooth changes
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // mReceiver drives the Bluetooth cycle and closes the app when Bluetooth is switched off;
        // it is unregistered in onDestroy.
        registerReceiver(mReceiver, filter);

        ers = remoteState.rsStart;

        misc.init(this);

        // Get local Bluetooth adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Emulator builds report a product name containing "sdk".
        bEmulator =  (Build.PRODUCT.indexOf("sdk")>= 0); // Are we running in Emulator?

        // Find views
        tvHeader = (TextView) findViewById(R.id.header);
        tvHeader.setBackgroundResource(R.color.header_bg);

        tvData = (TextView) findViewById(R.id.dataOut);
        setTextColor(colorBlack); // text color

        // Restore text size
        float fSize = misc.getFloatPref("font_size", -1f);
        // The pref defaults to -1, so a size is applied only after one has been saved by
        // changeTextSize.
        if (fSize > 0)
            setTextSize(fSize);

        Display display = getWindowManager().getDefaultDisplay();
        // Captured once at creation; it is not refreshed when the screen rotates.
        iScreenWidth = display.getWidth();

        // If keepConnect has never been set, turn it and btCycle on
        if (misc.getBooleanPref("keepConnect", true) != misc.getBooleanPref("keepConnect", false)) {
            // Reached only when reads with defaults true and false disagree, which happens only
            // while the key is absent; a stored value returns the same either way.
            misc.putBooleanPref("keepConnect", true);
            misc.putBooleanPref("btCycle", true);
        }

        // Set up the Remote
        cDoLicense = new DoLicense();
        // Built last, after the views and prefs, with rtHandler as its message target.
        cDoBluetooth = new DoBluetooth(this, rtHandler);
    }

    public void onStart() {
        super.onStart();

        // The brightness lock is set on each start and released in onStop.
        misc.setBrightLock(misc.getBooleanPref("stayBright"));

        bIsAppStopped = false;
        // Only these states restart on return; in rsConnected, stateMachine only shows the toast
        // and title again, and rsConnecting reconnects to strBtAddress.
        if (ers == remoteState.rsStart || ers == remoteState.rsConnecting || ers == remoteState.rsConnected) {
            stateMachine();
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();

        misc.setBrightLock(false);

        bIsAppStopped = true;
        if (ers == remoteState.rsConnecting || ers == remoteState.rsConnected) {
            // With keepConnect off, the link is dropped while hidden; the state drops back to
            // rsConnecting so onStart reconnects.
            if (!misc.getBooleanPref("keepConnect")) {
                cDoBluetooth.btStop();
                setTextColor(colorRed);
                ers = remoteState.rsConnecting;
            }
        }
    }

    public boolean IsAppStopped() {
        return bIsAppStopped;
    }

    protected void onDestroy() {
        super.onDestroy();

        // Stops the link, the broadcast receiver and any pending emulator data so nothing posts to
        // a destroyed Activity.
        cDoBluetooth.btStop();
        unregisterReceiver(mReceiver);
        btEmuData.removeCallbacks(btEmuDataProc);
    }

    @Override
    /** Handle state after pressing "back" button */
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /*
     * State Machine
     */
    private void stateMachine(remoteState ersNew) {
        // Every transition goes through here so that ers always names the state last acted on.
        ers = ersNew;
        stateMachine();
    }

    /** State Machine to handle all processing */
    private void stateMachine() {
        switch (ers) {
        case rsIdle:
            setTitle(getString(R.string.caption_idle));

            clearScreen();
            break;

        case rsStart:
            // No break at the end of this block, so when Bluetooth is already on, control falls
            // into rsLicCheck.
            if (!bEmulator) {
                // If the adapter is null, then Bluetooth is not supported
                if (btAdapter == null) {
                    misc.msgFinish("Could not find a Bluetooth adaptor on this device");
                    break;
                }

                // Is Bluetooth enabled?
                if (!btAdapter.isEnabled()) {
                    setTitle(getString(R.string.caption_enabling));
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The user's answer returns in onActivityResult as ACTIVITY_ENABLE_BT, which
                    // either finishes or moves to rsLicCheck.
                    startActivityForResult(enableBtIntent, ACTIVITY_ENABLE_BT);
                    break;
                }
            }

        case rsLicCheck:
            setTitle(getString(R.string.caption_lic_check));

            // Errors are shown before acting on the result; the dialog's OK button then uses the
            // same bLicOk, and cancel goes idle.
            final boolean bLicOk = cDoLicense.checkLicense();
            String strError = cDoLicense.getError();
            if (strError.length() == 0) {
                // No errors
                if (bLicOk) {
                    bHasLic = true;
                    stateMachine(remoteState.rsDiscover);
                } else
                    stateMachine(remoteState.rsLicGet);
            } else {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setTitle("License Status");
                dlgAlert.setMessage(strError);
                dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int iBut) {
                        if (bLicOk)
                            stateMachine(remoteState.rsDiscover);
                        else
                            stateMachine(remoteState.rsLicGet);
                    }
                });
                dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        stateMachine(remoteState.rsIdle);
                    }
                });
                dlgAlert.show();
            }
            break;

        case rsLicGet:
            setTitle(getString(R.string.caption_license));

            // Launch the DoLicense activity for user to enter license
            Intent licenseIntent = new Intent(this, DoLicense.class);
            // Results come back as ACTIVITY_LICENSE: OK discovers, cancel goes idle, and
            // RESULT_RETRY comes back here.
            startActivityForResult(licenseIntent, ACTIVITY_LICENSE);
            break;

        case rsDiscover:
            // Launch the Discover Activity to see devices and do scan
            if (bEmulator) {
                // Fake data starts after 100 ms and then repeats every second from btEmuDataProc.
                btEmuData.postDelayed(btEmuDataProc, 100);
                strMeter = "9999";
                stateMachine(remoteState.rsConnected);
            } else {
                setTitle(getString(R.string.caption_scanning));
                Intent deviceIntent = new Intent(this, Discover.class);
                startActivityForResult(deviceIntent, ACTIVITY_GET_DEVICES);
            }
            break;

        case rsBtCycle:
            setTitle(getString(R.string.caption_btcycle));
            break;

        case rsConnecting:
            // Connect to the Meter
            misc.toastShort("Connecting to #" + strMeter);
            setTitle(getString(R.string.caption_connecting));

            // Get Meter ID device
            BluetoothDevice device = btAdapter.getRemoteDevice(strBtAddress);

            // Success is seen later, when the first MESSAGE_DATA arrives; a failure comes back as
            // MESSAGE_BT_DOWN, which retries from rsConnecting.
            cDoBluetooth.connect(device);
            break;

        case rsConnected:
            // Meter connected for data processing
            misc.toastShortForce("Meter #" + strMeter);
            // The toast above is forced, so it shows even if one was just shown.
            setTitle(getString(R.string.caption_connected));
            break;

        }
    }

    @Override
    /** Handles all activity result functions */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTIVITY_ENABLE_BT:
            // Refusing to enable Bluetooth ends the app, since every later state needs it.
            if (resultCode != Activity.RESULT_OK) {
                finish();
            } else {
                stateMachine(remoteState.rsLicCheck);
            }
            break;

        case ACTIVITY_LICENSE:
            // Result from the license activity
            switch (resultCode) {
            // Returning from the license activity goes straight to discovery without passing
            // through rsLicCheck.
            case Activity.RESULT_OK:
                stateMachine(remoteState.rsDiscover);
                break;

            case Activity.RESULT_CANCELED:
                stateMachine(remoteState.rsIdle);
                break;

            case RESULT_RETRY:
                stateMachine(remoteState.rsLicGet);
                break;
            }
            break;

        case ACTIVITY_GET_DEVICES:
            // Result from the Bluetooth device list
            switch (resultCode) {
            case Activity.RESULT_OK:
                // Get the device MAC address, which is the last 17 chars in the
                // View
                String strBtId = data.getExtras().getString(Discover.EXTRA_DEVICE_ADDRESS);
                // Example: "… 00:11:22:33:44:55" gives the 17-character MAC, which rsConnecting
                // later passes to getRemoteDevice.
                strBtAddress = strBtId.substring(strBtId.length() - 17);

                // Any name starting with "SD1000" is meter "1"; all other names take the number
                // from fixed positions.
                if (strBtId.substring(0, 6).equals("SD1000"))
                    strMeter = "1";
                else
                    try {
                        // An 'x' at position 7 means the six characters after it are hex: "00001F"
                        // parses to 31, so strMeter becomes "31".
                        if (strBtId.substring(7, 8).equals("x")) {
                            strMeter = strBtId.substring(8, 14);
                            int iMeter = Integer.parseInt(strMeter, 16);
                            strMeter = Integer.toString(iMeter);
                        } else {
                            // Otherwise positions 7 to 13 are decimal, and parsing drops leading
                            // zeros: "0001234" becomes "1234".
                            strMeter = strBtId.substring(7, 14);
                            int iMeter = Integer.parseInt(strMeter, 10);
                            strMeter = Integer.toString(iMeter);
                        }
                    } catch (NumberFormatException nfe) {
                        // Non-numeric text gives "<unknown>", which then goes through the license
                        // check like any other number.
                        strMeter = "<unknown>";
                    }

                // An unlicensed meter shows a three-way choice: get a license, pick again, or go
                // idle on cancel.
                if (!cDoLicense.isMeter(strMeter) && !(DB && strMeter.equals("1"))) {
                    setTitle("");

                    // No license for this meter, ask options
                    AlertDialog.Builder licDlg = new AlertDialog.Builder(this);
                    licDlg.setTitle("Not licensed for meter " + strMeter);
                    licDlg.setPositiveButton("Get new license", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int iBut) {
                            stateMachine(remoteState.rsLicGet);
                        }
                    });
                    licDlg.setNegativeButton("Select a different meter", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int iBut) {
                            stateMachine(remoteState.rsDiscover);
                        }
                    });
                    licDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dlg) {
                            stateMachine(remoteState.rsIdle);
                        }
                    });
                    licDlg.show();
                } else
                    stateMachine(remoteState.rsConnecting);
                break;

            case Activity.RESULT_CANCELED:
                stateMachine(remoteState.rsIdle);
                break;

            case RESULT_SETUP:
                stateMachine(remoteState.rsIdle);
                // Need to do this after a delay
                Timer timing = new Timer();
                // A Timer runs on its own thread, so the menu is opened back on the UI thread
                // after a 1 ms delay.
                timing.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                openOptionsMenu();
                            }
                        });
                    }
                }, 1);
                break;
            }
        }
    }

    @Override
    /** Called prior to the options menu choices */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While resizing, the menu is refused with a beep so the pattern stays until the timeout.
        if (bDoTextSize) {
            misc.beep(50);
            return false;
        } else {
            // Cleared and inflated again each time, so the items never pile up.
            menu.clear();
            // Inflate the menu from xml.
            getMenuInflater().inflate(R.menu.main, menu);
            return true;
        }
    }

    @Override
    /** Process the menu choices */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.newMeter:
            // bHasLic is set only by rsLicCheck, so this needs a license that passed the check.
            if (!bHasLic) {
                misc.msgOk("License", "No valid license installed.");
                stateMachine(remoteState.rsIdle);
            } else {
                // The current link is stopped before a new scan so two connections never overlap.
                cDoBluetooth.btStop();
                clearScreen();
                stateMachine(remoteState.rsDiscover);
            }
            break;

        case R.id.newLicense:
            cDoBluetooth.btStop();
            clearScreen();
            stateMachine(remoteState.rsLicGet);
            break;

        case R.id.viewLicense:
            String strLic = DoLicense.licenseText();

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle("License");
            dlgAlert.setMessage(strLic);
            dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int iBut) {
                }
            });
            dlgAlert.show();
            break;

        case R.id.textSize:
            doTextSize();
            break;

        case R.id.settings:
            // Launch the Preference Activity
            Intent prefIntent = new Intent(this, SetPreferences.class);
            startActivity(prefIntent);
            break;

        case R.id.about:
            String strVer = "<unknown>";
            try {
                // If the package lookup fails, the version stays "<unknown>".
                strVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            AlertDialog.Builder about = new AlertDialog.Builder(this);
            about.setTitle("About Cyrorix Remote");
            about.setMessage("Version " + strVer + "\nCopyright \u00a9 2012\n" + "Sample Devices Inc.");
            about.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int iBut) {
                }
            });
            about.show();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Handles changing the text size prior to changing it */
    private void doTextSize() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle("Text Size");
        dlgAlert.setMessage("After touching OK, slide finger up screen for bigger, down for smaller. Resizing will timeout after 4 seconds of inactivity.");
        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int iBut) {

                // The timeout starts when OK is tapped; each new touch restarts it in the touch
                // listener.
                tsTimer.postDelayed(tsTimerProc, 4000);

                // Set before the pattern is drawn so incoming data cannot overwrite it.
                bDoTextSize = true;

                String strPattern = "";

                // Add a row of hex digits
                String strRow = "0123456789ABCDEF";

                // Add row for n number of times, separated by newlines
                for (int i = 0; i < NUM_LINES; ++i)
                    strPattern += (i > 0 ? "\n" : "") + strRow;
                // Sixteen rows of the sixteen hex digits show how much text fits at the current
                // size.
                tvData.setText(strPattern);
            }
        });
        dlgAlert.show();
    }

    /** Handle onTouchListener for entire layout */
    private void initTouch(View vw) {
        vw.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent me) {
                if (bDoTextSize) {
                    float fY, fSize;
                    Rect rcText;
                    Paint textPaint;
                    int iWidth;

                    switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each touch restarts the four-second timeout, so resize mode lasts while
                        // the user keeps touching.
                        tsTimer.removeCallbacks(tsTimerProc);
                        tsTimer.postDelayed(tsTimerProc, 4000);

                        fLastY = -1;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        fY = me.getY();

                        // The first move after a touch only sets the baseline, so the jump from
                        // the touch point is ignored.
                        if (fLastY < 0)
                            fLastY = fY;

                        else {
                            // Moving down shrinks the text and moving up grows it, one pixel per
                            // 50 pixels of travel.
                            if (fY > fLastY) {
                                fSize = tvData.getTextSize();
                                // Example: a drag of 120 pixels down from the baseline takes two
                                // steps, leaving fLastY 100 below the start so the rest carries
                                // into the next move.
                                while (fY > fLastY + 50) {
                                    fSize -= 1;
                                    // fSize is only a trial value: if the next step would go below
                                    // 8 px, it beeps and stops without changing, so dragging never
                                    // shrinks the text below 8 px.
                                    if (fSize < 8) {
                                        misc.beep(50);
                                        break;
                                    }
                                    changeTextSize(-1);
                                    fLastY += 50;
                                }
                            } else {
                                while (fY < fLastY - 50) {
                                    changeTextSize(1);
                                    fLastY -= 50;

                                    rcText = new Rect();
                                    textPaint = tvData.getPaint();

                                    final String strTxt = "0123456789ABCDEF";
                                    // Measured after each growth step with the new size on the
                                    // paint, so the check uses the size just applied.
                                    textPaint.getTextBounds(strTxt, 0, strTxt.length(), rcText);
                                    iWidth = rcText.width();

                                    // Stop growing once a row no longer fits the screen
                                    if (iWidth > iScreenWidth) {
                                        // Too wide: it beeps and undoes the last step, so one row
                                        // always fits within iScreenWidth.
                                        misc.beep(50);
                                        changeTextSize(-1);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                return true;
            }
        });
    }

    /** Sets the title in the header bar at the top of the screen */
    private void setTitle(String strTitle) {
        // Example: a caption ending in "#" with strMeter "1234" shows as "…#1234".
        if (strTitle.indexOf('#') >= 0)
            strTitle += strMeter;

        // An empty title shows the app name alone, without the colon.
        if (strTitle.length() == 0)
            tvHeader.setText(getString(R.string.app_name));
        else
            tvHeader.setText(getString(R.string.app_name) + ": " + strTitle);
    }

    /** Clear the screen */
    private void clearScreen() {
        tvData.setText("");
    }

    private void setTextColor(int iColor) {
        // The flag follows from the color, so it stays right whatever color is passed.
        bIsRed = iColor == colorRed;
        tvData.setTextColor(iColor);
    }

    private void changeTextSize(float fChg) {
        // Works in pixels because getTextSize returns pixels and setTextSize applies
        // COMPLEX_UNIT_PX.
        float fSize = tvData.getTextSize() + fChg;
        fSize = setTextSize(fSize);

        // Remember this setting
        misc.putFloatPref("font_size", fSize);
    }

    private float setTextSize(float fSize) {
        // Pixel units match what getTextSize returns, so a saved size restores exactly.
        tvData.setTextSize(TypedValue.COMPLEX_UNIT_PX, fSize);
        return fSize;
    }

    /*
     * Watch for Bluetooth adapter state changes
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter's current state is read rather than the intent, so any broadcast acts on
            // the state at that moment.
            if (BluetoothAdapter.STATE_TURNING_OFF == btAdapter.getState()) {
                if (ers != remoteState.rsBtCycle)
                    // User must have clicked Bluetooth disable button
                    finish();
            } else if (BluetoothAdapter.STATE_OFF == btAdapter.getState()) {
                // During a cycle, the handler's disable() leads here, and turning the adapter back
                // on leads to STATE_ON below.
                if (ers == remoteState.rsBtCycle)
                    // Bluetooth cycle: turn it back on
                    btAdapter.enable();
            } else if (BluetoothAdapter.STATE_ON == btAdapter.getState()) {
                // Once the cycled adapter is on again, the connection restarts from rsConnecting
                // with the same address.
                if (ers == remoteState.rsBtCycle)
                    // Do this when we turn bluetooth back on. Its a reset
                    stateMachine(remoteState.rsConnecting);
            }
        }
    };

    /*
     * Text size timer over, end resizing and clear the screen
     */
    private Runnable tsTimerProc = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag lets data and the menu return; the screen is cleared so the
            // pattern does not linger.
            bDoTextSize = false;
            clearScreen();
            // If the scan state was current, discovery is launched again.
            if(ers==remoteState.rsDiscover)
                stateMachine(remoteState.rsDiscover);
        }
    };

    /*
     * Emulate data from Bluetooth
     */
    private Runnable btEmuDataProc = new Runnable() {
        @Override
        public void run() {
            String str = "12345678";

            // The fake line goes through rtHandler like real data, so the progress bar and state
            // change behave the same.
            rtHandler.obtainMessage(MESSAGE_DATA, str).sendToTarget();

            // Reschedules itself every second until onDestroy removes it.
            btEmuData.postDelayed(btEmuDataProc, 1000);
        }
    };
}
