/*
 * Covers what MKDiagramsSCN does with log files on disk: saving the last measurement under an
 * automatic or typed name, renaming through the title, deleting by swiping a row, deleting while
 * comparing, and mailing a log with its checker result and page snapshots. Files live in the
 * directory UprTelnetClient.getDocumentDir returns. measured() makes a last measurement available
 * by copying the demo log there as wifiSD.XLS. Dialog answers and swipes are followed by idling
 * the main looper's clock, so delayed list refreshes and animations run before the asserts.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.checker.CheckerSettings;
import com.nordatra.rd.spectrometer.commonlib.mklog.MKLogListView;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Saving, renaming, deleting and mailing logs on the diagrams screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogFilesTest {
	static final String DEMO = "ESPD2026_0101_120000.XLS";
	MKDiagramsSCN diag;
	MKLogListView list;
	File dir;

	@Before
	public void open() {
		MKDiagramsSCN.initLogName = null;
		diag = Robolectric.buildActivity(MKDiagramsSCN.class,
				new Intent(RuntimeEnvironment.getApplication(), MKDiagramsSCN.class)).setup().get();
		idle(600); // the log list opens after 500 ms
		list = diag.findViewById(R.id.diag_logs);
		dir = new File(UprTelnetClient.getDocumentDir(diag));
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	AlertDialog click(int id) {
		diag.findViewById(id).performClick();
		idle(10);
		// Returns the newest dialog shown, or null if no dialog has been shown.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	void answer(AlertDialog d, String name) {
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(600);
	}

	void measured() throws Exception {
		Files.copy(new File(dir, DEMO).toPath(), new File(dir, "wifiSD.XLS").toPath());
	}

	String title() {
		return ((TextView) diag.findViewById(R.id.diagTitle)).getText().toString();
	}

	View row(String name) {
		// Takes the last item with that name and turns its adapter position into a child index by
		// subtracting the first visible position. Returns null when no item has the name.
		int pos = -1;
		for (int i = 0; i < list.listItems.size(); i++)
			if (list.listItems.get(i).nameText.equals(name))
				pos = i;
		return pos < 0 ? null : list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Opens the list, puts a finger on the row and lifts it so many row heights further right. */
	void touch(String name, int rows) {
		// Opens the list if it is hidden. Then a down and an up 50 ms apart at the row's middle,
		// rows row-heights apart horizontally: 0 is a tap that toggles the row, 2 a sideways swipe
		// that shows its delete button.
		if (!diag.logListFlag) {
			diag.findViewById(R.id.btn_logswitch).performClick();
			idle(400);
		}
		View row = row(name);
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10 + rows * row.getHeight(), y, 0));
		idle(600);
	}

	/** Swipes the row sideways, then taps its Delete. */
	void delete(String name) {
		touch(name, 2);
		View del = row(name).findViewById(R.id.btn_del);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		idle(400);
	}

	@Test
	public void deleteInCompareMode() throws Exception {
		String other = "ESPD2026_0102_120000.XLS";
		// A.XLS sorts first, so deleting it shifts every row below it up one place.
		Files.copy(new File(dir, DEMO).toPath(), new File(dir, "A.XLS").toPath()); // the first row
		list.refreshLogList();
		diag.findViewById(R.id.btn_compare).performClick();
		idle(10);
		touch(other, 0);
		delete("A.XLS");
		touch(other, 0); // the rows below moved up, and their checks with them: a deselect
		// MKLogDictionary holds the compared logs by name; it is empty here.
		assertEquals("[]", diag.MKLogDictionary.keySet().toString());

		touch(DEMO, 0);
		touch(other, 0);
		delete(DEMO); // a compared log: its tint goes, and the other's is worked out again
		// Only the remaining log stays compared, and it alone keeps a colour in the list's colour
		// map.
		assertEquals("[" + other + "]", diag.MKLogDictionary.keySet().toString());
		assertEquals("[" + other + "]", list.selectedItemColors.keySet().toString());
	}

	@Test
	public void saveRenameAndDelete() throws Exception {
		// With no log open, tapping the title opens no rename dialog, and Save without a
		// measurement reports last_meas_not_found.
		click(R.id.diagTitle);
		assertNull("no log shown, nothing to rename", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(diag.getString(R.string.last_meas_not_found),
				shadowOf(click(R.id.btn_save)).getMessage().toString());

		// naming not set yet: automatic, a timestamped name
		measured();
		String saved = shadowOf(click(R.id.btn_save)).getMessage().toString();
		// The generated name follows the message's last space. Parsing it with the ESPD
		// yyyy_MMdd_HHmmss pattern and requiring it within 10 s of now shows it is stamped with
		// the save time.
		String auto = saved.substring(saved.lastIndexOf(' ') + 1);
		assertEquals(String.format(diag.getString(R.string.saving_last_meas), auto), saved);
		long at = new SimpleDateFormat("'ESPD'yyyy_MMdd_HHmmss'.XLS'").parse(auto).getTime();
		assertTrue(auto, Math.abs(System.currentTimeMillis() - at) < 10000);
		assertTrue(new File(dir, auto).exists());
		// Saving moves the measurement, so wifiSD.XLS is gone afterwards.
		assertFalse(new File(dir, "wifiSD.XLS").exists());

		// With auto naming off in MK_PREFERENCE, Save asks for a name; commit() writes
		// synchronously, so the next click already sees the new value.
		diag.getSharedPreferences("MK_PREFERENCE", 0).edit().putBoolean("KEY_AUTO_NAMING", false).commit();
		measured();
		answer(click(R.id.btn_save), "run1");
		assertFalse(new File(dir, "wifiSD.XLS").exists());
		assertTrue(new File(dir, "run1.XLS").exists());
		assertEquals("run1.XLS", title());

		// Renaming from the title renames the file on disk, and the title follows the new name.
		answer(click(R.id.diagTitle), "run2");
		assertFalse(new File(dir, "run1.XLS").exists());
		assertTrue(new File(dir, "run2.XLS").exists());
		assertEquals("run2.XLS", title());

		delete("run2.XLS");
		assertFalse(new File(dir, "run2.XLS").exists());
		assertNull(row("run2.XLS"));
		// Deleting one log leaves the other saved file in place.
		assertTrue(new File(dir, auto).exists());
	}

	@Test
	public void emailSendsLogDataAndSnapshots() throws Exception {
		diag.findViewById(R.id.btn_email).performClick();
		idle(10);
		// Email with no log shown starts no activity.
		assertNull("no log shown, nothing sent", shadowOf(diag).getNextStartedActivity());

		// With checker mode on, the mail also carries a checker result file; a log is opened
		// first.
		CheckerSettings.switchChecker(diag);
		View row = row(DEMO);
		list.performItemClick(row, list.getPositionForView(row), 0);
		idle(600);
		diag.findViewById(R.id.btn_email).performClick();
		idle(10);
		Intent chooser = shadowOf(diag).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("MK350S measurement report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		List<String> sent = new ArrayList<>();
		for (Uri u : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
			assertEquals(dir, new File(u.getPath()).getParentFile());
			sent.add(u.getLastPathSegment());
		}
		// Attachment order: the log, a TM30_GRAPHIC table, the checker file named after the log
		// with _CHK, then one JPEG snapshot per page.
		assertEquals(Arrays.asList(DEMO, "TM30_GRAPHIC.xls", "ESPD2026_0101_120000_CHK.XLS", "basic.jpg",
				"spectrum.jpg", "CIE1931.jpg", "CIE1976.jpg", "CRI.jpg", "PPF.jpg", "TM30.jpg"), sent);
		// The checker file is tab-separated with a header row, and CCT comes first.
		assertTrue(new String(Files.readAllBytes(new File(dir, sent.get(2)).toPath()))
				.startsWith("Item\tMin\tMax\tValue\tResult\nCCT\t"));
		for (String jpg : sent.subList(3, sent.size())) {
			byte[] b = Files.readAllBytes(new File(dir, jpg).toPath());
			Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
			// Each snapshot is 320 px wide.
			assertEquals(jpg, 320, bmp.getWidth());
		}
		// fsmask is hidden again once the snapshots are done.
		assertEquals(View.INVISIBLE, diag.findViewById(R.id.fsmask).getVisibility());
	}
}
