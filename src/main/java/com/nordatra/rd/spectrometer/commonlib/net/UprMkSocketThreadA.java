/*
 * Runs one command (dark, measure, status or set-time) against the instrument over the parent's
 * socket streams, as a state machine held in tnState. runloop polls the input stream and passes
 * each read to processBuffer, which reads replies and advances tnState. The retry timer calls
 * handleTimerMainCommand on each tick; that method sends the request for the current state and may
 * reschedule the timer. A one-shot watchdog and a per-schedule tick limit both force TELNET_CLOSE,
 * which sends the close payload, stops the loop and closes the socket. Measurement replies are
 * parsed into an MK350SLog, which is written to wifiSD.XLS.
 */
package com.nordatra.rd.spectrometer.commonlib.net;

import android.content.Context;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

public abstract class UprMkSocketThreadA extends UprMkSocketThread {

	/**
	 * Built when the 164-byte result completes; the raw-data stage and the file write reuse it.
	 */
	MK350SLog loga;
	/**
	 * Collects reply chunks across reads; it is recreated on each OK status reply and cleared
	 * after the 164-byte result, so the raw stage starts empty.
	 */
	ByteArrayBuffer rawBuff;
	Timer retryTimer;
	boolean running;
	Timer wdTimer;

	public UprMkSocketThreadA(Context c, UprTelnetClient.TelnetStateHandle p, UprMKSocketClient.COMMAND cmd, boolean isPasv, String app) {
		super(c, p, cmd, isPasv, app);
	}


	public long startTime = 0;
	/**
	 * Set-time resends left; retries continue while it is not negative, so a mismatched clock gets
	 * at most four resends (3, 2, 1, 0) before closing.
	 */
	int Time_Cmd_Repeat = 3;

	/**
	 * State codes for tnState, which both the reader thread and the timer threads read and write.
	 */
	int TELNET_CONNECT = 0;
	int TELNET_READY = 1;
	int TELNET_COMMAND = 2;
	int TELNET_CHECK = 3;
	int TELNET_GET_MEASUREMENT_RESULT = 4;
	int TELNET_GET_MEASUREMENT_RAW_RESULT = 5;
	int TELNET_CLOSE = 6;
	int TELNET_SET_TIME = 7;
	int TELNET_GET_SET_TIME_RESULT = 8;
	int tnState;

	/**
	 * Ticks allowed per retry schedule; the 21st tick forces TELNET_CLOSE with err "Timeout".
	 */
	int MAX_RETRY_COUNT = 20;

	/**
	 * Set-time request: ts[0] is 9, ts[1] is 0, and six little-endian ints fill offsets 4 to 27;
	 * the remaining bytes stay as runloop zeroed them.
	 */
	byte[] ts = new byte[40];
	/**
	 * Delay and interval of the active retry schedule, which fireRetryTimer compares to skip
	 * rescheduling when nothing changed.
	 */
	int retryDelay = 0;
	int retryInterval = 0;
	float startWL = 0;
	
	String optName = "";

	@Override
	void runloop() throws IOException, Exception {
		running = true;
		// Starting at TELNET_READY means the first tick sends a status request without waiting for
		// a greeting.
		tnState = TELNET_READY;
		Time_Cmd_Repeat = 3;
		Arrays.fill(ts, (byte) 0);
		if (retryTimer != null)
			retryTimer.cancel();

		// The retry timer drives the command state machine
		fireRetryTimer(100, 100);
		
		Log.v("Bingo", "runloop start! ppp");

		byte[] buffer = new byte[2048];

		int bytesRead = 0;

		// Calls read only after available() reports data, so each pass re-checks running and the
		// loop ends soon after close clears it.
		while (running) {
			if ((bytesRead = bis.available()) > 0) {
				bytesRead = bis.read(buffer);
				processBuffer(buffer, bytesRead);
			}
		}
		Log.v("Bingo", "runloop end!");
	}

