/*
 * Drives the app's binary measurement protocol end to end against DeviceRule's device, over TCP
 * through UprMKSocketClient and over Bluetooth through UprMKBtSocketClient. Each test starts a
 * command with a trigger method, passing a Caller as the TelnetStateHandle. run then spins the
 * main looper until commandDone arrives, and the asserts compare the result file written to the
 * document directory with bench.light, the log the device serves. The Link shadow gives
 * Robolectric's BluetoothSocket a real loopback TCP pair whose far end the device serves, reached
 * through the static linked field that setUp points at the current rule.
 */
package com.nordatra.rd.spectrometer.commonlib.net;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient.TelnetStateHandle;
import com.nordatra.rd.uspectrum.mk350s.DeviceRule;
import com.nordatra.rd.uspectrum.mk350s.R;

import java.io.File;
import java.io.IOException;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

/** The binary protocol: UprMKSocketClient over TCP :2000, UprMKBtSocketClient over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocketClientTest.Link.class)
public class SocketClientTest {
	/**
	 * A fresh device for each test; bench.light is the log that status and measurement results are
	 * compared with.
	 */
	@Rule
	public DeviceRule bench = new DeviceRule();
	/**
	 * Static because Robolectric creates the shadow, which cannot reach the test instance; setUp
	 * sets it before each test.
	 */
	static DeviceRule linked;
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * The app's document directory, where the clients write statusack.cfg and wifiSD.XLS.
	 */
	File docs;

	/** The phone's RFCOMM link, its far end served by the stand-in. A loopback connection, not the
	 * shadow's JDK pipes: those fail ("Write end dead") once the app's timer thread that wrote last
	 * has ended. */
	@Implements(BluetoothSocket.class)
	public static class Link extends ShadowBluetoothSocket {
		/**
		 * Phone-side streams set by connect and returned by the getters; they are null before
		 * connect.
		 */
		InputStream in;
		OutputStream out;

		@Implementation
		@Override
		protected void connect() throws IOException {
			super.connect();
			// Port 0 takes any free port, and a backlog of 1 is enough for the single connection;
			// the try closes only the listening socket, not the connected pair.
			try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("device.host")))) {
				// Connecting before accept works on one thread because the pending connection
				// waits in the backlog.
				Socket phone = new Socket(ss.getInetAddress(), ss.getLocalPort()), dev = ss.accept();
				// Nagle delay is turned off at both ends, so small command and reply frames go out
				// at once.
				phone.setTcpNoDelay(true);
				dev.setTcpNoDelay(true);
				in = phone.getInputStream();
				out = phone.getOutputStream();
				// The device serves on its own thread so that connect can return while the device
				// waits for commands; try (dev) closes the device end when serve returns.
				new Thread(() -> {
					try (dev) {
						// The shadow has no reference to the test, so it reads the device through
						// the static field.
						linked.device.serve(dev.getInputStream(), dev.getOutputStream());
					} catch (IOException ignored) { // the app closed its end
					}
				}).start();
			}
		}

		@Implementation
		@Override
		protected InputStream getInputStream() { return in; }

		@Implementation
		@Override
		protected OutputStream getOutputStream() { return out; }
	}

	/**
	 * Records the one commandDone call; done is volatile so the polling loop sees the write even
	 * when commandDone runs on another thread.
	 */
	static class Caller implements TelnetStateHandle {
		volatile boolean done;
		String err, file;

		public void commandDone(String errormsg, String resultFile) {
			err = errormsg;
			file = resultFile;
			// Set last, so err and file are already in place when the loop sees done.
			done = true;
		}

		/**
		 * Alerts are ignored; the tests check only what commandDone reports.
		 */
		public void showAlert(String msg) { }
	}

	@Before
	public void setUp() {
		linked = bench;
		docs = new File(UprTelnetClient.getDocumentDir(app)); // MKDiagramsSCN makes it at start
		docs.mkdirs();
	}

	/**
	 * Starts the command, then polls up to 800 times at 25 ms, about 20 s in all, idling the main
	 * looper each round so posted callbacks run; fails if commandDone never came.
	 */
	Caller run(Consumer<Caller> trigger) throws InterruptedException {
		Caller c = new Caller();
		trigger.accept(c);
		for (int i = 0; i < 800 && !c.done; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertTrue("commandDone", c.done);
		return c;
	}

	/**
	 * A success reports no error and names the expected result file, which is null for commands
	 * that produce no file.
	 */
	void assertDone(Caller c, String file) {
		assertNull(c.err);
		assertEquals(file, c.file);
	}

	MK350SLog read(File f) throws IOException {
		MK350SLog log = new MK350SLog();
		// Read as ASCII text and parsed the same way for the device's log and the app's result
		// file.
		log.parseFile(f.getName(), new String(Files.readAllBytes(f.toPath()), US_ASCII));
		return log;
	}

	void assertStatus() throws IOException {
		// The first 8 bytes of the reply are skipped; the rest, trimmed, must equal optNo of the
		// log the device serves.
		byte[] ack = Files.readAllBytes(new File(docs, "statusack.cfg").toPath());
		assertEquals(read(bench.light).optNo, new String(ack, 8, ack.length - 8, US_ASCII).trim());
	}

	void assertMeasured(String model) throws IOException {
		// Each field must match exactly (delta 0), so nothing may be lost between the device's log
		// and the saved result.
		MK350SLog light = read(bench.light), log = read(new File(docs, "wifiSD.XLS"));
		assertEquals(model, log.modelName);
		assertEquals(light.x, log.x, 0f);
		assertEquals(light.y, log.y, 0f);
		assertEquals(light.cct, log.cct);
		assertEquals(light.cri, log.cri, 0f);
		assertEquals(light.lux, log.lux, 0f);
		// 401 spectrum values are expected; each pair is compared as floats, so a difference only
		// in number formatting does not fail.
		assertEquals(401, log.rawNM.size());
		for (int i = 0; i < 401; i++)
			assertEquals(Float.parseFloat(light.rawNM.get(i)), Float.parseFloat(log.rawNM.get(i)), 0f);
	}

	@Test
	public void tcpStatusDarkMeasure() throws Exception {
		// The app name is passed as the model, and assertMeasured checks it comes back as the
		// log's modelName.
		String name = app.getString(R.string.app_name);
		// Status, dark calibration and measurement run in turn against one device; dark
		// calibration reports no file.
		assertDone(run(c -> UprMKSocketClient.triggerGetStatus(app, c, name)), "statusack.cfg");
		assertStatus();
		assertDone(run(c -> UprMKSocketClient.triggerDarkCalibration(app, c, name)), null);
		assertDone(run(c -> UprMKSocketClient.triggerMeasurement(app, c, name)), "wifiSD.XLS");
		assertMeasured(name);
	}

	@Test
	public void tcpNoDevice() throws Exception {
		// With the device stopped, nothing answers the connection, so the client has to report an
		// error through commandDone within run's time limit.
		bench.device.stop();
		Caller c = run(x -> UprMKSocketClient.triggerMeasurement(app, x, "MK350S"));
		assertNotNull(c.err);
		assertNull(c.file); // no connection, no result file
	}

	@Test
	public void tcpRawBlockInTwoSegments() throws Exception {
		// The device's own listener is stopped so that this test can bind port 2000 itself and sit
		// between the device and the app.
		bench.device.stop();
		try (ServerSocket ss = new ServerSocket()) {
			// Address reuse lets the bind succeed right after the stopped listener releases the
			// port.
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(System.getProperty("device.host"), 2000));
			new Thread(() -> {
				try (Socket s = ss.accept()) {
					s.setTcpNoDelay(true);
					OutputStream out = s.getOutputStream();
					// The greeting is written here, before serve is handed the stream.
					out.write("*HELLO*".getBytes(US_ASCII));
					// the stand-in's replies, its first 1620-byte raw block in two parts 300 ms apart
					bench.device.serve(s.getInputStream(), new FilterOutputStream(out) {
						// Only the first write of the matching size is split.
						boolean split = true;

						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							// A 1620-byte write goes out as 800 bytes, a 300 ms pause, then the
							// remaining 820, so the app has to keep reading until the whole block
							// has arrived.
							if (len == 1620 && split) {
								split = false;
								out.write(b, off, 800);
								out.flush();
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									// Wrapped so that an interrupt ends serve through its
									// IOException path.
									throw new IOException(e);
								}
								off += 800;
								len -= 800;
							}
							out.write(b, off, len);
						}
					});
				} catch (IOException ignored) { // the app closed its end
				}
			}).start();
			// The split transfer must give the same result as an unsplit one.
			assertDone(run(c -> UprMKSocketClient.triggerMeasurement(app, c, "MK350S")), "wifiSD.XLS");
			assertMeasured("MK350S");
		}
	}

	@Test
	public void phoneWithoutBluetooth() throws Exception {
		// The adapter reports no Bluetooth, and myClient is cleared so that getInstance builds a
		// new client under that condition.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		UprMKBtSocketClient.myClient = null;
		try {
			Activity act = Robolectric.buildActivity(Activity.class).create().get();
			UprMKBtSocketClient bt = UprMKBtSocketClient.getInstance(act);
			bt.refreshBondedDevice();
			// No bonded devices can be listed, and a measurement still ends through commandDone,
			// with the error "Exception".
			assertEquals(0, UprMKBtSocketClient.arrayAdapter.getCount());
			assertEquals("Exception", run(c -> bt.triggerMeasurement(act, c, "MK350D")).err);
		} finally {
			// Cleared again so that later tests do not reuse the client built without Bluetooth.
			UprMKBtSocketClient.myClient = null;
		}
	}

	@Test
	public void bluetoothStatusDarkMeasureSetTime() throws Exception {
		// An enabled adapter with exactly one bonded meter, named like a device model.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice meter = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(meter).setName("MK350D-0001");
		shadowOf(adapter).setBondedDevices(Collections.singleton(meter));

		Activity act = Robolectric.buildActivity(Activity.class).create().get();
		UprMKBtSocketClient bt = UprMKBtSocketClient.getInstance(act);
		bt.refreshBondedDevice(); // the caller offers these entries, "name\naddress"
		assertEquals("MK350D-0001\n00:11:22:33:44:55", UprMKBtSocketClient.arrayAdapter.getItem(0));
		// Not alive until mBtAddress names the bonded device; once it is set, the check finds the
		// device.
		assertFalse(bt.checkIfLatestConnectedBleAlive());
		UprMKBtSocketClient.mBtAddress = "00:11:22:33:44:55";
		assertTrue(bt.checkIfLatestConnectedBleAlive());

		assertDone(run(c -> bt.triggerGetStatus(act, c, "MK350D")), "statusack.cfg");
		assertStatus();
		// two at once: the second waits until the first has closed the shared socket
		Caller first = new Caller();
		// Both commands start inside one trigger; run waits only for c, and the loop below waits
		// for first.
		assertDone(run(c -> {
			bt.triggerGetStatus(act, first, "MK350D");
			bt.triggerGetStatus(act, c, "MK350D");
		}), "statusack.cfg");
		// Bounded by the same 20 s as run.
		for (int i = 0; i < 800 && !first.done; i++)
			Thread.sleep(25);
		assertDone(first, "statusack.cfg");
		assertDone(run(c -> bt.triggerDarkCalibration(act, c, "MK350D")), null);
		// Truncated to whole seconds because the log's time has none, so the measurement's time
		// must fall between this instant and now.
		LocalDateTime before = LocalDateTime.now().withNano(0);
		assertDone(run(c -> bt.triggerMeasurement(act, c, "MK350D")), "wifiSD.XLS");
		assertMeasured("MK350D");
		LocalDateTime time = LocalDateTime.parse(read(new File(docs, "wifiSD.XLS")).mtime,
				DateTimeFormatter.ofPattern("yyyy/MM/dd_HH:mm:ss")); // the phone's clock
		assertTrue(time + " from " + before, !time.isBefore(before) && !time.isAfter(LocalDateTime.now()));
		// Setting the time reports no result file.
		assertDone(run(c -> bt.triggerSetTime(act, c, "MK350D")), null);
	}
}
