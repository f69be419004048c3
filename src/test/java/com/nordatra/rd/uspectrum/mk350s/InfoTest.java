/*
 * Checks MKInfoSCN's tab buttons, paging by fling within the third tab, and the back button. Each
 * check compares the shown image's pixels with the drawable looked up by name.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoTest {
	MKInfoSCN info;

	void assertShows(String name) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.nextInfo)).getDrawable()).getBitmap();
		int id = info.getResources().getIdentifier(name, "drawable", info.getPackageName());
		// The expected name is the assertion message, so a mismatch names the image that was
		// wanted.
		assertTrue(name, shown.sameAs(BitmapFactory.decodeResource(info.getResources(), id)));
	}

	@Test
	public void tabsSwipesAndBack() {
		info = Robolectric.buildActivity(MKInfoSCN.class).setup().get();
		info.findViewById(R.id.btnInfo4).performClick();
		assertShows("info_straight_04");
		info.findViewById(R.id.btnInfo2).performClick();
		assertShows("info_straight_02_01");
		info.findViewById(R.id.btnInfo1).performClick();
		assertShows("info_straight_01");

		info.findViewById(R.id.btnInfo3).performClick();
		assertShows("info_straight_03_01");
		// A positive x velocity on the first page leaves it there. Twelve negative flings go
		// forward but stop at page 12 instead of 13, and one positive fling goes back to 11.
		info.onFling(null, null, 1000, 0);
		assertShows("info_straight_03_01");
		for (int i = 0; i < 12; i++)
			info.onFling(null, null, -1000, 0);
		assertShows("info_straight_03_12");
		info.onFling(null, null, 1000, 0);
		assertShows("info_straight_03_11");

		info.findViewById(R.id.btnBack).performClick();
		assertTrue(info.isFinishing());
	}
}
