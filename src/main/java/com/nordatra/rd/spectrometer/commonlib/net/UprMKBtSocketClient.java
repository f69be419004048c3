/*
 * Keeps one process-wide Bluetooth helper that lists bonded spectrometer devices and starts each
 * device command on its own thread. The first getInstance call builds it from an Activity: it asks
 * for Bluetooth to be turned on if it is off, registers a receiver for discovery results, and
 * seeds discoveredDevices with the bonded devices. refreshBondedDevice fills the shared static
 * arrayAdapter with name-and-address strings, and checkIfLatestConnectedBleAlive searches those
 * strings for mBtAddress. Each trigger method wraps one COMMAND in a UprMKBtSocketThread, passing
 * mBtAddress once it is set.
 */
package com.nordatra.rd.spectrometer.commonlib.net;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient.TelnetStateHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class UprMKBtSocketClient {
    static final boolean DEBUG = false;
    //Bluetooth
    public static int REQUEST_ENABLE_BT = 9090;
    BluetoothAdapter mBluetoothAdapter;
    Activity act;
    /**
     * The single instance. getInstance keeps the Activity from its first call and ignores the
     * Activity given later.
     */
    static UprMKBtSocketClient myClient = null;
    /**
     * Static, so every caller sees the same listing. Each entry is a device name, a line break,
     * then its address.
     */
    public static ArrayAdapter<String> arrayAdapter = null;

    ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
    /**
     * Address of the device to use. Empty means none, and each command's thread then picks a
     * bonded device by name itself.
     */
    public static String mBtAddress = "";

    public static UprMKBtSocketClient getInstance(Activity act) {
        if (myClient == null) {
            myClient = new UprMKBtSocketClient(act);
        }
        return myClient;
    }

    public void triggerGetStatus(Context context, TelnetStateHandle tnHdle, String app){
        triggerBluetoothCommand(context, tnHdle,
                UprMKSocketClient.COMMAND.STATUS, app);
    }

    public void triggerDarkCalibration(Context context, TelnetStateHandle tnHdle, String app){
        triggerBluetoothCommand(context, tnHdle,  UprMKSocketClient.COMMAND.DARK, app);
    }

    public void triggerMeasurement(Context context, TelnetStateHandle tnHdle, String app){
        triggerBluetoothCommand(context, tnHdle,  UprMKSocketClient.COMMAND.MEASURE, app);
    }

    public void triggerSetTime(Context context, TelnetStateHandle tnHdle, String app){
        triggerBluetoothCommand(context, tnHdle,  UprMKSocketClient.COMMAND.SETTIME, app);
    }

    /**
     * True only if mBtAddress is non-empty and appears inside one of the arrayAdapter entries. It
     * checks the listing from the last refreshBondedDevice call, not a live connection, and is
     * false if that method was never called.
     */
    public boolean checkIfLatestConnectedBleAlive(){
        boolean isAcive = false;
        String tmpAddr = null;
        if (arrayAdapter != null && mBtAddress != null &&
                mBtAddress.compareTo("") != 0) {
            int btcount = arrayAdapter.getCount();

            for(int i = 0; i < btcount; i++) {
                tmpAddr = arrayAdapter.getItem(i);

                if (tmpAddr.indexOf(mBtAddress) != -1) {
                    isAcive = true;
                    break;
                }
            }

        }
        return isAcive;
    }

    /**
     * Rebuilds the entries from the bonded devices, keeping only those whose name contains the
     * model tag and skipping devices with no name. The adapter is created once and then reused, so
     * views bound to it see each refresh.
     */
    public void refreshBondedDevice() {
        if (arrayAdapter == null)
            arrayAdapter = new ArrayAdapter<String>(act.getBaseContext(),
                    android.R.layout.select_dialog_singlechoice);

        // A phone without Bluetooth has no bonded devices.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter == null ? Collections.<BluetoothDevice>emptySet()
                : mBluetoothAdapter.getBondedDevices();

        arrayAdapter.clear();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device: pairedDevices) {
                if (device.getName() != null && device.getName().indexOf("MK350D") != -1) {
                    arrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }
    }

    /**
     * If Bluetooth is off, this only asks the user to turn it on; the answer arrives later, so the
     * bonded-device read below may run before it is on.
     */
    private UprMKBtSocketClient(Activity act){
        this.act = act;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            Log.e("Bingo", "mBluetoothAdapter is null");
        }else{

            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                act.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        // The receiver is registered with this Activity; unreg removes it from the same Activity.
        reg();

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter == null ? Collections.<BluetoothDevice>emptySet()
                : mBluetoothAdapter.getBondedDevices();


        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                discoveredDevices.add(mBluetoothAdapter.getRemoteDevice(device.getAddress()));
            }
        }
    }

    /**
     * Starts one thread per command in active mode (passive false). The thread class lets only one
     * command use the Bluetooth socket at a time.
     */
    private void triggerBluetoothCommand(Context context, TelnetStateHandle hdle,
                                         UprMKSocketClient.COMMAND cmd, String app){

        UprMKBtSocketThread sockThread = new UprMKBtSocketThread(mBluetoothAdapter,
                context, hdle, cmd, false, app);
        if (mBtAddress != "") {
            sockThread.setBtAddress(mBtAddress);
        }

        Thread t = new Thread(sockThread);
        t.start();
    }

    public void reg(){
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        act.registerReceiver(mReceiver, filter);
    }

    public void unreg() {
        act.unregisterReceiver(mReceiver);
    }

    // Create a BroadcastReceiver for ACTION_FOUND.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Keeps each found device only once.
                if (discoveredDevices.contains(device) == false) {
                    discoveredDevices.add(device);
                }
            }
        }
    };
}
