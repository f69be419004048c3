/*
 * Checks the splash screen through Robolectric. It must be the package's launcher activity and
 * must open the home screen by itself after a wait. A touch must open home only once, with the
 * timer then starting nothing more.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	/**
	 * Builds the splash from the package's own launch intent, after asserting that this intent
	 * names MKSplashSCN, so the tests fail if the launcher entry points elsewhere.
	 */
	static MKSplashSCN launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MKSplashSCN.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MKSplashSCN.class, launcher).setup().get();
	}

	@Test
	public void timerOpensHome() throws Exception {
		MKSplashSCN splash = launch();
		assertNull(shadowOf(splash).peekNextStartedActivity());
		// This is a real-time sleep, so the splash delay must be shorter than 3.5 s for the start
		// to be recorded.
		Thread.sleep(3500);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MKHomeSCN.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void touchOpensHomeOnce() throws Exception {
		MKSplashSCN splash = launch();
		// Two touch-ups in a row must still give a single start.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MKHomeSCN.class.getName(), next.getComponent().getClassName());
		// After the timer's time has passed, nothing further may be started, so the touch has to
		// stop the timer's start too.
		Thread.sleep(3500);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
