/*
 * Robolectric test of TaggedMergeAdapter. It builds label views and SimpleAdapters of one-name
 * rows, merges them in order, and checks positions, items, enabled state, view types and change
 * notification.
 */
package com.ralretix.adpro.itrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.widget.Adapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaggedMergeAdapterTest {
	/**
	 * Each name becomes one map row under the key "name", bound to text1 of the platform
	 * simple_list_item_1 layout.
	 */
	private static SimpleAdapter rows(String... names) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (String name : names) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("name", name);
			data.add(row);
		}
		return new SimpleAdapter(RuntimeEnvironment.getApplication(), data, android.R.layout.simple_list_item_1,
				new String[] { "name" }, new int[] { android.R.id.text1 });
	}

	@Test
	public void positionsRunThroughLabelsAndAdapters() {
		TextView label1 = new TextView(RuntimeEnvironment.getApplication());
		TextView label2 = new TextView(RuntimeEnvironment.getApplication());
		SimpleAdapter cameras = rows("cam1", "cam2");
		SimpleAdapter arm = rows("arm");
		TaggedMergeAdapter merged = new TaggedMergeAdapter();
		merged.addView(label1);
		merged.addAdapter(cameras);
		merged.addView(label2);
		merged.addAdapter(arm);

		// Positions run label1 (0), cam1 (1), cam2 (2), label2 (3), arm (4), which makes five in
		// all.
		assertEquals(5, merged.getCount());
		assertSame(label1, merged.getItem(0));
		assertFalse(merged.isEnabled(0));
		assertEquals("cam2", ((HashMap<?, ?>) merged.getItem(2)).get("name"));
		assertTrue(merged.isEnabled(2));
		assertSame(label2, merged.getItem(3));
		assertSame(arm, merged.getAdapter(4));
		assertEquals("arm", ((HashMap<?, ?>) merged.getItem(1 + 1 + 2)).get("name")); // mType 1, mId 2 as OnCameraCommandChanged
		// Label rows report IGNORE_ITEM_VIEW_TYPE, while adapter rows get distinct types: 1 for
		// the cameras and 3 for arm, out of four in total.
		assertEquals(Adapter.IGNORE_ITEM_VIEW_TYPE, merged.getItemViewType(3));
		assertEquals(4, merged.getViewTypeCount());
		assertEquals(1, merged.getItemViewType(1));
		assertEquals(3, merged.getItemViewType(4));

		final int[] changes = { 0 };
		merged.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// A change in one member adapter is expected to reach the merged adapter's observer
		// exactly once.
		cameras.notifyDataSetChanged();
		assertEquals(1, changes[0]);
	}
}
