/*
 * Checks the MKHomeSCN home screen: the version label's text and the Intent each button starts.
 * click() performs a click, then takes the next started activity the shadow recorded. Each call
 * therefore consumes one started intent, in order.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	MKHomeSCN home;

	@Before
	public void open() {
		home = Robolectric.buildActivity(MKHomeSCN.class).setup().get();
	}

	Intent click(int id) {
		home.findViewById(id).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void versionLabel() {
		TextView vn = home.findViewById(R.id.vn);
		// The label is the full name, a space, the app name, a space, then "V1.0".
		assertEquals(home.getString(R.string.app_full_name) + " " + home.getString(R.string.app_name)
				+ " V1.0", vn.getText().toString());
	}

	@Test
	public void buttonsOpenTheirScreens() {
		Intent web = click(R.id.home_web);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(home.getString(R.string.app_weblink), web.getDataString());

		Intent chooser = click(R.id.home_feedbk);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Feedback wraps the mail intent in a chooser; the subject is the user_feedback format
		// string filled with the app name.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(String.format(home.getString(R.string.user_feedback), home.getString(R.string.app_name)),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));

		assertEquals(MKInfoSCN.class.getName(), click(R.id.home_info).getComponent().getClassName());

		Intent browse = click(R.id.home_browse);
		assertEquals(MKDiagramsSCN.class.getName(), browse.getComponent().getClassName());
		// Browse and measure open the same diagrams screen; only measure carries the MEASURE
		// extra, set to true.
		assertFalse(browse.hasExtra(MKHomeSCN.MEASURE));

		Intent measure = click(R.id.home_measure);
		assertEquals(MKDiagramsSCN.class.getName(), measure.getComponent().getClassName());
		assertTrue(measure.getBooleanExtra(MKHomeSCN.MEASURE, false));
	}
}
