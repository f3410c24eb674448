/*
 * Shows two lists, the bonded devices, filled once in onCreate, and the devices a scan reports,
 * and finishes with the chosen row as its result. Both lists share one click listener. It ignores
 * rows without a newline and otherwise cancels any scan and returns the row under
 * EXTRA_DEVICE_ADDRESS with RESULT_OK. The scan button clears the found list and restarts
 * discovery. mReceiver is registered in onCreate for both the found and finished broadcasts and
 * unregistered in onDestroy; it fills that list and restores the title. Every adapter call goes
 * through Remote.btAdapter, so it must not be null when this activity is created.
 */
package com.Cyrorix.Remote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Set;

/** Lists the paired Bluetooth devices and those a scan finds, and returns the chosen one */
public class Discover extends Activity {

    // Extra that holds the chosen row: device name, newline, 17-character address
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Each row is "name\naddress". aaPaired is filled only in onCreate, and aaNew only by
     * doDiscovery and mReceiver.
     */
    private ArrayAdapter<String> aaPaired;
    private ArrayAdapter<String> aaNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_list);

        // Back returns no device
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
            }
        });

        // Both adapters hold plain strings in the device_name row layout, so the click listener
        // can read a row back with getItemAtPosition and cast it to String.
        aaPaired = new ArrayAdapter<String>(this, R.layout.device_name);
        aaNew = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView lvPaired = (ListView) findViewById(R.id.paired_devices);
        lvPaired.setAdapter(aaPaired);
        lvPaired.setOnItemClickListener(deviceClick);

        ListView lvNew = (ListView) findViewById(R.id.new_devices);
        lvNew.setAdapter(aaNew);
        lvNew.setOnItemClickListener(deviceClick);

        // Register for broadcasts when a device is found and when discovery has finished
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // One receiver serves both actions, and onReceive treats any action other than
        // ACTION_FOUND as the end of a scan.
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // String concatenation turns a null name into the text null, so the row still has its
        // newline and address.
        Set<BluetoothDevice> setPaired = Remote.btAdapter.getBondedDevices();
        for (BluetoothDevice device : setPaired)
            aaPaired.add(device.getName() + "\n" + device.getAddress());
        // With no bonded devices, the placeholder row has no newline, so deviceClick ignores a
        // click on it.
        if (setPaired.isEmpty())
            aaPaired.add(getString(R.string.none_paired));
    }

    /**
     * Any scan still running is cancelled before the receiver is unregistered, so discovery does
     * not outlive this screen. The unregister pairs with the two registrations in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();

        Remote.btAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.discover, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than returnSetup gets the default handling.
        if (item.getItemId() != R.id.returnSetup)
            return super.onOptionsItemSelected(item);

        // Remote opens its own options menu on this result
        setResult(Remote.RESULT_SETUP);
        finish();
        return true;
    }

    /** Scan for devices that are not paired yet */
    private void doDiscovery() {
        // The title says scanning until ACTION_DISCOVERY_FINISHED arrives, and the found list is
        // emptied so that each scan starts fresh.
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        aaNew.clear();

        // A scan that is already running is cancelled first, so pressing the button again restarts
        // discovery rather than adding to it.
        if (Remote.btAdapter.isDiscovering())
            Remote.btAdapter.cancelDiscovery();
        Remote.btAdapter.startDiscovery();
    }

    /** A chosen device ends discovery and goes back to Remote */
    private final AdapterView.OnItemClickListener deviceClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int iPos, long lId) {
            // Every row in either list was added as a String, so this cast holds for both lists.
            String strInfo = (String) av.getItemAtPosition(iPos);

            // The none_paired and none_found rows are no device
            if (strInfo.indexOf('\n') < 0)
                return;

            // Ends the scan now, at the moment of choice, rather than leaving it to onDestroy.
            Remote.btAdapter.cancelDiscovery();

            Intent intent = new Intent();
            // The extra carries the whole row, so a reader of the result gets both the name and
            // the address and must split them at the newline.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, strInfo);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /*
     * Lists each device found that is not paired, and ends the scan
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bonded devices are skipped because the paired list already shows them.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                    aaNew.add(device.getName() + "\n" + device.getAddress());
            } else {
                // This branch handles ACTION_DISCOVERY_FINISHED, the only other registered action.
                // If the scan found no unbonded device, the none_found row is added, so the list
                // is never empty after a scan ends.
                setTitle(R.string.select_device);
                if (aaNew.getCount() == 0)
                    aaNew.add(getString(R.string.none_found));
            }
        }
    };
}
