/*
 * Runs MKDiagramsSCN with two extra saved logs written into the document directory, opens the bin
 * page and checks the result line for chosen logs, first in bin mode and then in SDCM mode. pick
 * clicks a row of the log list and returns the page's result line. tapForBinSpinner taps that
 * line, reads the bin spinner's selection and taps the line again. idle advances the main looper
 * by 500 ms after each step so posted UI work finishes.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.mklog.MKLogListView;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BinPageTest {
	// BinDiagram's own view ids: result line, bin spinner, mode spinner, title line
	static final int RESULT = 0x303A, BIN_SPIN = 0x303C, MODE_SPIN = 0x303D, TITLE = 0x303F;
	MKDiagramsSCN scn;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A saved log like the first demo log, measured at x, y. */
	static void writeLog(File dir, String name, String x, String y) throws Exception {
		// The path is relative to the module directory the test runs in; the x and y lines are
		// replaced whole, newlines included, so no other rows change.
		String log = new String(Files.readAllBytes(Paths.get("src/main/assets/ESPD2026_0101_120000.XLS")));
		log = log.replace("\nx\t0.4369\n", "\nx\t" + x + "\n").replace("\ny\t0.4041\n", "\ny\t" + y + "\n");
		Files.write(new File(dir, name).toPath(), log.getBytes());
	}

	TextView pick(int row) {
		((MKLogListView) scn.findViewById(R.id.diag_logs)).performItemClick(null, row, row);
		idle();
		return scn.findViewById(R.id.diagBin).findViewById(RESULT);
	}

	String tapForBinSpinner(TextView result) {
		result.performClick();
		idle();
		Spinner spin = scn.findViewById(R.id.diagBin).findViewById(BIN_SPIN);
		String chosen = (String) spin.getSelectedItem();
		result.performClick();
		idle();
		return chosen;
	}

	@Test
	public void binsAndSdcmForTheChosenLog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(UprTelnetClient.getDocumentDir(app));
		dir.mkdirs();
		writeLog(dir, "ESPD2026_0201_120000.XLS", "0.3820", "0.3800"); // 0.1 step from the 4000 K centre
		writeLog(dir, "ESPD2026_0202_120000.XLS", "0.3500", "0.3000"); // below every bin
		// The activity is set up after the files exist, so its log list can include them.
		scn = Robolectric.buildActivity(MKDiagramsSCN.class, new Intent(app, MKDiagramsSCN.class)).setup().get();
		idle();
		scn.findViewById(R.id.btn_bin).performClick();
		View page = scn.findViewById(R.id.diagBin);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals("ANSI C78.377", ((TextView) page.findViewById(TITLE)).getText().toString());
		assertEquals(Color.argb(128, 255, 0, 0), ((ColorDrawable) page.findViewById(TITLE).getBackground()).getColor());

		TextView result = pick(0); // demo log at x 0.4369, y 0.4041
		assertEquals("Inside 3000K", result.getText().toString());
		assertEquals("3000K", tapForBinSpinner(result));
		// Rows 2 and 3 are the two written logs; row 3 is the one below every bin.
		result = pick(3);
		assertEquals("Outside Bin Areas", result.getText().toString());
		assertEquals(Color.RED, ((ColorDrawable) result.getBackground()).getColor());
		// Outside every bin, the page holds no bin spinner.
		assertNull(page.findViewById(BIN_SPIN));

		((Spinner) page.findViewById(MODE_SPIN)).setSelection(1);
		idle();
		result = pick(0);
		// The nearest ellipse's step count, to one decimal, followed by its name.
		assertEquals("SDCM: 1.7 3000K", result.getText().toString());
		// 1.7 steps out lies in no ellipse: the spinner keeps its first entry
		assertEquals("2700", tapForBinSpinner(result));
		result = pick(2);
		assertEquals("SDCM: 0.1 4000K", result.getText().toString());
		assertEquals("4000", tapForBinSpinner(result));
	}
}