	// synchronized: the retry timer and the watchdog both run it
	synchronized void handleTimerMainCommand() throws Exception {

		Log.w("Bingo", "handleTimerMainCommand!!! tnState " + tnState);

		// Status is re-sent every tick until an 80-byte reply arrives, and each send restarts the
		// watchdog with that command's budget.
		if (tnState == TELNET_READY) {
			Log.w("Bingo", "handleTimerMainCommand!!! TELNET_READY");
			bos.write(payloadGetStatus());
			switch (cmd) {
			case DARK:
				fireWatchdogTimer(15000);
				break;
			case MEASURE:
				fireWatchdogTimer(10000);
				break;
			case STATUS:
				fireWatchdogTimer(5000);
				break;
			case SETTIME:
				fireWatchdogTimer(8000);
				break;
			}
		} else if (tnState == TELNET_COMMAND) {
			Log.w("Bingo", "handleTimerMainCommand!!! TELNET_COMMAND");
			// The state changes before the write, so later ticks only poll for the result and the
			// command is not sent twice.
			tnState = TELNET_CHECK;
			switch (cmd) {
			case DARK:
				Log.w("Bingo", "handleTimerMainCommand!!! COMMAND_DARK");
				bos.write(payloadDark());
				break;
			case MEASURE:
				Log.w("Bingo","handleTimerMainCommand!!! COMMAND_MEASURE OK");
				bos.write(payloadMeasure());
				break;
			case STATUS:
				Log.w("Bingo", "handleTimerMainCommand!!! COMMAND_STATUS ???????????????????????????????");
				bos.write(payloadMeasureResult0());
				break;
			case SETTIME:
				Log.w("Bingo", "handleTimerMainCommand!!! COMMAND_SETTIME ???????????????????????????????");
				bos.write(payloadSetTime());
				break;
			}

			// A new schedule resets the tick count; 100/2000 allows about 100 + 20 × 2000 ms,
			// roughly 40 seconds, before the timeout.
			switch (cmd) {
			case SETTIME:
				fireRetryTimer(500, 100);
				break;
			default:
				fireRetryTimer(100, 2000);
				break;
			}

		} else if (tnState == TELNET_CHECK) {
			switch (cmd) {
			case DARK:
				fireRetryTimer(100, 1000);
				break;
			default:
				fireRetryTimer(100, 500);				
				break;
			}
			Log.w("Bingo", "handleTimerMainCommand!!! TELNET_CHECK");
			bos.write(payloadGetStatusResult());
		} else if (tnState == TELNET_GET_MEASUREMENT_RESULT) {
			Log.w("Bingo", "handleTimerMainCommand!!! TELNET_GET_MEASUREMENT_RESULT");
			bos.write(payloadGetMeasureResult());
		} else if (tnState == TELNET_GET_MEASUREMENT_RAW_RESULT) {
			Log.w("Bingo", "handleTimerMainCommand!!! TELNET_GET_MEASUREMENT_RAW_RESULT");
			bos.write(payloadMeasureResult0());
		} else if (tnState == TELNET_SET_TIME) {
			Calendar c = Calendar.getInstance();
			int timetime[] = { 0, 0, 0, 0, 0, 0 };
			timetime[0] = c.get(Calendar.SECOND);
			timetime[1] = c.get(Calendar.MINUTE);
			timetime[2] = c.get(Calendar.HOUR_OF_DAY);
			timetime[3] = c.get(Calendar.DAY_OF_MONTH);
			timetime[4] = c.get(Calendar.MONTH) + 1;
			timetime[5] = c.get(Calendar.YEAR);

			ts[0] = 9;
			ts[1] = 0;
			for(int i=0; i<4;i++){

			}
			// Each time field is written as a little-endian int starting at offset 4
			for(int i=0; i<24;i++){
				if(i%4==0){
					int temp = timetime[i/4];
					for(int j=0;j<4;j++){
						ts[i+4+j] = (byte) (0xff&(temp >>  (j * 8)));
					}
				}
			}
			Log.w("Bingo", "handleTimerMainCommand!!! TELNET_SET_TIME");
			bos.write(ts);
			// The time is sent once; later ticks only ask for its result.
			tnState = TELNET_GET_SET_TIME_RESULT;
		} else if (tnState == TELNET_GET_SET_TIME_RESULT) {
			Log.w("Bingo", "handleTimerMainCommand!!! TELNET_GET_SET_TIME_RESULT");
			bos.write(payloadGetSetTimeResult());
			tnState = TELNET_GET_SET_TIME_RESULT;
		} else if (tnState == TELNET_CLOSE) {
			Log.w("Bingo", "handleTimerMainCommand!!! TELNET_CLOSE");
			bos.write(payloadClose());		

			Log.w("Bingo", "TELNET_CLOSE!!");
			// Clearing running ends runloop's polling and disarms a watchdog that fires later.
			running = false;

			if (retryTimer != null) {
				retryTimer.cancel();
			}
			if (wdTimer != null) {
				wdTimer.cancel();
			}

			bos.flush();
			closeSocket();
			return;

		}
		bos.flush();

	}

