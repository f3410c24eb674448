/*
 * Keeps one Bluetooth serial link to a chosen device on a background daemon thread and turns its
 * bytes into text frames for the main thread. connect starts ReadThread, which waits until five
 * seconds after the last close, opens an insecure RFCOMM socket and connects, then polls the input
 * and cuts the text at each 0x0C, sending every non-empty frame as MESSAGE_DATA. All link state is
 * static and so shared by every instance. btStop clears bEnabled, and btDown reports
 * MESSAGE_BT_DOWN only while bEnabled is still set, so a requested stop ends silently while a
 * failure is reported.
 */
package com.Cyrorix.Remote;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class DoBluetooth
{
	private static boolean DB = false;
	private static String TAG = "Remote";
	
	private final Handler rtHandler;			// Handler to talk to main thread
	private static ReadThread btReadThread;		// Reads data from device
	private static BluetoothDevice btDevice;	// The selected device
	private static BluetoothSocket socBt;		// The socket
	private static InputStream inStream;		// Stream for input

	/**
	 * Clearing it both asks the read thread to stop and keeps it from sending failure messages.
	 */
	private static boolean bEnabled;	// Set while Bluetooth connection is enabled
	private static boolean bFirstFf;	// Set if first 0x0C has been received
	private static long lLastAttempt;	// Time of last attempt to connect
	
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the
	 * constructing thread and btTimerProc runs there.
	 */
	private Handler btTimer;

	// Serial Port Profile UUID
	private static final UUID MY_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

	private class ReadThread extends Thread
	{
		@Override
		public void run() 
		{
			setName( "ReadThread" );
			
			// Don't allow connection less than 5 seconds since previous one
			long lNow = SystemClock.elapsedRealtime();
			// lNow is advanced by each sleep instead of being reread, so only slept time counts; a
			// close 2 s ago costs about twelve 250 ms sleeps.
			while( lNow - lLastAttempt < 5000 )
			{
				try { sleep( 250 ); lNow += 250; } catch( InterruptedException e ) {}
			}
			
			if( Remote.btAdapter.isDiscovering() )
			{
				Remote.btAdapter.cancelDiscovery();
			}
			
			// Create an insecure RFCOMM socket, via reflection on older API levels
			try
			{
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 )
				{
					socBt = btDevice.createInsecureRfcommSocketToServiceRecord( MY_UUID );
				}
				else
				{
					// On older API levels the method is reached by reflection and RFCOMM channel 1
					// is used directly instead of a lookup by UUID.
					Method bt;
					bt = btDevice.getClass().getMethod( "createInsecureRfcommSocket",
							new Class[] {int.class} );
					socBt = (BluetoothSocket)bt.invoke( btDevice, 1 );
				}
			}
			catch( Exception e )
			{
				btReadThread = null;
				// A stopped connection ends quietly; the dialog belongs to the main thread
				if( bEnabled ) rtHandler.post( new Runnable()
				{
					@Override
					public void run() { misc.msgFinish( "Unable to create Bluetooth socket" ); }
				} );
				return;
			}

			try
			{
				// Start a timer that notifies the handler if connecting takes over ten seconds
				if( misc.getBooleanPref( "btCycle" ) )
				{
					// The callback is removed whether connect succeeds or fails, so it fires only
					// while connect is still blocked after 10 s.
					btTimer.postDelayed( btTimerProc, 10000 );
				}
				// Blocks until connected or failed
				socBt.connect();
				btTimer.removeCallbacks( btTimerProc );
			}
			catch( IOException e ) 
			{ 
				btTimer.removeCallbacks( btTimerProc );
				btDown();
				return;
			}
			
			try
			{
				inStream = socBt.getInputStream();
			}
			catch( IOException e ) { misc.msgFinish( "Unable to create Bluetooth input stream" ); return; }

			String strData = "";
			byte[] buffer = new byte[256];
			bFirstFf = false;
			lNow = SystemClock.elapsedRealtime();
			// lLastRead starts 4 s ahead, so the 5 s idle test ends a fresh link only after 9 s
			// without data, and after 5 s once data has flowed.
			long lLastRead = lNow + 4000;

			// Watch for and handle incoming messages
		    try
		    {
				while( true )
				{
					lNow = SystemClock.elapsedRealtime();
					while( true )
					{
						if( inStream == null ) { btDown(); return; }
						// available() is polled so that read never blocks, and a stop request or
						// idle timeout is seen within 250 ms.
						int iCnt = inStream.available();
						if( iCnt > 0 )
						{
							int bytes = inStream.read( buffer, 0, 256 );
							String strAdd = new String( buffer, 0, bytes );
							strData += strAdd;
							break;
						}
						if( !bEnabled )  {btDown(); return; } // Finish here if disable is requested
						try { sleep( 250 ); lNow += 250; } catch( InterruptedException e ) {}

						// Don't hold a connection without data for more than 5 seconds
						if( lNow > lLastRead + 5000 )
						{
							btDown();
							return;
						}
					}
					lLastRead = SystemClock.elapsedRealtime();
					// Each 0x0C that has come in ends a frame, several may come in one read
					int iFf;
					// Example on a fresh link: with strData ab<0x0C>XY<0x0C><0x0C>Z, the first
					// pass drops ab, the next sends XY, the empty frame is skipped, and Z stays
					// buffered until its own 0x0C arrives.
					while( (iFf = strData.indexOf( 0x0C )) >= 0 )
					{
						// Data up to and including the first 0x0C is discarded
						if( !bFirstFf )
						{
							bFirstFf = true;
							strData = strData.substring( iFf+1 );
						}
						else
						{
							if( iFf > 0 )
							{
								String str = strData.substring( 0, iFf );
								rtHandler.obtainMessage( Remote.MESSAGE_DATA, str ).sendToTarget();	// Data received
							}
							strData = strData.substring( iFf+1 );
						}
					}
				}
		    }
		    catch( IOException e )
		    {
		    	btDown();
		    }
		}
	} 

	/**
	 * Constructor
	 * @param vContext - application context
	 * @param vHandler - handler to transfer strings from readThread to UI
	 */
	public DoBluetooth( Context vContext, Handler vHandler )
	{
		if( BuildConfig.DEBUG ) { DB = true; TAG = "Remote"; }
		btTimer = new Handler();

		rtHandler = vHandler;
	}
	
	/** Open a client connection to a Bluetooth server */
	public synchronized void connect( BluetoothDevice device ) 
	{
		// Don't connect a second time
		if( btReadThread == null )
		{
			// Indicate that port is good (used on thread exit for error indication)
			bEnabled = true;
	
			// Cache the device args for use during thread
			btDevice = device;
	
			// Create the receive thread
			btReadThread = new ReadThread();
			// A daemon thread does not keep the process alive while it blocks in connect.
			btReadThread.setDaemon( true );
			btReadThread.start();
		}
	}

	/** Terminate the connection (normal termination) */
	public synchronized void btStop() 
	{
		// The thread sees the cleared flag at its next idle poll and calls btDown, which then
		// sends no MESSAGE_BT_DOWN.
		bEnabled = false;
	}

	/** Cleanup when thread shuts down (communication error result) */
	private synchronized void btDown() 
	{
		// Clearing the thread reference first lets a later connect start a new thread.
		btReadThread = null;
		
		closeSocket();
		
		if( bEnabled )
		{
			bEnabled = false;
			
    		// Indicate disconnect to the main thread
			rtHandler.obtainMessage( Remote.MESSAGE_BT_DOWN ).sendToTarget();
		}
	}
	
	/** Close the socket resource(s) and set time of close */
	private synchronized void closeSocket()
	{
		if( inStream != null )
		{
			try { inStream.close(); } catch( IOException e ) {}
			inStream = null;
		}
		if( socBt != null )
		{
			try { socBt.close(); } catch( IOException e ) {}
			socBt = null;
		}
		
		// Always remember the time of the last close for initial connection repeat control
		lLastAttempt = SystemClock.elapsedRealtime();
	}

    /**
     * Runs on the btTimer thread and tells the main thread that a connect attempt has taken longer
     * than 10 s.
     */
    private Runnable btTimerProc = new Runnable()
	{ 
		@Override
		public void run() 
		{
			rtHandler.obtainMessage( Remote.MESSAGE_BT_CYCLE ).sendToTarget();	// Connect timeout
		}
	};
}
