/*
 * Asks for a license key, downloads the license text over HTTP, stores its lines through misc
 * preferences, then decodes and validates them into a map of license fields and authorized meter
 * IDs. On OK the dialog runs readLicense and then checkLicense and sets the activity result:
 * RESULT_OK with bHasLic set, RESULT_FIRST_USER after everything is cleared, or RESULT_OK with a
 * near-expiry warning shown. DecodeInt and DecodeStr read lines in sequence and share a cursor, a
 * running key and a line counter held in instance fields. The map, key name and text are static,
 * so isMeter, getKeyInt and licenseText see the last successful check.
 */
package com.Cyrorix.Remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class DoLicense extends Activity
{
	private static boolean DB = false;
	private static String TAG = "Remote";

	private static String strError = "";		// Error text
	/**
	 * Holds license fields by name, and each authorized meter ID as its decimal text mapped to
	 * "X".
	 */
	private static HashMap<String, String> mapLic = new HashMap<String, String>();
	private static String strLicName = "";
	private static String strLicense = "";
	private String[] astrLic = null;
	/**
	 * Cursor and running decoder state; a decode is only right from these initial values, so an
	 * instance can decode a license only once.
	 */
	private int	iPos = 0;
	private int iKey = 37;
	private int iMix = 0;
	private int iLineNum = 1;

	public DoLicense()
	{
		if( BuildConfig.DEBUG ) { DB = true; TAG = "Remote"; }
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setResult( RESULT_CANCELED );
		
		// Initialize UI and button handlers
		AlertDialog.Builder licDlg = new AlertDialog.Builder( this );
		
		final EditText input = new EditText( this );
		licDlg.setTitle( "Enter License Key" );
		licDlg.setView( input );
		
		licDlg.setPositiveButton( "OK", 
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dlg, int iButton )
					{
						String strKey = input.getText().toString().trim();
						boolean bLicOk = readLicense( strKey );
						if( bLicOk ) bLicOk = checkLicense();
						// checkLicense can return true with a non-empty strError, which is the
						// near-expiry warning and leads to the last branch.
						if( bLicOk && strError.length() == 0 )
						{
							Remote.bHasLic = true;
							setResult( RESULT_OK );
							finish();
						}
						else if( !bLicOk )
						{
							setResult( RESULT_FIRST_USER );
							noLicense();
							showError();
						}
						else
						{
							setResult( RESULT_OK );
							showError();
						}
					}
				}
			);
		licDlg.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dlg )
					{
						// User cancelled
						finish();
					}
				}
			);
		
		licDlg.show();
	}

	public String getError() { return strError; }

	/**
	 * Show the error string from the latest operation and quit
	 */
	private void showError()
	{
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder( this );
		dlgAlert.setTitle( "License Status" );
		dlgAlert.setMessage( strError );
		dlgAlert.setPositiveButton( "OK", 
				new DialogInterface.OnClickListener() 
		        {
		            public void onClick( DialogInterface dialog, int buttonId ) 
		            {
		            	finish();
		            }
		        } );
		dlgAlert.show();
	}
	
	private void noLicense()
	{
		// Setting LicLen to 0 makes a later checkLicense fail its length test before it reads any
		// lines.
		mapLic.clear();
		astrLic = null;
		strLicense = "";
		misc.putIntPref( "LicLen", 0 );
		Remote.bHasLic = false;
	}
	
	/******************************************************************************
	 * 
	 * readLicense - Download the license and store its lines in preferences
	 * 
	 *****************************************************************************/
	private boolean readLicense( String strKey )
	{
		if( strKey.length() == 0 ) { strError = "Please enter the license key"; return false; }
		InputStream inLic;
		String strUrl = "http://www.licensehost.example/license/"+strKey+".alc";
		inLic = null;

		try
		{
		    URLConnection conLic = new URL( strUrl ).openConnection();

		    if( !(conLic instanceof HttpURLConnection) )
		    	throw new IOException( "Not an HTTP connection" );

            HttpURLConnection httpConn = (HttpURLConnection)conLic;
            httpConn.setAllowUserInteraction( false );
            httpConn.setInstanceFollowRedirects( true );
            httpConn.setRequestMethod( "GET" );
            httpConn.connect();
            int iResp = httpConn.getResponseCode();
        
            // Any status other than 200 leaves inLic null, which ends in the "Cannot find license"
            // error.
            if( iResp != HttpURLConnection.HTTP_OK )
            	inLic = null;
	        else
	        	inLic = httpConn.getInputStream();
		}
		catch( IOException e ) { strError = "Network error getting\n"+strUrl+"\n"+e.toString(); return false; }

		if( inLic != null )
		{
			InputStreamReader isr = new InputStreamReader( inLic );
			int charRead;
			String strLic = "";
			char[] inputBuffer = new char[2000];
			try
			{
				while( (charRead = isr.read( inputBuffer))>0 )
				{
					String readString = String.copyValueOf( inputBuffer, 0, charRead );
					strLic += readString;
				}
				inLic.close();
			}
			catch( IOException e ) { strError = "License read error.\n"+e.toString(); return false; }
			// Lines must be split by CR LF; 12 lines are stored as lic0 to lic11 plus an empty
			// lic12 with LicLen 13, and checkLicense requires that trailing empty line.
			String[] aStr = strLic.split( "\r\n" );
			misc.putStringPref( "licName", strKey );
			int iLen = aStr.length;
			int i;
			for( i=0; i<iLen; i++ )
				misc.putStringPref( "lic"+i, aStr[i] );
			misc.putStringPref( "lic"+i, "" );
			misc.putIntPref( "LicLen", iLen+1 );
			return true;
		}
		strError = "Cannot find license \""+strKey+"\"";
		return false;
	}	

	/******************************************************************************
	 * 
	 * checkLicense - Check the license
	 * 
	 *****************************************************************************/
	public boolean checkLicense()
	{
		strError = "";
		strLicName = misc.getStringPref( "licName", "" );

		try
		{	
			String strLic = "";
			// -1 means nothing was ever stored; this fails with strError left empty.
			int iLicLen = misc.getIntPref( "LicLen", -1 );
			if( iLicLen < 0 ) throw new Exception();
			if( iLicLen < 10 ) { strError = "Not a valid license"; throw new Exception(); }
			astrLic = new String[iLicLen];
			for( int i=0; i<iLicLen; i++ )
			{
				String strLine = misc.getStringPref( "lic"+i, "" );
				astrLic[i] = strLine;
			}
			
			// Index 0 must match the version header exactly and index 1 is skipped; the two
			// integers after them are ignored but are still checked and still advance the key
			// state.
			String strVer = astrLic[iPos++];
			iPos++;		// Skip the second header line
			if( !strVer.equals( "V2: Cyrorix Android license file" ) )
			{
				strError = "Invalid or corrupted license";
				throw new Exception();
			}
			DecodeInt();	// Unused value
			DecodeInt();	// Unused value
			
			// Process each line of the license - and use to fill license-specific elements
			int iLen = astrLic.length;
			mapLic.clear();
			// An entry may span several lines; one without '=' makes substring throw, which the
			// catch turns into no license, and the key "meters" starts the meter list.
			while( iPos < iLen && astrLic[iPos].length() > 0 )
			{
				String str = DecodeStr();
				strLic += str + "\n";
				int iEq = str.indexOf( '=' );
				String strKey = str.substring( 0, iEq );
				if( strKey.equals( "meters" ) ) break;	// Start of the meter list
				String strVal = str.substring( iEq+1 );
				mapLic.put( strKey, strVal );
			}

			// Save the device ID's that are authorized for this customer - in a hashtable
			//   for quick lookup
			while( iPos < iLen && astrLic[iPos].length() > 0 )
			{
				// Each meter ID takes exactly one line.
				int iMeter = DecodeInt();
				String strKey = ""+iMeter;
				strLic += strKey+"\n";
				mapLic.put( strKey, "X" );
			}
			// Decoding must stop exactly on the final empty line; running off the end or leaving
			// lines after it is rejected.
			if( iPos+1 != iLen || astrLic[iPos].length() != 0 )
			{
				strError = "Invalid or corrupted license";
				throw new Exception();
			}
			strLicense = strLic;
		}
		catch( Exception e ) { noLicense(); return false; }
		
		// Test for nearly expired license
		int iExpire = getKeyInt( "Expire" );
		// An Expire that is missing or not a number is 0 and skips the test. With Expire 100 and
		// day 95, strError becomes "License expires in 5 days" and true is returned; at day 101
		// false is returned and onClick calls noLicense.
		if( iExpire != 0 )
		{
			int iNow = misc.licenseDay();
			if( iNow > iExpire ) { strError = "License has expired"; return false; }
			if( iNow + 14 > iExpire )
			{
				int iDays = iExpire - iNow;
				strError = "License expires in "+iDays+" day"+(iDays==1?"":"s");
			}
		}
		return true;
	}
	
	/******************************************************************************
	 * 
	 * licenseText - Return the license contents in text form
	 * 
	 *****************************************************************************/
	public static String licenseText()
	{
		return strLicense.length()==0 ? "No valid license available" :	
								"Key = " + strLicName + "\n" + strLicense;
	}

	/******************************************************************************
	 * 
	 * isMeter - Return true if the meter is authorized in the license
	 * 
	 *****************************************************************************/
	public boolean isMeter( String strMeter )
	{
		String strValue = mapLic.get( strMeter );
		return strValue!=null && strValue.equals( "X" );
	}

	/******************************************************************************
	 * 
	 * getKeyInt - Return the integer values in the license matching a key
	 * 
	 *****************************************************************************/
	public int getKeyInt( String strKey )
	{
		// Missing and non-numeric values both come back as 0, the same as a stored 0.
		if( !mapLic.containsKey( strKey ) ) return 0;
		try { return Integer.parseInt( mapLic.get( strKey ) ); }
		catch( NumberFormatException e ) { return 0; }
	}

	/******************************************************************************
	 * 
	 * getKeyString - Return the String values in the license for a key
	 * 
	 *****************************************************************************/
	public String getKeyString( String strKey )
	{
		return !mapLic.containsKey( strKey ) ? "" : mapLic.get( strKey );
	}

	/******************************************************************************
	 * 
	 * DecodeStr - Process several lines of license, decoding to get a string
	 * 
	 *****************************************************************************/
	private String DecodeStr() throws Exception
