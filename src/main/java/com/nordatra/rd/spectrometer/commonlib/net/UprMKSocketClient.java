/*
 * Sends a spectrometer COMMAND over TCP to the telnet port of the server host named by
 * UprTelnetClient, after playing a beep. Each public trigger method passes one command to
 * triggerMKSocketCommand. That method starts a new thread running an anonymous UprMkSocketThread
 * in passive mode, whose createSocket opens a fresh Socket with connect and read timeouts and
 * whose closeSocket shuts down both directions before closing.
 */
package com.nordatra.rd.spectrometer.commonlib.net;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient.TelnetStateHandle;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class UprMKSocketClient {
	static final int TELNET_SERVER_PORT = 2000;
	static final String FTP_SERVER = UprTelnetClient.FTP_SERVER;
	static final int CO_TIMEOUT = 5000;
	/**
	 * Timeouts in milliseconds: up to 5 s to connect, then 1 s for each read to wait for data.
	 */
	static final int SO_TIMEOUT = 1000;
	
	public enum COMMAND {
		DARK,
		MEASURE,
		STATUS,
		SETTIME
	}	

	

	
	private static void triggerMKSocketCommand(final Context context, final TelnetStateHandle hdle,
    		final COMMAND cmd, final String app){

		Log.v("Bingo", "triggerTelnetCommand " + cmd );

		//play command sound

		MediaPlayer	mp = MediaPlayer.create(context, R.raw.beep8);
		// Each command creates its own player, which releases itself when the beep ends.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
		
		Thread t = new Thread(new UprMkSocketThread(context, hdle,
    			cmd, true, app) {
            // Held by this anonymous thread, so closeSocket closes the same socket that
            // createSocket opened.
            Socket sock;


			@Override
			public void createSocket() throws Exception{
				InetSocketAddress remoteAddress = new InetSocketAddress(FTP_SERVER, TELNET_SERVER_PORT);
				// Created before connect, so closeSocket can still close it when connect fails.
				sock = new Socket();

				try {
					sock.connect(remoteAddress, CO_TIMEOUT);
					sock.setSoTimeout(SO_TIMEOUT);

					bis = sock.getInputStream();
					bos = sock.getOutputStream();
				} catch (SocketException e) {
					e.printStackTrace();
					throw e;
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			
			@Override
			public void closeSocket(){
				try {
					if (sock != null) {
						sock.shutdownInput();
						sock.shutdownOutput();
						sock.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
		);
		t.start();	
		
	}
	
	public static void triggerGetStatus(Context context, TelnetStateHandle tnHdle, String app){
    	triggerMKSocketCommand(context, tnHdle,
    			UprMKSocketClient.COMMAND.STATUS, app);
	}
	
	public static void triggerDarkCalibration(Context context, TelnetStateHandle tnHdle, String app){
    	triggerMKSocketCommand(context, tnHdle,  UprMKSocketClient.COMMAND.DARK, app);
	}

	public static void triggerMeasurement(Context context, TelnetStateHandle tnHdle, String app){
		triggerMKSocketCommand(context, tnHdle,  UprMKSocketClient.COMMAND.MEASURE, app);
	}
}
