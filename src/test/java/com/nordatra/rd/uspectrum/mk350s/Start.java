/*
 * Walks the app the way a launch would: the splash first, then the home screen it starts after its
 * wait, then the help and diagram screens opened from home's buttons, and finally a measurement
 * started from home. A PNG of each screen's window goes to target/screens, and the version label
 * and measured title are printed. Each screen is built from the intent the previous one started,
 * so the order of clicks and opens matters.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a phone would (README: mvn test -Dtest=Start): the launcher activity, then
 * each screen it opens, saving a picture of each in target/screens; then Home → Measure against
 * the stand-in device (stubs/), which measures a demo log as its light.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Rule
	public DeviceRule bench = new DeviceRule();

	/**
	 * Runs pending main-looper work first so layout and queued updates are in place. It then draws
	 * the decor view into an ARGB bitmap of the view's current size and writes it as a lossless
	 * PNG. A view with zero width or height would make createBitmap throw.
	 */
	static void picture(Activity a, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + name);
	}

	/**
	 * setup() creates, starts, resumes and shows the activity, and the live instance is returned.
	 */
	static <T extends Activity> T open(Class<T> c, Intent it) {
		return Robolectric.buildActivity(c, it).setup().get();
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MKSplashSCN splash = open(MKSplashSCN.class, launcher);
		picture(splash, "splash");
		// Real-time wait for the splash timer; the splash's shadow then holds the intent it
		// started.
		Thread.sleep(3500);
		MKHomeSCN home = open(MKHomeSCN.class, shadowOf(splash).getNextStartedActivity());
		picture(home, "home");
		System.out.println("version label: " + ((TextView) home.findViewById(R.id.vn)).getText());

		// A click only records the started intent on home's shadow, so open() builds each next
		// activity from that intent itself.
		home.findViewById(R.id.home_info).performClick();
		picture(open(MKInfoSCN.class, shadowOf(home).getNextStartedActivity()), "help");
		home.findViewById(R.id.home_browse).performClick();
		picture(open(MKDiagramsSCN.class, shadowOf(home).getNextStartedActivity()), "diagrams");
		home.findViewById(R.id.home_measure).performClick();
		MKDiagramsSCN measured = open(MKDiagramsSCN.class, shadowOf(home).getNextStartedActivity());
		TextView title = measured.findViewById(R.id.diagTitle);
		// Polls at most 60 times. Each round advances the main looper's clock by 250 ms and also
		// sleeps 250 ms of real time, so both posted work and background I/O can progress, about
		// 15 s in all. The loop stops early once the title names wifiSD, meaning the measured log
		// is shown; if it never does, the picture is taken anyway.
		for (int i = 0; i < 60 && !title.getText().toString().contains("wifiSD"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(250);
		}
		picture(measured, "measured");
		System.out.println("measured: " + title.getText());
	}
}