/*
 * Fetch numbers from the license until one of their bytes is zero
 */
	{
		String accum = "";
		for(;;)
		{
			// Read all 32-bits of the word, bail out at the first zero byte
			int	word = DecodeInt();
			for( int i=0; i<4; i++ )
			{
				// Bytes are taken from the low end first, so the word 0x00636261 adds 0x61, 0x62
				// and 0x63 and then stops at the zero; a word with no zero byte adds four
				// characters and the next line is read.
				int ch = word & 0xff;
				if( ch==0 ) return accum;
				word >>= 8;
				accum += (char)ch;
			}
		}
	}

	/***********************************************************************************
	 * 
	 * DecodeInt - Process a single line of license text to decode a 32-bit integer
	 * 
	 **********************************************************************************/
	private int DecodeInt() throws Exception
	{
		// Get the next license line
		if( iPos >= astrLic.length ) { strError = "Invalid or corrupted license"; throw new Exception(); }
		// Each line holds five space-separated words; the first only feeds the checksum, and the
		// other four become the bytes of the result, most significant first.
		String strLine = astrLic[iPos++];
		String[] astrWords = strLine.split( " " );
		if( astrWords.length != 5 ) { strError = "Invalid or corrupted license"; throw new Exception(); }

		// Decode 5 words into a single integer to return
		int iCnt = 0;
		// The counter starts at 1 and rises with every line decoded, so a line passes the check
		// only at its own position.
		int iChkSum = iLineNum++;
		int	iVal = 0;
		for( int i=0; i<5; i++ )
		{
			String strWord = astrWords[i];
			char[] aChars = strWord.toCharArray();
			int iByte = 0;
			int iMul = 1;
			for( char ch : aChars )
			{
				// A word's value is the sum of each character's offset from 0x60 times its 1-based
				// position, minus 30; "ab" gives 1*1 + 2*2 - 30 = -25.
				int iChar = ch - 0x60;
				iByte += iChar * iMul;
				iMul++;
			}
			iByte -= 30;
			iChkSum += iByte;
			iCnt++;
			if( iCnt > 1 )
			{
				iByte = DecodeWrap( iByte );
				iVal = (iVal << 8) + iByte;
				NextWrap( iByte );
			}
		}
		
		// Check for checksum validity
		iChkSum &= 0xff;
		// The counter plus the five word values must have 0xff as their low 8 bits; a counter of 1
		// with values summing to 254 passes.
		if( iChkSum != 0xff )
		{ strError = "Invalid or corrupted license"; throw new Exception(); }
		return iVal;
	}
	
	/***********************************************************************************
	 * 
	 * DecodeWrap - Shift based on current state
	 * 
	 **********************************************************************************/
	private int DecodeWrap( int iByte )
	{
		// With key 37, a value of 40 gives 3 and a value of 10 gives -27 & 0xff = 229.
		iByte -= iKey;
		iByte &= 0xff;
		return iByte;
	}

	/***********************************************************************************
	 * 
	 * NextWrap - Increment state based on data
	 * 
	 **********************************************************************************/
	private void NextWrap( int iByte )
	{
		// Starts as 0
		iMix += 0x25;		// Mix steps by 0x25
		// iMix steps through 0x25, 0x4A and so on modulo 256 whatever the data, while iKey also
		// adds the decoded byte; from the start, byte 3 gives iMix 37 and iKey 37 + 37 + 3 = 77.
		iMix &= 0xff;
		iKey += iMix;
		iKey += iByte;
		iKey &= 0xff;
	}
}
