/*
 * Checks that IntegerPicker's up and down buttons step from the number typed into its value field.
 */
package com.nordatra.rd.spectrometer.commonlib.picker;

import static org.junit.Assert.assertEquals;

import com.nordatra.rd.uspectrum.mk350s.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntegerPickerTest {
	@Test
	public void stepsFromTheTypedNumber() {
		IntegerPicker p = new IntegerPicker(RuntimeEnvironment.getApplication());
		// Set directly, as if typed; the click has to read it back.
		p.value.setText("50");
		p.findViewById(R.id.integer_picker_up).performClick();
		assertEquals("51", p.value.getText().toString());
		p.value.setText("500"); // past valueMax (100)
		p.findViewById(R.id.integer_picker_down).performClick();
		// The expected 99 is valueMax 100 minus one, so the typed 500 is brought down to the
		// maximum before the step.
		assertEquals("99", p.value.getText().toString());
	}
}
