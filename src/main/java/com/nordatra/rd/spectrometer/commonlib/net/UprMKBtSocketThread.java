/*
 * Runs one spectrometer COMMAND over a Bluetooth RFCOMM socket by supplying createSocket and
 * closeSocket to UprMkSocketThreadA. createSocket picks the device by the set address or, when
 * none is set, by scanning bonded devices. It then opens the socket and puts its streams into the
 * inherited bis and bos. The socket is static, so an open connection is reused by later threads
 * until closeSocket clears it, and run holds the class lock so that threads take turns.
 */
package com.nordatra.rd.spectrometer.commonlib.net;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.nordatra.rd.spectrometer.commonlib.net.UprMKSocketClient.COMMAND;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient.TelnetStateHandle;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class UprMKBtSocketThread extends UprMkSocketThreadA {
	BluetoothAdapter mBluetoothAdapter;
    /**
     * Empty until setBtAddress is called; empty means a bonded device is chosen by name.
     */
    String mBluetoothAddress;
    static final boolean DEBUG = false;
    /*
     * For bluetooth io
     * */
    private static BluetoothSocket mmSocket;
    
    /**
     * Service UUID used for both socket kinds below.
     */
    private static UUID CUSTOM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    private static UUID RFCOMM_UUID = UUID.fromString("00000003-0000-1000-8000-00805F9B34FB");
    private static UUID BLUETOOTH_CHAT_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");


	public UprMKBtSocketThread(
			BluetoothAdapter adapt,
			Context appContext,
			TelnetStateHandle stateHdle,
			COMMAND cmd,
            boolean passive,
            String app){
		 super(appContext, stateHdle, cmd, passive, app);
		 mBluetoothAdapter = adapt;
         mBluetoothAddress = "";
	}

    public void setBtAddress(String addr) {
        mBluetoothAddress = addr;
    }

    @Override
    public void createSocket() throws Exception{
        // Connects only when no socket is held; otherwise the earlier connection and the streams
        // already in bis and bos are used again.
        if (mmSocket == null) {

            BluetoothDevice	mmDevice =  null;

            if (mBluetoothAddress != "") {
                mmDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothAddress);
            } else {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices.size() > 0) {
                    // Stops at the first bonded device whose name starts with either prefix. If
                    // none matches, mmDevice ends as the last device iterated, and with no bonded
                    // devices it stays null. For devices A, B (with a prefix) and C in that order,
                    // it picks B.
                    for (BluetoothDevice device: pairedDevices) {
                        mmDevice = device;
                        if (mmDevice.getName() != null && (mmDevice.getName().startsWith("Dual") ||
                                mmDevice.getName().startsWith("MK350D")))
                            break;
                    }
                }
            }




            try {

                // this device model gets a secure socket, all others an insecure one
                if (Build.MANUFACTURER.endsWith("Xiaomi") && Build.MODEL.endsWith("2013023")) {
                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(CUSTOM_UUID);
                } else {
                    mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // no device, or no socket for it: the same failure as a refused connect
            if (mmSocket == null)
                throw new Exception("Connect Fail!!");


            // Discovery is cancelled first because an ongoing scan slows down the connect.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            try {
                if (Build.MANUFACTURER.endsWith("Xiaomi") && Build.MODEL.endsWith("2013023")) {
                }

                for (int i = 0; i < (4-4); i++) {

                    mmSocket.getRemoteDevice();

                    Thread.sleep(1 * 1000);
                }
                // Blocks until the connection is made or throws IOException.
                mmSocket.connect();

                // The inherited streams through which the base class talks to the device.
                bis = mmSocket.getInputStream();
                bos = mmSocket.getOutputStream();

            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out
                connectException.printStackTrace();

                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }

                throw new Exception("Connect Fail!!");


            }
        }

        // Set on every call, including when the socket is reused, so it marks the start of this
        // command.
        startTime = System.currentTimeMillis();

    }

    /**
     * One command at a time: the commands share the static socket and streams, so a second one
     * waits here until the first has closed them.
     */
    @Override
    public void run() {
        synchronized (UprMKBtSocketThread.class) {
            super.run();
        }
    }

    @Override
    public void closeSocket(){
		try {
			if (mmSocket != null) mmSocket.close();

			// With mmSocket null, the next createSocket connects again.
			mmSocket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
