/*
 * Keeps button state in an ordered list of records and renders each record as a platform Button
 * when the grid asks for it. Every setter changes the record found by id and calls
 * notifyDataSetChanged, so the grid redraws from the records. Ids are searched linearly and the
 * first match wins, so ids must be unique. The same click listener and cell size apply to every
 * button, and the listener tells buttons apart by the view id set in getView.
 */
package com.ralretix.itrace.ui.buttongrid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

// The soft buttons of a GridView: one button per addButton, in call order, its image over a word (the image's name
// without its button_/pbb_ prefix); the clicked view's id is the button id.
public class ButtonGridAdapter extends BaseAdapter {
	private static class Button {
		/**
		 * Resource ids; an image of 0 means no icon and an empty label.
		 */
		int id, image, background, selectedBackground;
		boolean enabled, visible, selected;
	}

	private final Context mContext;
	private final ArrayList<Button> mButtons = new ArrayList<Button>();
	private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private View.OnClickListener mOnClickListener;

	public ButtonGridAdapter(Context context) {
		mContext = context;
	}

	public void addButton(int id, int imageRes, int backgroundRes, boolean enabled, boolean visible) {
		addButton(id, imageRes, backgroundRes, backgroundRes, enabled, visible);
	}

	/**
	 * The record is added before setButton so that find can locate it; setButton then fills the
	 * remaining fields.
	 */
	public void addButton(int id, int imageRes, int backgroundRes, int selectedBackgroundRes, boolean enabled, boolean visible) {
		Button b = new Button();
		b.id = id;
		b.selectedBackground = selectedBackgroundRes;
		mButtons.add(b);
		setButton(id, imageRes, backgroundRes, enabled, visible);
	}

	private Button find(int id) {
		for (Button b : mButtons) {
			if (b.id == id)
				return b;
		}
		return null;
	}

	/**
	 * The id must already have been added, since find returns null for an unknown id and the
	 * writes below would then throw.
	 */
	public void setButton(int id, int imageRes, int backgroundRes, boolean enabled, boolean visible) {
		Button b = find(id);
		b.image = imageRes;
		b.background = backgroundRes;
		b.enabled = enabled;
		b.visible = visible;
		notifyDataSetChanged();
	}

	// enabling also shows a button that started hidden
	public void setButtonEnable(int id, boolean enable) {
		Button b = find(id);
		b.enabled = enable;
		b.visible |= enable;
		notifyDataSetChanged();
	}

	public void setButtonSelected(int id, boolean selected) {
		find(id).selected = selected;
		notifyDataSetChanged();
	}

	public void setButtonDrawable(int id, int imageRes) {
		find(id).image = imageRes;
		notifyDataSetChanged();
	}

	public void setLayoutParams(int width, int height) {
		mWidth = width;
		mHeight = height;
		notifyDataSetChanged();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mButtons.size();
	}

	@Override
	public Object getItem(int position) {
		return mButtons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mButtons.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button b = mButtons.get(position);
		// A recycled view may still carry another button's settings, so every property is set
		// below, not only the ones that changed.
		android.widget.Button v = convertView instanceof android.widget.Button ? (android.widget.Button) convertView
				: new android.widget.Button(mContext);
		v.setLayoutParams(new AbsListView.LayoutParams(mWidth, mHeight));
		v.setId(b.id);
		v.setCompoundDrawablesWithIntrinsicBounds(0, b.image, 0, 0);
		v.setText(b.image == 0 ? ""
				: mContext.getResources().getResourceEntryName(b.image).replaceFirst("^(button|pbb)_", ""));
		v.setTextSize(10);
		v.setBackgroundResource(b.selected ? b.selectedBackground : b.background);
		v.setPadding(0, 0, 0, 0);
		v.setEnabled(b.enabled);
		// Disabled buttons are dimmed to 30% opacity as well as made unclickable.
		v.setAlpha(b.enabled ? 1f : 0.3f);
		// Hidden buttons use INVISIBLE rather than GONE, so they keep their cell and the other
		// buttons do not shift.
		v.setVisibility(b.visible ? View.VISIBLE : View.INVISIBLE);
		v.setOnClickListener(mOnClickListener);
		return v;
	}
}
