/*
 * Checks that a fresh start shows the demo vehicle's VIN and due date once loading has finished.
 */
package com.calnorio.cartrette;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import static com.calnorio.cartrette.AppDriver.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EStickerActivityTest {

	@Test
	public void startShowsTheDemoVehicleWithItsDueDate() {
		EStickerActivity activity = Robolectric.buildActivity(EStickerActivity.class).setup().get();
		// Lets the loading work and queued main-thread messages finish before the text views are
		// read.
		AppDriver.settle();
		assertEquals("01/15/2027", text(activity, R.id.textViewReturnDate));
		assertEquals("VIN  2T1BURHE5JC034461", text(activity, R.id.textViewVehicleID));
	}
}
