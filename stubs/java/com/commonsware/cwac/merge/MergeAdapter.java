// Replaces com.commonsware.cwac.merge.MergeAdapter (CWAC merge, served by no registry): one list
// joined from views (one disabled row each) and adapters, with only what the app's popups use.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {
	private final ArrayList<ListAdapter> mPieces = new ArrayList<ListAdapter>();
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public MergeAdapter() {
	}

	public void addView(final View v) {
		mPieces.add(new BaseAdapter() {
			public int getCount() { return 1; }
			public Object getItem(int position) { return v; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) { return v; }
			@Override
			public boolean isEnabled(int position) { return false; }
			@Override
			public int getItemViewType(int position) { return IGNORE_ITEM_VIEW_TYPE; }
		});
	}

	public void addAdapter(ListAdapter adapter) {
		adapter.registerDataSetObserver(mObserver);
		mPieces.add(adapter);
	}

	// {piece index, position inside the piece, view types of the pieces before it}; null past the end
	private int[] locate(int position) {
		int typeOffset = 0;
		for (int i = 0; i < mPieces.size(); i++) {
			ListAdapter piece = mPieces.get(i);
			if (position < piece.getCount())
				return new int[] { i, position, typeOffset };
			position -= piece.getCount();
			typeOffset += piece.getViewTypeCount();
		}
		return null;
	}

	public ListAdapter getAdapter(int position) {
		int[] at = locate(position);
		return at == null ? null : mPieces.get(at[0]);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : mPieces)
			count += piece.getCount();
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at == null ? null : mPieces.get(at[0]).getItem(at[1]);
	}

	/**
	 * The id is the merged position itself, whereas the library's MergeAdapter returns the owning
	 * piece's getItemId, or -1 past the end.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Past the end locate gives null and this throws, whereas the library's getView returns null
	 * there and its isEnabled returns false.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		return mPieces.get(at[0]).getView(at[1], convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter piece : mPieces)
			count += piece.getViewTypeCount();
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		int type = mPieces.get(at[0]).getItemViewType(at[1]);
		return type < 0 ? type : type + at[2];
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = locate(position);
		return mPieces.get(at[0]).isEnabled(at[1]);
	}
}
