/*
 * Runs the device pages of MKDiagramsSCN over Wi-Fi against the StandInDevice from DeviceRule.
 * Tests write result tables into the rule's tables directory, press a page's measure or refresh
 * command, and wait for the page to show the parsed values. They also check the config text each
 * command sent, which the device keeps in received by file name. The results arrive through the
 * background network path, so await() polls with real sleeps while draining the main looper.
 * Legacy graphics mode lets drawn() read back the lines and text a view drew through
 * ShadowLegacyCanvas.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.nordatra.rd.spectrometer.commonlib.diagram.singleXY.TransmitDiagram;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

/** The device pages' own commands over Wi-Fi, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PageCommandsTest {
	@Rule
	public DeviceRule bench = new DeviceRule();
	MKDiagramsSCN scn;

	@Before
	public void open() {
		scn = Robolectric.buildActivity(MKDiagramsSCN.class,
				new Intent(RuntimeEnvironment.getApplication(), MKDiagramsSCN.class)).setup().get();
	}

	void table(String name, String text) throws Exception {
		// Writes a result file that the device serves under that name.
		Files.writeString(new File(bench.tables, name).toPath(), text);
	}

	void click(int id) {
		scn.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so
		// posted UI updates apply. It fails through assertTrue if done is still false.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The result list of a page as "title=value" lines. */
	String rows(int page) {
		// Reads each adapter map's title and value from the listView1 list inside the page view.
		Adapter a = ((ListView) scn.findViewById(page).findViewById(R.id.listView1)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			Map<?, ?> m = (Map<?, ?>) a.getItem(i);
			sb.append(m.get("title")).append('=').append(m.get("value")).append('\n');
		}
		return sb.toString();
	}

	/** Opens a page, measures there and returns what its list shows then. */
	String measure(int button, int page) throws Exception {
		click(button);
		// The list text is taken before measuring, and the wait lasts until it changes, so a
		// measurement must show something different from what the page showed before.
		String before = rows(page);
		click(R.id.btn_measure);
		await(() -> !rows(page).equals(before));
		return rows(page);
	}

	@Test
	public void pagesMeasureWithTheirParameters() throws Exception {
		// a heading and blank lines are skipped
		table("flickerfreeData.xls", "Flicker\nFrequency\t120.0\nPercentFlicker\t8.5\nFlickerIndex\t0.02\n"
				+ "\nThresholdResult\t0\nCameraResult\t1\n");
		table("filterData.xls", "CCT\t5200\n\nTargetCCT\t5600\nLBi\t10.0\nCCi\t-5.0\nFilter\t1/4 CTB\n");
		table("ExposureData.xls", "Mode\t0\nISO\t100\n\nShutter\t0.001\nAperture\t1.4\nEV\t10.0\nLux\t800\n");

		assertEquals("Frequency (Hz)=120.0\nPercent flicker (%)=8.5\nFlicker index=0.02\n"
				+ "Threshold check=PASS\nCamera check=FAIL\n", measure(R.id.btn_newFlicker, R.id.diagNewFlicker));
		// The flicker command sends its parameters as one comma-separated line in
		// FlickerFree_MK350S.cfg.
		assertEquals("100000,60,0.1,10", bench.device.received.get("FlickerFree_MK350S.cfg"));

		assertEquals("CCT (K)=5200\nTarget CCT (K)=5600\nA-B=10.0\nG-M=-5.0\nSuggested filter=1/4 CTB\n",
				measure(R.id.btn_filter, R.id.diagFilter));
		assertEquals("0,5600", bench.device.received.get("Filter_MK350S.cfg"));

		assertEquals("Mode=0\nISO=100\nShutter (s)=0.001\nAperture (F)=1.4\nExposure value (EV)=10.0\n"
				+ "Illuminance (lux)=800\n", measure(R.id.btn_exposure, R.id.diagExposure));
		assertEquals("0,0.001,100,1.4", bench.device.received.get("Exposure_MK350S.cfg"));
	}

	@Test
	public void tm30PageShowsTheDevicesIndexesAndOutlines() throws Exception {
		// CRLF line ends and a blank line in the table
		table("TM30_GRAPHIC.xls", "Rf\t85.5\r\nRg\t102.25\r\nReference\r\n1\t1.0\t0.0\r\n\r\n2\t0.0\t1.0\r\n3\t-1.0\t0.0\r\n"
				+ "Test\r\n1\t1.1\t0.0\r\n2\t0.0\t0.9\r\n3\t-1.0\t0.1\r\n");
		click(R.id.btn_tm30);
		click(R.id.btn_measure);
		View page = scn.findViewById(R.id.diagTm30);
		await(() -> texts(page).contains("Rf : 85.5000"));
		assertTrue(texts(page), texts(page).contains("Rg : 102.2500"));
		// The TM-30 command sends an empty config.
		assertEquals("", bench.device.received.get("Tm30_mk350s.cfg"));
		ShadowLegacyCanvas c = drawn(page);
		int red = 0;
		for (int i = 0; i < c.getLinePaintHistoryCount(); i++)
			if (c.getDrawnLine(i).paint.getColor() == Color.RED) red++;
		// Each outline has three points, and exactly three lines are drawn in red.
		assertEquals(3, red);
	}

	@Test
	public void aFailedDownloadIsReported() throws Exception {
		// the card lists the result, but the device's web server cannot serve it
		new File(bench.card, "flickerfreeData.xls/part").mkdirs();
		click(R.id.btn_newFlicker);
		click(R.id.btn_measure);
		// Waits for either the error or a success message, so a download that wrongly succeeds
		// fails the assertion below instead of running out the wait.
		await(() -> alert().endsWith("IOException") || alert().startsWith("Flicker commandDone"));
		// The page reports network_timeout, a colon, then the exception's simple class name.
		assertEquals(scn.getString(R.string.network_timeout) + ":IOException", alert());
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message of the newest dialog, or an empty string when none was shown.
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void binRefreshShowsTheDevicesBins() throws Exception {
		ListView logs = scn.findViewById(R.id.diag_logs);
		logs.performItemClick(null, 1, 0); // ESPD2026_0102_120000.XLS: x 0.3135, y 0.3237
		click(R.id.btn_bin);
		View page = scn.findViewById(R.id.diagBin);
		TextView title = page.findViewById(0x303F), area = page.findViewById(0x303A);
		// Before the refresh, the log's point is inside the built-in 6500K bin.
		assertEquals("Inside 6500K", area.getText().toString());
		// A title row and one bin, B1. Read as four x,y corners, it bounds x 0.30 to 0.33 and y
		// 0.31 to 0.34, which holds the log's point.
		table("ANSI.xls", "Title\tBench bins\nBin\tB1\t0.30\t0.34\t0.33\t0.34\t0.33\t0.31\t0.30\t0.31\n");
		page.findViewById(0x303B).performClick();
		await(() -> title.getText().toString().equals("Bench bins"));
		assertEquals("Inside B1", area.getText().toString());
		// Refresh sends "u" as the bin config.
		assertEquals("u", bench.device.received.get("Bin_MK350S.cfg"));
	}

	@Test
	public void transmitMeasuresAThenB() throws Exception {
		// A has a zero at 779 nm; B is A at half the peak value: 0.5 everywhere but there.
		String a = Files.readString(bench.light.toPath()).replaceFirst("\n779nm\t[^\n]*", "\n779nm\t0");
		Files.writeString(bench.light.toPath(), a);
		File b = new File(bench.tables, "b.XLS");
		Files.writeString(b.toPath(), a.replaceFirst("LambdaPValue\t[^\n]*", "LambdaPValue\t0.6381"));
		click(R.id.btn_transmit);
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog holds a TransmitDiagram and a result text; the A and B buttons are found by
		// their labels.
		TransmitDiagram diagram = dlg.findViewById(12359);
		TextView result = dlg.findViewById(12358);
		button(dlg, "A").performClick();
		// A measurement is complete once all 401 wavelength points are in.
		await(() -> diagram.MKLogA.rawNM.size() == 401);
		// With only A measured, the result reads 0.00%.
		assertEquals("0.00%", result.getText().toString());
		// Pointing the device's light at b before pressing B makes the second measurement read the
		// half-height log.
		bench.device.setLight(b);
		button(dlg, "B").performClick();
		await(() -> diagram.MKLogB.rawNM.size() == 401);
		assertEquals("49.88%", result.getText().toString()); // 400 x 0.5 / 401
		// The curve (its last 400 lines, up to 779 nm) runs at half height and drops to 0 at the end.
		ShadowLegacyCanvas c = drawn(diagram);
		int n = c.getLinePaintHistoryCount();
		// bottom and top come from the first two lines drawn. The curve's second-to-last line ends
		// halfway between them, and its last ends at the bottom, the zero at 779 nm.
		float bottom = c.getDrawnLine(0).startY, top = c.getDrawnLine(1).stopY;
		assertTrue(bottom > top);
		assertEquals((bottom + top) / 2, c.getDrawnLine(n - 2).stopY, 1);
		assertEquals(bottom, c.getDrawnLine(n - 1).stopY, 1);

		// B above A counts as 100% at each point.
		Files.writeString(b.toPath(), a.replaceFirst("LambdaPValue\t[^\n]*", "LambdaPValue\t2.5524"));
		button(dlg, "B").performClick();
		await(() -> !result.getText().toString().equals("49.88%"));
		assertEquals("99.75%", result.getText().toString()); // 400 x 1 / 401
	}

	static View button(AlertDialog dlg, String text) {
		// findViewsWithText matches text contained in a view, ignoring case, so the exact equality
		// check keeps "A" from matching other labels; an AssertionError names the missing label.
		ArrayList<View> found = new ArrayList<>();
		dlg.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (((TextView) v).getText().toString().equals(text)) return v;
		throw new AssertionError(text);
	}

	static String texts(View v) {
		ShadowLegacyCanvas c = drawn(v);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < c.getTextHistoryCount(); i++)
			sb.append(c.getDrawnTextEvent(i).text).append('\n');
		return sb.toString();
	}

	static ShadowLegacyCanvas drawn(View v) {
		// Draws the view into a bitmap of at least 1x1, since a zero-size bitmap can't be created
		// before layout. It returns the canvas shadow, whose history lists the lines and text
		// drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
				Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		return (ShadowLegacyCanvas) Shadow.extract(canvas);
	}
}