	void fireRetryTimer(int delay, int interval) {
		// Identical delay and interval keep the running task and its count, so repeated calls from
		// one state do not postpone the timeout.
		if (retryDelay != delay || retryInterval != interval) {
			if (retryTimer != null)
				retryTimer.cancel();
			Log.e("Bingo", "fireRetryTimer " + delay + "/" + interval);
			retryDelay = delay;
			retryInterval = interval;
			retryTimer = new Timer();
			retryTimer.schedule(new TimerTask() {
				// Each new task starts its own count at zero.
				int retryCount = 0;

				@Override
				public void run() {
					retryCount++;
					try {
						Log.w("Bingo", "retryTimer retryCount " + retryCount);
						if (retryCount > MAX_RETRY_COUNT) {
							err = "Timeout";
							// The state is set before the call, so this same tick sends the close
							// payload and shuts down.
							tnState = TELNET_CLOSE;
						}

						handleTimerMainCommand();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, delay, interval);

		}
	}

	void fireWatchdogTimer(int measuringTime) {
		// each status request restarts the watchdog instead of adding one
		if (wdTimer != null)
			wdTimer.cancel();
		wdTimer = new Timer();
		wdTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (running) {
					err = "Exception";
					tnState = TELNET_CLOSE;
					try {
						handleTimerMainCommand();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}, measuringTime);
	}

	/**
	 * Runs on the runloop thread and treats each read as one reply, so the exact-length checks
	 * below need each reply to arrive in a single read.
	 */
	void processBuffer(byte[] buffer, int bytesRead) throws Exception {
		// Strip the 4-byte 0x22 0x33 0x44 0x55 header if present
		if (bytesRead >= 4 && buffer[0] == (byte) 0x22 && buffer[1] == (byte) 0x33
				&& buffer[2] == (byte) 0x44 && buffer[3] == (byte) 0x55) {
			// After stripping, a reply of 4 + n bytes is handled as n bytes, so a header-only
			// packet arrives as length 0.
			ByteArrayBuffer bab = new ByteArrayBuffer(0);
			bab.append(buffer, 4, bytesRead - 4);
			buffer = bab.toByteArray();
			bytesRead -= 4;
		}

		if (tnState == TELNET_CONNECT) {
			// in this state, we are waiting for HELLO
			String str = new String(buffer, 0, bytesRead, "utf8");

			if (passive && str.indexOf("*HELLO*") > -1) {
				tnState = TELNET_READY;
				Log.v("Bingo", "SOCKET_READY!!!");
			}
		} else if (tnState == TELNET_READY) {
			// in this state, we are waiting for the 80-byte status reply

			if(bytesRead == 80) {
				// Only an 80-byte reply counts as the status reply; other lengths are ignored, and
				// the next tick asks again.
				tnState = TELNET_COMMAND;
				startWL = parseGetStatusResult(context, buffer);
				optName = parseGetStatusResultOpt(buffer);
				if(cmd == UprMKSocketClient.COMMAND.STATUS) {
					// For STATUS the status reply is the result, so the session closes without
					// sending a command.
					tnState = TELNET_CLOSE;
				}
			}
		} else if (tnState == TELNET_CHECK) {
			// in this state we are waiting for OK
			if (bytesRead == 0) {
				// A header-only packet moves SETTIME on to sending the time; other commands slow
				// polling to 500/500.
				if (cmd == UprMKSocketClient.COMMAND.SETTIME) {
					tnState = TELNET_SET_TIME;
				} else {
					fireRetryTimer(500, 500);
				}
			}
			if (bytesRead == 12) {
				for (int zz = 0; zz < 12; zz += 2) {
				}
				// A byte 4 above zero means the device is not done, and the state stays
				// TELNET_CHECK; otherwise a byte 5 of 0x80 means OK.
				if (buffer[4] > 0) {
					Log.v("Bingo", "Not OK " + (System.currentTimeMillis() - startTime));
				} else if ((buffer[5] & 0xff) == 0x80) {
					Log.v("Bingo", "OK " + (System.currentTimeMillis() - startTime));
					if (cmd == UprMKSocketClient.COMMAND.MEASURE) {
						tnState = TELNET_GET_MEASUREMENT_RESULT;
					}
					if (cmd == UprMKSocketClient.COMMAND.DARK) {
						tnState = TELNET_CLOSE;
					}
					rawBuff = new ByteArrayBuffer(512);
				}

				// Both outcomes reschedule to 0/300 and reset the tick count; an OK reply for
				// SETTIME leaves the state at TELNET_CHECK.
				fireRetryTimer(0, 300);
			}
		} else if (tnState == TELNET_GET_MEASUREMENT_RESULT) {
			// in this state we collect the measurement result
			if (bytesRead == 12 && buffer[0] == 0x01 && buffer[1] == 0x10 && buffer[5] == (byte) 0x80) {
				// A 12-byte reply starting 01 10 with 0x80 at byte 5 is an OK status reply rather
				// than result data, so it is skipped.
				Log.v("Bingo", " jump out~~ 12");
			} else {
				rawBuff.append(buffer, 0, bytesRead);
				// The result is parsed only when the collected total is exactly 164 bytes.
				if (rawBuff.length() == 164) {
					loga = new MK350SLog();
					loga.modelName = app;
					loga.startWL = (int) startWL;
					loga.optNo = optName;
					// the phone's clock, in the format of UprMkSocketThread's log
					loga.mtime = String.format(Locale.getDefault(), "%1$tY/%1$tm/%1$td_%1$tH:%1$tM:%1$tS",
							Calendar.getInstance());
					Log.v("Bingo", "++ parseMeasurementResult START OK " + (System.currentTimeMillis() - startTime));
					parseMeasurementResult(loga, rawBuff.toByteArray());
					Log.v("Bingo", "++ parseMeasurementResult END OK " + (System.currentTimeMillis() - startTime));

					tnState = TELNET_GET_MEASUREMENT_RAW_RESULT;
					rawBuff.setLength(0);

					fireRetryTimer(0, 300);
				}
			}
		} else if (tnState == TELNET_GET_MEASUREMENT_RAW_RESULT) {
			// in this state we collect the raw measurement data

			rawBuff.append(buffer, 0, bytesRead);
			// At exactly 1620 bytes the raw data is parsed and the file written; the close itself
			// happens on the next retry tick.
			if (rawBuff.length() == 1620) {
				Log.v("Bingo", "++ parseMeasurementRaw START OK " + (System.currentTimeMillis() - startTime));
				parseMeasurementRaw(loga, rawBuff.toByteArray(), startWL);
				Log.v("Bingo", "++ parseMeasurementRaw END OK " + (System.currentTimeMillis() - startTime));

				tnState = TELNET_CLOSE;
				loga.writeFile(new File(UprTelnetClient.getDocumentDir(context), "wifiSD.XLS"));
			}
		} else if (tnState == TELNET_GET_SET_TIME_RESULT) {
			// The reply echoes six little-endian ints from offset 4, in the order sent: second,
			// minute, hour, day, month, year.
			if (bytesRead == 40) {
				int timeget[] = { 0, 0, 0, 0, 0, 0 };
				int tt = 0;
				for (int i = 4; i < 28; i += 4) {
					timeget[tt++] = (buffer[i + 3] & 0xff)<<24   | ((buffer[i + 2] & 0xff)<<16    )   | ((buffer[i + 1] & 0xff)<< 8 )  |  (buffer[i] & 0xff);
				}
				Calendar c = Calendar.getInstance();
				int timetime[] = { 0, 0, 0, 0, 0, 0 };
				timetime[0] = c.get(Calendar.SECOND);
				timetime[1] = c.get(Calendar.MINUTE);
				timetime[2] = c.get(Calendar.HOUR_OF_DAY);
				timetime[3] = c.get(Calendar.DAY_OF_MONTH);
				timetime[4] = c.get(Calendar.MONTH) + 1;
				timetime[5] = c.get(Calendar.YEAR);
				// All six fields, seconds included, must match the phone clock at the moment the
				// reply is read.
				boolean thesame = true;
				for (int i = 0; i < 6; i++) {
					if (timeget[i] != timetime[i]) {
						thesame = false;
						break;
					}
				}
				if (thesame || Time_Cmd_Repeat < 0) {
					tnState = TELNET_CLOSE;
					Log.v("Bingo", "TELNET_GET_SET_TIME_RESULT!!!");
				} else {
					Log.v("Bingo", "++++++ Set Time Retry " + Time_Cmd_Repeat);
					// Returning to TELNET_COMMAND resends the set-time command and repeats the
					// check and send steps.
					tnState = TELNET_COMMAND;
					cmd = UprMKSocketClient.COMMAND.SETTIME;
					Time_Cmd_Repeat--;
				}
			}
		}



	}
}
