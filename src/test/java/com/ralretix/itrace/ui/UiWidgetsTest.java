/*
 * Checks two widgets under Robolectric: the views built by ButtonGridAdapter, with their
 * visibility, enabling, label, image and click id, and how FixedAspectRatioFrameLayout sizes
 * itself under AT_MOST and UNSPECIFIED specs.
 */
package com.ralretix.itrace.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.ralretix.adpro.itrace.R;
import com.ralretix.itrace.ui.buttongrid.ButtonGridAdapter;
import com.ralretix.itrace.ui.layout.FixedAspectRatioFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiWidgetsTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void buttonViewsCarryTheirIdAndWordAndEnablingShowsHiddenOnes() {
		ButtonGridAdapter grid = new ButtonGridAdapter(mContext);
		// The views below show what the last two flags do: button 0 comes out visible but
		// disabled, button 1 invisible.
		grid.addButton(0, R.drawable.button_camera, R.drawable.selector_button, false, true);
		grid.addButton(1, android.R.drawable.ic_menu_call, 0, false, false);
		final int[] clicked = { -1 };
		grid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked[0] = v.getId();
			}
		});

		View mic = grid.getView(1, null, null);
		assertEquals(View.INVISIBLE, mic.getVisibility());
		TextView camera = (TextView) grid.getView(0, null, null);
		assertFalse(camera.isEnabled());
		assertEquals("camera", camera.getText().toString()); // the image's name is its word, the image above it
		assertTrue(camera.getCompoundDrawables()[1].getIntrinsicWidth() > 0);
		// getView is called again because enabling affects only views built afterwards.
		grid.setButtonEnable(1, true);
		mic = grid.getView(1, null, null);
		assertEquals(View.VISIBLE, mic.getVisibility());
		assertTrue(mic.isEnabled());
		mic.performClick();
		// The listener receives the button's own id as the view id.
		assertEquals(1, clicked[0]);
	}

	@Test
	public void frameKeepsThePictureRatioInsideItsBounds() {
		FixedAspectRatioFrameLayout frame = new FixedAspectRatioFrameLayout(mContext);
		int at400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
		// With no ratio set, 400 wide gives 300 high, a 4:3 default.
		frame.measure(at400, at400);
		assertEquals(400, frame.getMeasuredWidth());
		assertEquals(300, frame.getMeasuredHeight());
		// For the 720:1280 portrait ratio the height is capped at 400, so the width is 400 × 720 /
		// 1280 = 225.
		frame.setAspectRatio(720, 1280);
		frame.measure(at400, at400);
		assertEquals(225, frame.getMeasuredWidth());
		assertEquals(400, frame.getMeasuredHeight());
		// With the height unbounded, the width of 400 gives 400 × 1280 / 720 = 711.1, truncated to
		// 711.
		frame.measure(at400, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(711, frame.getMeasuredHeight());
	}
}
