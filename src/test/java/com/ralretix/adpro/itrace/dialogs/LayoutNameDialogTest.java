/*
 * Shows LayoutNameDialog for layout index 2 against a listener that records only delete and change
 * calls, then checks which button presses reach that listener. A rename dialog opens filled with
 * the layout's current name. An empty name on OK gives no call, and neither does Cancel on a
 * rename. OK on a new layout reports the typed name as a change. Cancel on a new layout asks for
 * that index to be deleted. The expected log therefore holds exactly two entries, in click order.
 */
package com.ralretix.adpro.itrace.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.ralretix.adpro.itrace.CameraProperty;
import com.ralretix.adpro.itrace.R;
import com.ralretix.adpro.itrace.helper.LayoutConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutNameDialogTest {
	private final LayoutConfiguration mLayout = new LayoutConfiguration();
	private final List<String> mCalls = new ArrayList<String>();
	/**
	 * The layout getter ignores its index and always returns the shared mLayout, so the rename
	 * dialogs and the new-layout dialogs all read and write the same object; the other callbacks
	 * return fixed values.
	 */
	private final MultiViewLayoutConfigListener mListener = new MultiViewLayoutConfigListener() {
		public List<CameraProperty> GetCurrentCameraList() { return null; }
		public LayoutConfiguration getLayoutConfiguration(int index) { return mLayout; }
		public int onNewLayoutRequest(String name) { return 0; }
		public void onLayoutSelected(int index) { }
		public void onLayoutDeleteRequest(int index) { mCalls.add("delete " + index); }
		public void onLayoutChanged(int index, LayoutConfiguration layout) { mCalls.add("changed " + index + " " + layout.Name); }
	};

	/**
	 * Each call builds a fresh activity and dialog for index 2; isNewLayout alone decides whether
	 * Cancel keeps or deletes the layout.
	 */
	private LayoutNameDialog show(boolean isNewLayout) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutNameDialog dialog = new LayoutNameDialog(activity, mListener, 2, isNewLayout);
		dialog.show();
		return dialog;
	}

	@Test
	public void renamesWithANameAndDropsANewLayoutOnCancel() {
		mLayout.Name = "Hall";
		LayoutNameDialog rename = show(false);
		EditText name = (EditText) rename.findViewById(R.id.edittext);
		assertEquals("Hall", name.getText().toString());
		name.setText("");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // empty: nothing changes
		rename = show(false);
		rename.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // a rename's cancel keeps the layout
		LayoutNameDialog created = show(true);
		((EditText) created.findViewById(R.id.edittext)).setText("Yard");
		created.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		show(true).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The main looper is idled before the log is compared, so callbacks posted by the clicks
		// have run; the rename's empty OK and its Cancel must have left no entry.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[changed 2 Yard, delete 2]", mCalls.toString());
	}
}
