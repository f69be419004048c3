/*
 * Checks CIEUtil.temperture2xy at one colour temperature, asserting each coordinate of the
 * returned point to within 0.0001.
 */
package com.nordatra.rd.spectrometer.commonlib.color;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CIEUtilTest {
	@Test
	public void daylightPointOfD65() {
		PointF p = CIEUtil.temperture2xy(6504); // D65: x 0.3127, y 0.3291
		assertEquals(0.3127, p.x, 0.0001);
		assertEquals(0.3291, p.y, 0.0001);
	}
}
