/*
 * Static helpers built around one Remote activity, which init stores together with a screen wake
 * lock and the default shared preferences. init must run before any other method, since every
 * other helper reads those fields and would throw NullPointerException while they are null. The
 * helpers cover the screen wake lock, modal dialogs, preference reads and writes, throttled toasts
 * and an alarm beep. Apart from the activity, the state they share is the last toast time and one
 * lazily built tone generator.
 */
package com.Cyrorix.Remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Date;

public class misc {
	private static Remote mainThis = null;
	private static PowerManager.WakeLock BrightLock = null;
	private static SharedPreferences prefs;

	/**
	 * Throwing here keeps the class from being instantiated, even by reflection.
	 */
	private misc() {throw new AssertionError();}

	public static void init(Remote rT) {
		mainThis = rT;
		// FULL_WAKE_LOCK keeps the screen on at full brightness while held; it is only created
		// here and is acquired later by setBrightLock.
		BrightLock = 
				((PowerManager)mainThis.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		prefs = PreferenceManager.getDefaultSharedPreferences(mainThis.getBaseContext());
	}

	// Release and lock screen from dimming while  running
	public static void setBrightLock(boolean bSet) {
		if(!bSet) {
			// Wake locks are reference-counted by default, so looping until isHeld is false drops
			// every outstanding acquire, not just one.
			while(BrightLock.isHeld())
				BrightLock.release();
		} else {
			// Acquiring only when not held keeps the count at one.
			if(!BrightLock.isHeld()) BrightLock.acquire();
		}
	}
	
	// Finish program...
	public static void msgFinish(String strMsg) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mainThis);
		dlgAlert.setTitle(mainThis.getString(R.string.long_app_name));
		dlgAlert.setMessage(strMsg);
		dlgAlert.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int iBut) {
					// The OK button ends the activity.
					mainThis.finish();
				}
			});
		dlgAlert.show();
		return;
	}
	
	// Simple message...
	public static void msgOk(String strTtl, String strMsg) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mainThis);
		dlgAlert.setTitle(strTtl);
		dlgAlert.setMessage(strMsg);
		dlgAlert.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int iBut) {
					//Nothing to do...
				}
			});
		dlgAlert.show();
		return;
	}
	//  TODO: License Day - Ugly... Fix Me.
	// ****************************************************
	// Days since 1970-01-01 (local time), rounded to the nearest day
	public static int licenseDay() {
		// The deprecated constructor counts years from 1900 and uses local midnight, so the start
		// is shifted by the time zone offset.
		Date dStt = new Date(70,0,1);
		Date dNow = new Date();
		long lStt = dStt.getTime()/1000;
		long lNow = dNow.getTime()/1000;
		// Adding half a day before integer division rounds to the nearest day: a difference of
		// 129600 s (1.5 days) gives (129600 + 43200) / 86400 = 2.
		return (int)((lNow - lStt + 86400/2) / 86400);
	}
	
	// ****************************************************
	// ------- Settings (persistance)
	// ****************************************************
	public static SharedPreferences getPrefs() {
		// Returns null if init has not run.
		return prefs;
	}
	public static void putBooleanPref(String strPref, boolean bVal) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(strPref, bVal);
		// commit writes synchronously before returning, and its boolean result is ignored.
		edit.commit();
	}
	public static boolean getBooleanPref(String strPref) {
		return getBooleanPref(strPref, false);
	}
	public static boolean getBooleanPref(String strPref, boolean bDef) {
		return prefs.getBoolean(strPref, bDef);
	}
	public static void putIntPref(String strPref, int iVal) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(strPref, iVal);
		edit.commit();
	}
	public static int getIntPref(String strPref) {
		// A stored -1 and a missing key both read as -1.
		return getIntPref(strPref, -1);
	}
	public static int getIntPref(String strPref, int iDef) {
		return prefs.getInt(strPref, iDef);
	}
	public static void putFloatPref(String strPref, float fVal) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putFloat(strPref, fVal);
		edit.commit();
	}
	public static float getFloatPref(String strPref) {
		// As with ints, a stored -1 cannot be told apart from a missing key.
		return getFloatPref(strPref, -1);
	}
	public static float getFloatPref(String strPref, float fDef) {
		return prefs.getFloat(strPref, fDef);
	}
	public static void putStringPref(String strPref, String strVal) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(strPref, strVal);
		edit.commit();
	}
	public static String getStringPref(String strPref) {
		return getStringPref(strPref, "");
	}
	public static String getStringPref(String strPref, String strDef) {
		return prefs.getString(strPref, strDef);
	}
	
	// ****************************************************
	// ------- Short Toasts (limited to one per 4 Sec!)
	// ****************************************************
	private static long lLastToast = 0;
	
	public static void toastShort(String strMsg) {
		toastIt(false, Toast.LENGTH_SHORT, strMsg);
	}
	public static void toastShortForce(String strMsg) {
		toastIt(true, Toast.LENGTH_SHORT, strMsg);
	}
	public static void toastLong(String strMsg) {
		toastIt(false, Toast.LENGTH_LONG, strMsg);
	}
	public static void toastLongForce(String strMsg) {
		toastIt(true, Toast.LENGTH_LONG, strMsg);
	}
	private static void toastIt(boolean bForce, int iLen, String strMsg) {
		// elapsedRealtime is monotonic and ignores wall-clock changes, so the throttle survives
		// time adjustments.
		long lNow = SystemClock.elapsedRealtime();
		// Forced toasts skip only the interval check, never the stopped-app check, and they still
		// reset the timer. Example: last shown at 10000 ms, a call at 13000 is dropped (3000 is
		// not over 4000), one at 14001 shows.
		if(!mainThis.IsAppStopped() && (bForce || lNow - lLastToast > 4000)) {
			Toast.makeText(mainThis.getApplicationContext(), strMsg, iLen).show();
			lLastToast = lNow;
		}
	}

	// ****************************************************
	// ------- Beep
	// ****************************************************
	// One generator for every beep, as each one holds audio resources until released
	private static ToneGenerator tgBeep = null;

	public static void beep(int iMs) {
		// Created on the first beep at full volume on the alarm stream, then reused for later
		// beeps.
		if(tgBeep == null) tgBeep = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
		// The tone stops by itself after iMs milliseconds.
		tgBeep.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, iMs);
	}
}
