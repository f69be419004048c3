/*
 * Drives the diagrams screen's device commands end to end against the device that the bench rule
 * provides. It covers measuring from home, from the volume key and from the button; comparing two
 * logs; dark with its cover prompt; status decoding, including cut-off files; manual
 * integration-time settings; and the Wi-Fi and network errors. Helpers wait for the alert each
 * command ends with by polling the main looper, press its OK and check that no dialog is left
 * open. setLight edits the light file between measurements so that each result can be told apart
 * by its CCT.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.SettingFragment;
import com.nordatra.rd.spectrometer.commonlib.diagram.BaseDiagram;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WifiCommandsTest {
	@Rule public DeviceRule bench = new DeviceRule();
	MKDiagramsSCN scn;

	void open(Intent it) {
		MKDiagramsSCN.initLogName = null; // a fresh process: no log opened before
		scn = Robolectric.buildActivity(MKDiagramsSCN.class, it).setup().get();
	}

	void browse() {
		open(new Intent(RuntimeEnvironment.getApplication(), MKDiagramsSCN.class));
	}

	/**
	 * The latest alert may already be dismissed; waitFor checks isShowing before trusting it.
	 */
	static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * String.valueOf turns a missing message into the text "null", so startsWith and contains
	 * never throw here.
	 */
	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Idles the main looper until a shown alert's message starts with this (at most 20 s). */
	static AlertDialog waitFor(String message) throws InterruptedException {
		// 400 rounds of 50 ms give the 20 s limit. Each round idles the main looper first, so
		// results posted from worker threads get shown.
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			AlertDialog d = latest();
			if (d != null && d.isShowing() && message(d).startsWith(message))
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no alert: " + message + ", last: " + (latest() == null ? null : message(latest())));
	}

	/** Waits for the done alert with this title and closes it with OK. */
	void done(String title) throws InterruptedException {
		// The done alert is recognised by its message starting with the cmd_ok text, and its title
		// tells which command finished. After OK, every dialog shown so far in the test must be
		// closed.
		AlertDialog d = waitFor(scn.getString(R.string.cmd_ok));
		assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse("a dialog is left open", shown.isShowing());
	}

	/**
	 * The assertTrue makes a missing "from" text fail here rather than leave the light unchanged.
	 * For example, replacing "CCT\t6500" with "CCT\t4000" makes the next measurement report 4000
	 * K.
	 */
	void setLight(String from, String to) throws Exception {
		String text = Files.readString(bench.light.toPath());
		assertTrue(text.contains(from));
		Files.writeString(bench.light.toPath(), text.replace(from, to));
	}

	/** The basic table's row with this title: its value columns. */
	Map<?, ?> row(String title) {
		// Adapter items are maps keyed by "ItemTitle", with value columns "ItemText" for one log,
		// or "ItemText1" and "ItemText2" when comparing.
		for (int i = 0; i < scn.colorDescTable.getAdapter().getCount(); i++) {
			Map<?, ?> r = (Map<?, ?>) scn.colorDescTable.getAdapter().getItem(i);
			if (title.equals(r.get("ItemTitle")))
				return r;
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Checks the title shows the log name and the CCT cell reads, for example, "6500 K". All five
	 * diagrams must hold a log with that CCT, so none is left on an older measurement.
	 */
	void assertShows(String log, int cct) {
		assertEquals(log, ((TextView) scn.findViewById(R.id.diagTitle)).getText().toString());
		assertEquals(cct + " K", row("CCT").get("ItemText"));
		for (BaseDiagram d : new BaseDiagram[] { scn.cie1931Diagram, scn.cie1976Diagram, scn.spectrumDiagram,
				scn.criDiagram, scn.tm30Diagram })
			assertEquals(cct, d.getLog().cct);
	}

	/** Opens Tools and presses one of its buttons. */
	void tool(int id) {
		// The Tools button shows an alert whose content holds the tool buttons, so the button is
		// looked up in that alert.
		scn.findViewById(R.id.btn_tool).performClick();
		latest().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first and parent before children, in child index order, so get(1) on the radio buttons
	 * is the second one in layout order. The same list passed in is filled and returned.
	 */
	static <T extends View> List<T> views(View v, Class<T> c, List<T> found) {
		if (c.isInstance(v))
			found.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), c, found);
		return found;
	}

	@Test
	public void measureFromHomeVolumeKeyAndButton() throws Exception {
		MKHomeSCN home = Robolectric.buildActivity(MKHomeSCN.class).setup().get();
		home.findViewById(R.id.home_measure).performClick();
		open(shadowOf(home).getNextStartedActivity());
		// Half a second of looper time lets the measurement alert appear with its "Connecting to"
		// message before any result arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(scn.getString(R.string.measurement), String.valueOf(shadowOf(latest()).getTitle()));
		assertTrue(message(latest()).startsWith("Connecting to"));
		done(scn.getString(R.string.measurement));
		assertShows("wifiSD.XLS", 6500);
		assertTrue(new File(UprTelnetClient.getDocumentDir(scn), "wifiSD.XLS").isFile());

		setLight("CCT\t6500", "CCT\t4000");
		// Both the press and the release must report the key as consumed, and the pair starts
		// another measurement.
		assertTrue(scn.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(scn.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		done(scn.getString(R.string.measurement));
		assertShows("wifiSD.XLS", 4000);

		setLight("CCT\t4000", "CCT\t3000");
		scn.findViewById(R.id.btn_measure).performClick();
		done(scn.getString(R.string.measurement));
		assertShows("wifiSD.XLS", 3000);
	}

	@Test
	public void compareKeepsLogA() throws Exception {
		browse();
		scn.findViewById(R.id.btn_measure).performClick();
		done(scn.getString(R.string.measurement));
		scn.findViewById(R.id.btn_compare).performClick();
		ShadowLooper.idleMainLooper();
		int a = 0;
		// The list order is not fixed, so the item is found by name. If the name is absent, get()
		// eventually throws out of range.
		while (!scn.logListView.listItems.get(a).nameText.equals("wifiSD.XLS"))
			a++;
		scn.logListView.performItemClick(null, a, a);
		setLight("CCT\t6500", "CCT\t4000");
		scn.findViewById(R.id.btn_measure).performClick();
		done(scn.getString(R.string.measurement));

		assertTrue(new File(UprTelnetClient.getDocumentDir(scn), "_wifiSD.XLS").isFile());
		assertEquals(String.format(scn.getString(R.string.comaring_files), 2),
				((TextView) scn.findViewById(R.id.diagTitle)).getText().toString());
		assertEquals("[_wifiSD.XLS, wifiSD.XLS]", scn.MKLogDictionary.keySet().toString());
		assertEquals("6500 K", row("CCT").get("ItemText1"));
		assertEquals("4000 K", row("CCT").get("ItemText2"));
	}

	@Test
	public void darkAsksForTheCover() throws Exception {
		browse();
		tool(R.id.btn_dark);
		AlertDialog cover = latest();
		// Dark first asks for the cover, with the app name filled into put_cover; after OK, the
		// done alert titled dark_k follows.
		assertEquals(String.format(scn.getString(R.string.put_cover), scn.getString(R.string.app_name)), message(cover));
		cover.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		done(scn.getString(R.string.dark_k));
	}

	@Test
	public void statusShowsTheDevice() throws Exception {
		browse();
		tool(R.id.btn_get_status);
		String msg = message(waitFor(scn.getString(R.string.storage)));
		// The expected total is the card's bytes in whole MiB, divided by 1024 and shown with two
		// decimals; for example, 8192 MB gives "8.00GB". Free space can change, so only its format
		// is matched.
		long totalMb = bench.card.getTotalSpace() / (1024 * 1024);
		assertTrue(msg, msg.contains(String.format("Storage: total %.2fGB\n", totalMb / 1024.0)));
		assertTrue(msg, msg.matches("(?s)Storage: free \\d+\\.\\d\\dGB\n.*"));
		// These are the device's decoded words: hardware, firmware, options padded to nine
		// characters, and battery.
		assertTrue(msg, msg.endsWith("Hardware: 1.1.3.A5\nFirmware: 1.1.4.B2\nOptions: MK0001   \nBattery: 87%"));

		// a cut-off file, shorter than either form: no device data shown, and no crash
		File ack = new File(UprTelnetClient.getDocumentDir(scn), "statusack.cfg");
		byte[] whole = Files.readAllBytes(ack.toPath());
		// Cuts the file to 12 and then 20 bytes, both shorter than either form. commandDone is
		// called directly so the cut file is read again without asking the device.
		for (int cut : new int[] { 12, 20 }) {
			Files.write(ack.toPath(), Arrays.copyOf(whole, cut));
			scn.commandDone(null, "statusack.cfg");
			ShadowLooper.idleMainLooper();
			assertEquals(scn.getString(R.string.status), String.valueOf(shadowOf(latest()).getTitle()));
			assertFalse(message(latest()), message(latest()).contains("Hardware"));
		}
	}

	@Test
	public void settingsManualTime() throws Exception {
		browse();
		scn.findViewById(R.id.btn_measure).performClick();
		done(scn.getString(R.string.measurement));
		tool(R.id.btn_setting);
		AlertDialog d = latest();
		View root = d.getWindow().getDecorView();
		// The second radio button is the manual choice, and the first edit field holds the time.
		RadioButton manual = views(root, RadioButton.class, new ArrayList<>()).get(1);
		manual.performClick();
		EditText time = views(root, EditText.class, new ArrayList<>()).get(0);
		// Pressing Done clamps what was typed: 2500 becomes 1000, and 3 becomes 6.
		time.setText("2500");
		time.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("1000", time.getText().toString());
		time.setText("3");
		time.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("6", time.getText().toString());
		// 250 lies inside that range and is taken by OK without pressing Done.
		time.setText("250");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		done(scn.getString(R.string.settings));

		assertEquals(250, SettingFragment.getIntegrationTime(scn));
		String sent = Files.readString(new File(bench.card, "Setting_MK350S.txt").toPath());
		// The setting the device received is kept on the card as Setting_MK350S.txt. It must start
		// "0,0,250,", which is manual mode with the time as the third field.
		assertTrue(sent, sent.startsWith("0,0,250,"));
		String log = Files.readString(new File(UprTelnetClient.getDocumentDir(scn), "wifiSD.XLS").toPath());
		// The app rewrites its local log with the new time as "250.0"; after the next measurement,
		// the device's log carries "250".
		assertTrue(log.contains("I-Time\t250.0\n"));
		assertEquals(250f, scn.MKLog.expTime, 0);
		scn.findViewById(R.id.btn_measure).performClick(); // the device now measures for the set time
		done(scn.getString(R.string.measurement));
		log = Files.readString(new File(UprTelnetClient.getDocumentDir(scn), "wifiSD.XLS").toPath());
		assertTrue(log, log.contains("I-Time\t250\n"));
		assertEquals(250f, scn.MKLog.expTime, 0);

		tool(R.id.btn_setting);
		root = latest().getWindow().getDecorView();
		assertTrue(views(root, RadioButton.class, new ArrayList<>()).get(1).isChecked());
		time = views(root, EditText.class, new ArrayList<>()).get(0);
		assertEquals("250", time.getText().toString());
		// an emptied field, then a radio button: the default time
		time.setText("");
		// An emptied field is reset to the default 1000 when a radio button is clicked.
		views(root, RadioButton.class, new ArrayList<>()).get(1).performClick();
		assertEquals("1000", time.getText().toString());
		// OK clamps what was typed after the last check
		time.setText("5000");
		// 5000 is typed without pressing Done, so OK itself must clamp it to 1000.
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		done(scn.getString(R.string.settings));
		assertEquals(1000, SettingFragment.getIntegrationTime(scn));
	}

	@Test
	public void errors() throws Exception {
		browse();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// With the supplicant disconnected, measure, dark and status each show wifi_not_ok at
		// once, without any wait.
		shadowOf(wifi.getConnectionInfo()).setSupplicantState(SupplicantState.DISCONNECTED);
		scn.findViewById(R.id.btn_measure).performClick();
		assertEquals(scn.getString(R.string.wifi_not_ok), message(latest()));
		latest().dismiss();
		tool(R.id.btn_dark);
		assertEquals(scn.getString(R.string.wifi_not_ok), message(latest()));
		latest().dismiss();
		tool(R.id.btn_get_status);
		assertEquals(scn.getString(R.string.wifi_not_ok), message(latest()));

		shadowOf(wifi.getConnectionInfo()).setSupplicantState(SupplicantState.COMPLETED);
		// Wi-Fi is back but the device is stopped, so the measurement ends in a network_timeout
		// alert naming IOException.
		bench.device.stop();
		scn.findViewById(R.id.btn_measure).performClick();
		waitFor(scn.getString(R.string.network_timeout) + ":IOException");
	}
}
