/*
 * Exercises the MKDiagramsSCN log browser with native graphics. It covers the log list opening
 * after a delay, opening a log into every page, changing pages by menu buttons, flings and the
 * next/previous buttons, compare mode with a colour per log, dragging the tips box, and surviving
 * rotation. Before each test open() clears the static initLogName and builds a fresh activity.
 * Tests move the main looper's clock forward with idle(), so delayed posts and animations run. The
 * helpers read state back as text, layout weights, tints, bitmaps and pixel counts.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.diagram.BaseDiagram;
import com.nordatra.rd.spectrometer.commonlib.mklog.MKLogListView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiagramsTest {
	static final String LOG1 = "ESPD2026_0101_120000.XLS", LOG2 = "ESPD2026_0102_120000.XLS";
	ActivityController<MKDiagramsSCN> screen;
	MKDiagramsSCN scn;
	MKLogListView list;

	@Before
	public void open() {
		MKDiagramsSCN.initLogName = null;
		screen = Robolectric.buildActivity(MKDiagramsSCN.class,
				new Intent(RuntimeEnvironment.getApplication(), MKDiagramsSCN.class)).setup();
		scn = screen.get();
		list = scn.findViewById(R.id.diag_logs);
	}

	void idle(int ms) {
		// Moves the main looper's clock forward by ms, running everything that was posted with a
		// delay inside that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void choose(int row) {
		// Taps a row through its child view; getChildAt(row) assumes the list is not scrolled.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	String title() {
		return ((TextView) scn.findViewById(R.id.diagTitle)).getText().toString();
	}

	float listWeight() {
		return ((LinearLayout.LayoutParams) list.getLayoutParams()).weight;
	}

	/** The value column(s) of a table row, by the row's title. */
	String cell(ListView table, String item, String key) {
		// Returns the key column of the first row whose ItemTitle equals item, or null when no row
		// matches.
		for (int i = 0; i < table.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) table.getAdapter().getItem(i);
			if (item.equals(row.get("ItemTitle")))
				return (String) row.get(key);
		}
		return null;
	}

	boolean lit(int button, int drawable) {
		Bitmap shown = ((BitmapDrawable) ((ImageButton) scn.findViewById(button)).getDrawable()).getBitmap();
		// Compares the button's bitmap pixel by pixel with the decoded resource; this needs native
		// graphics, where bitmaps carry real pixels.
		return shown.sameAs(BitmapFactory.decodeResource(scn.getResources(), drawable));
	}

	int compareTint() {
		return ((LightingColorFilter) ((ImageButton) scn.findViewById(R.id.btn_compare)).getColorFilter()).getColorMultiply();
	}

	void fling(View v, float fromX, float toX) {
		// Sends a down, a move and an up 10 ms apart across the view's vertical middle, so the
		// short, fast horizontal move reads as a fling. The 400 ms idle lets the page change
		// finish.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
		idle(400);
	}

	/** Counts pixels of one colour in a picture of the view. */
	int pixels(View v, int color) {
		// Renders the view into an ARGB bitmap and counts exact colour matches. Blended edge
		// pixels don't count, which is why tests compare against a threshold rather than an exact
		// number.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == color)
					n++;
		return n;
	}

	@Test
	public void browse() {
		// The log list is not open at first. After 500 ms it is shown and takes 0.8 of the layout
		// weight.
		assertFalse(scn.logListFlag);
		idle(500);
		assertTrue(scn.logListFlag);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(0.8f, listWeight(), 0);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(LOG1, list.listItems.get(0).nameText);
		assertEquals(LOG2, list.listItems.get(1).nameText);

		choose(0);
		idle(1000);
		assertEquals(LOG1, title());
		// The title fits on its line without an ellipsis.
		assertEquals(0, ((TextView) scn.findViewById(R.id.diagTitle)).getLayout().getEllipsisCount(0));
		assertFalse(scn.logListFlag);
		// Choosing a log closes the list, and its weight drops to 0 so the pages get the space.
		assertEquals(0f, listWeight(), 0);
		assertEquals(" CCT: \t3000 K\n CRI: \t82.5\n Lux: \t512.3\n Peak wavelength: \t605 nm\n fc: \t47.61",
				((TextView) scn.findViewById(R.id.tipframe)).getText().toString());
		// Every diagram page holds the very same log object the screen loaded.
		for (BaseDiagram d : new BaseDiagram[] { scn.spectrumDiagram, scn.cie1931Diagram, scn.cie1976Diagram,
				scn.criDiagram, scn.tm30Diagram })
			assertSame(scn.MKLog, d.getLog());
		assertEquals(LOG1, scn.MKLog.name);
		assertEquals("3000 K", cell(scn.colorDescTable, "CCT", "ItemText"));
		assertEquals("7.9000", cell(scn.ppflistTable, "PPF", "ItemText"));
	}

	@Test
	public void pages() {
		choose(0);
		idle(900);
		// Each row pairs a menu button with the drawable it shows when lit. pages lists the page
		// views in the same order, so index i in one matches index i in the other.
		int[][] menu = { { R.id.btn_ppflist, R.drawable.diagbtn_ppf_on }, { R.id.btn_basic, R.drawable.diagbtn_basic_on_02 },
				{ R.id.btn_spectrum, R.drawable.diagbtn_spectrum_on }, { R.id.btn_cie1931, R.drawable.diagbtn_1931_on },
				{ R.id.btn_cie1976, R.drawable.diagbtn_1976_on }, { R.id.btn_cri, R.drawable.diagbtn_cri_on },
				{ R.id.btn_bin, R.drawable.bin_on }, { R.id.btn_tm30, R.drawable.tm30_on },
				{ R.id.btn_newFlicker, R.drawable.newflicker_on }, { R.id.btn_filter, R.drawable.filter_on },
				{ R.id.btn_exposure, R.drawable.exposure_on } };
		View[] pages = { scn.ppflistTable, scn.colorDescTable, scn.spectrumDiagram, scn.cie1931Diagram,
				scn.cie1976Diagram, scn.criDiagram, scn.binDiagram, scn.tm30Diagram, scn.newFlickerDiagram,
				scn.filterDiagram, scn.exposureDiagram };
		for (int i = 0; i < menu.length; i++) {
			scn.findViewById(menu[i][0]).performClick();
			for (int j = 0; j < menu.length; j++) {
				// After each click exactly one page is visible and exactly one button is lit; the
				// "i/j" message names the pair that failed.
				assertEquals(i + "/" + j, i == j ? View.VISIBLE : View.INVISIBLE, pages[j].getVisibility());
				assertEquals(i + "/" + j, i == j, lit(menu[j][0], menu[j][1]));
			}
		}

		// MK350S order: PPF, basic, spectrum, CIE 1931, CIE 1976, CRI, bin, TM-30
		scn.findViewById(R.id.btn_ppflist).performClick();
		// A right-to-left fling moves one page on. Starting from PPF, seven flings walk pages 1 to
		// 7, ending at TM-30; one more fling from TM-30 stays there, so the flicker, filter and
		// exposure pages are not reached by flinging.
		for (int i = 1; i <= 7; i++) {
			fling(MKDiagramsSCN.currentDiag, 300, 50);
			assertSame(pages[i], MKDiagramsSCN.currentDiag);
		}
		fling(scn.tm30Diagram, 300, 50);
		assertSame(scn.tm30Diagram, MKDiagramsSCN.currentDiag);
		for (int i = 6; i >= 0; i--) {
			fling(MKDiagramsSCN.currentDiag, 50, 300);
			assertSame(pages[i], MKDiagramsSCN.currentDiag);
		}
		// Flinging backwards from the first page stays on it.
		fling(scn.ppflistTable, 50, 300);
		assertSame(scn.ppflistTable, MKDiagramsSCN.currentDiag);

		View menuBar = scn.findViewById(R.id.scroll_menu);
		// From PPF the next-page button jumps to the bin page and scrolls the menu bar right. The
		// previous-page button then lands on CRI and scrolls the bar back to 0.
		scn.findViewById(R.id.btn_nextpage).performClick();
		idle(400);
		assertSame(scn.binDiagram, MKDiagramsSCN.currentDiag);
		assertTrue(lit(R.id.btn_bin, R.drawable.bin_on));
		assertTrue(menuBar.getScrollX() > 0);
		scn.findViewById(R.id.btn_prepage).performClick();
		idle(400);
		assertSame(scn.criDiagram, MKDiagramsSCN.currentDiag);
		assertTrue(lit(R.id.btn_cri, R.drawable.diagbtn_cri_on));
		assertEquals(0, menuBar.getScrollX());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void compare() {
		scn.findViewById(R.id.btn_compare).performClick();
		// Compare mode switches the log list to multiple choice and tints the compare button.
		assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
		assertEquals(0xFFFF9F00, compareTint());
		choose(0);
		choose(1);
		idle(900);
		assertEquals("Comparing 2 files", title());
		// Logs get colours in the order they are chosen: the first red, the second green.
		assertEquals(Color.RED, scn.getLogColor(LOG1));
		assertEquals(Color.GREEN, scn.getLogColor(LOG2));
		assertEquals("3000 K", cell(scn.colorDescTable, "CCT", "ItemText1"));
		assertEquals("6500 K", cell(scn.colorDescTable, "CCT", "ItemText2"));
		View cct = scn.colorDescTable.getChildAt(0); // on a 360 dp phone both values show whole
		// A row the adapter builds without layout shows the text sizes as set; both compare
		// columns start at the single-value column's size.
		View fresh = scn.colorDescTable.getAdapter().getView(0, null, scn.colorDescTable); // not laid out yet
		for (int id : new int[] { R.id.ItemText1, R.id.ItemText2 }) {
			assertEquals(0, ((TextView) cct.findViewById(id)).getLayout().getEllipsisCount(0));
			assertEquals(((TextView) fresh.findViewById(R.id.ItemText)).getTextSize(),
					((TextView) fresh.findViewById(id)).getTextSize(), 0);
		}
		assertEquals("7.9000", cell(scn.ppflistTable, "PPF", "ItemText1"));
		assertEquals("13.6000", cell(scn.ppflistTable, "PPF", "ItemText2"));
		scn.findViewById(R.id.btn_spectrum).performClick();
		idle(100);
		// Both curves are drawn in their log colours on the spectrum page.
		assertTrue(pixels(scn.spectrumDiagram, Color.RED) > 100);
		assertTrue(pixels(scn.spectrumDiagram, Color.GREEN) > 100);

		choose(0); // a second tap takes log 1 out
		idle(100);
		// After log 1 is removed, the remaining log moves up to red and the removed one reports
		// TRANSPARENT. Its values shift into column 1, and the green curve is gone.
		assertEquals(Color.RED, scn.getLogColor(LOG2));
		assertEquals(Color.TRANSPARENT, scn.getLogColor(LOG1));
		assertTrue(list.isItemChecked(1));
		assertFalse(list.isItemChecked(0));
		assertEquals(Color.RED, ((TextView) list.getChildAt(1).findViewById(R.id.fullnameText)).getCurrentTextColor());
		assertEquals("6500 K", cell(scn.colorDescTable, "CCT", "ItemText1"));
		assertEquals("13.6000", cell(scn.ppflistTable, "PPF", "ItemText1"));
		assertTrue(pixels(scn.spectrumDiagram, Color.RED) > 100);
		assertEquals(0, pixels(scn.spectrumDiagram, Color.GREEN));

		// leaving compare mode drops every log from every page
		scn.findViewById(R.id.btn_compare).performClick();
		assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
		assertEquals(0xFFFFFFFF, compareTint());
		// The title falls back to ACTION_BAR_NONE, and the value columns become empty strings, not
		// null.
		assertEquals(MKDiagramsSCN.ACTION_BAR_NONE, title());
		assertEquals("", cell(scn.colorDescTable, "CCT", "ItemText1"));
		assertEquals("", cell(scn.ppflistTable, "PPF", "ItemText1"));
		assertEquals(0, pixels(scn.spectrumDiagram, Color.RED));
	}

	@Test
	public void tips() {
		// The tips box shows values from the chosen log, LOG2, whose CCT is 6500 K.
		choose(1);
		idle(900);
		TextView tip = scn.findViewById(R.id.tipframe);
		scn.findViewById(R.id.btn_tips).performClick();
		idle(100);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertTrue(tip.getText().toString().contains("6500 K"));
		long t = SystemClock.uptimeMillis();
		tip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		tip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
		// Dragging centres the box on the finger. Left is 200 minus half the width; top is 300
		// minus scn.oriRect.top minus half the height.
		assertEquals(200 - tip.getWidth() / 2, tip.getLeft());
		assertEquals(300 - scn.oriRect.top - tip.getHeight() / 2, tip.getTop());
		scn.findViewById(R.id.btn_tips).performClick();
		assertEquals(View.GONE, tip.getVisibility());
	}

	@Test
	public void turningTheScreenKeepsLogAndPage() {
		choose(1);
		idle(1000);
		scn.findViewById(R.id.btn_cie1976).performClick();
		// Switching to landscape and recreating builds a new activity with the landscape layout;
		// scn is replaced because the old instance is stale.
		RuntimeEnvironment.setQualifiers("+land");
		scn = screen.recreate().get();
		idle(1000);
		assertNotNull(scn.findViewById(R.id.btn_land_nextpage));
		assertEquals(LOG2, title());
		// currentDiag is static, so assertSame against the new instance's page shows it was
		// repointed to the recreated view.
		assertSame(scn.cie1976Diagram, MKDiagramsSCN.currentDiag);
		assertEquals(View.VISIBLE, scn.cie1976Diagram.getVisibility());
		assertTrue(lit(R.id.btn_cie1976, R.drawable.diagbtn_1976_on));
		assertEquals(LOG2, scn.cie1976Diagram.getLog().name);
		assertFalse(scn.logListFlag);
	}
}
