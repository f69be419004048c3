/*
 * Drives the checker feature of MKDiagramsSCN: turning checker mode on and off, editing per-item
 * min/max limits in the settings dialog, choosing which items the basic table shows, and the PPF
 * list's row names. Each test calls open() first, which builds the activity and loads a demo log
 * so the tables have values. The helpers click buttons, find widgets inside dialogs by type and
 * index, and read table rows back as '|'-joined strings, so one assertEquals covers a whole
 * column. After each dialog click the main looper is idled, so posted work and dismissals finish
 * before the next step.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.GridView;

import com.nordatra.rd.spectrometer.commonlib.checker.CheckerSettings;
import com.nordatra.rd.spectrometer.commonlib.diagram.list.ColorTableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckerTest {
	MKDiagramsSCN scn;

	/**
	 * Builds and sets up the screen, then loads the demo log; idling the main looper afterwards
	 * runs any work the load posted, before tests read the tables.
	 */
	void open() {
		scn = Robolectric.buildActivity(MKDiagramsSCN.class,
				new Intent(RuntimeEnvironment.getApplication(), MKDiagramsSCN.class)).setup().get();
		scn.setLog("ESPD2026_0101_120000.XLS");
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Opens the tool dialog and clicks the given button in it. The newest dialog is fetched only
	 * after the click and idle, so the caller gets the dialog that button opened, not the tool
	 * menu.
	 */
	AlertDialog tool(int button) {
		scn.findViewById(R.id.btn_tool).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Depth-first walk that collects every view that is an instance of c, parent before children,
	 * so the indexes find() takes follow layout order. found is filled in place and returned for
	 * chaining.
	 */
	static List<View> all(View v, Class<?> c, List<View> found) {
		if (c.isInstance(v))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), c, found);
		return found;
	}

	static <T extends View> T find(AlertDialog d, Class<T> c, int i) {
		// An index past the last match throws IndexOutOfBoundsException, which fails the test.
		return c.cast(all(d.getWindow().getDecorView(), c, new ArrayList<>()).get(i));
	}

	/** Rows of a list, by the given map key, e.g. the table's "ItemTitle". */
	static String rows(AdapterView<?> list, String key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)).append("|");
		return sb.toString();
	}

	/** Which icon each row of the basic table shows. */
	String icons() {
		// Idling first lets a pending redraw run, so the child rows show the latest checker
		// results.
		ShadowLooper.idleMainLooper();
		ColorTableListView table = scn.findViewById(R.id.diagBasic);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++) {
			ImageView img = table.getChildAt(i).findViewById(R.id.CheckerTextImg);
			// Matches the icon by the resource it was created from; any other drawable shows as
			// "?", so a wrong icon fails the comparison instead of passing silently.
			int id = shadowOf(img.getDrawable()).getCreatedFromResId();
			sb.append(id == R.drawable.checker_ok ? "ok" : id == R.drawable.checker_cancel ? "x" : "?").append(" ");
		}
		return sb.toString().trim();
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	AlertDialog editRow(ListView criteria, int row) {
		// Clicking a row opens its edit dialog; the position is also passed as the row id.
		criteria.performItemClick(criteria.getChildAt(row), row, row);
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void checkerModeAndSettings() {
		open();
		ImageButton chk = scn.findViewById(R.id.btn_checker);
		chk.performClick();
		assertEquals("Checker Mode Enabled.", ShadowToast.getTextOfLatestToast());
		// The multiply colour of the button's LightingColorFilter marks the mode: this value when
		// on, 0xFFFFFFFF when off, as checked at the end.
		assertEquals(0xFFFF9F00, ((LightingColorFilter) chk.getColorFilter()).getColorMultiply());
		// Checker is on but no limits are set yet, so all five basic rows show the fail icon.
		assertEquals("x x x x x", icons());

		AlertDialog cs = tool(R.id.btn_checksett);
		ListView criteria = find(cs, ListView.class, 0);
		assertEquals("CCT|CRI|Lux|Peak wavelength|fc|", rows(criteria, "ITEM"));
		AlertDialog edit = editRow(criteria, 0);
		find(edit, EditText.class, 0).setText("2000");
		find(edit, EditText.class, 1).setText("4000");
		ok(edit);
		// an emptied field goes back to a number before it is stored
		edit = editRow(criteria, 1);
		EditText min = find(edit, EditText.class, 0);
		min.setText("");
		min.onEditorAction(EditorInfo.IME_ACTION_DONE);
		find(edit, EditText.class, 1).setText("90");
		ok(edit);
		// an emptied field and OK at once: stored as 0 too
		edit = editRow(criteria, 2);
		find(edit, EditText.class, 1).setText("");
		ok(edit);
		// The fc row's edit dialog has a button; clicking it removes fc from the criteria, which
		// is why the MIN and MAX columns below have only four entries.
		find(editRow(criteria, 4), Button.class, 0).performClick();
		// Expected: CCT 2000..4000; CRI 0..90, its emptied min stored as 0; Lux 0..0, its emptied
		// max stored as 0; Peak wavelength untouched at 0..0.
		assertEquals("CCT|CRI|Lux|Peak wavelength|2000|0|0|0|4000|90|0|0|",
				rows(criteria, "ITEM") + rows(criteria, "MIN") + rows(criteria, "MAX"));
		ok(cs);
		// The demo log's CCT of 3000 K lies in 2000..4000 and its CRI of 82.5 in 0..90, so both
		// pass. Lux 512.3 and 605 nm fall outside 0..0, so they fail. With fc gone, four rows
		// remain.
		assertEquals("ok ok x x", icons());

		chk.performClick();
		assertEquals("Checker Mode Disabled.", ShadowToast.getTextOfLatestToast());
		assertEquals(0xFFFFFFFF, ((LightingColorFilter) chk.getColorFilter()).getColorMultiply());
	}

	@Test
	public void settingsTintTheirLaunchButton() {
		open();
		scn.findViewById(R.id.btn_checker).performClick();
		// Constructing CheckerSettings with a fresh button opens the settings dialog. After OK,
		// the assertion expects that button to carry a cyan SRC_ATOP filter that compares equal by
		// colour and mode.
		ImageButton launch = new ImageButton(scn);
		new CheckerSettings(scn, launch, scn.colorDescTable);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(new PorterDuffColorFilter(Color.CYAN, PorterDuff.Mode.SRC_ATOP), launch.getColorFilter());
	}

	@Test
	public void basicListPicksTableItems() {
		open();
		AlertDialog sel = tool(R.id.btn_ctselect);
		GridView grid = find(sel, GridView.class, 0);
		// The inline notes name grid positions 29 and 4. Afterwards fc is gone from the basic
		// table and PPF is appended at its end.
		grid.performItemClick(null, 29, 29); // fc off
		grid.performItemClick(null, 4, 4); // PPF on
		ok(sel);
		ColorTableListView table = scn.findViewById(R.id.diagBasic);
		// Titles come first, then values; PPF's 7.9000 is the same value the PPF list shows for
		// this log.
		assertEquals("CCT|CRI|Lux|Peak wavelength|PPF|3000 K|82.5|512.3|605 nm|7.9000|",
				rows(table, "ItemTitle") + rows(table, "ItemText"));
	}

	@Test
	public void ppfListNamesItsItems() {
		open();
		assertEquals("PPF|PPF UV|PPF blue|PPF green|PPF red|PPF NIR|",
				rows((ListView) scn.findViewById(R.id.diagPPFList), "ItemTitle"));
	}
}
