/*
 * Measures a FrameLayout at the largest rectangle of the set width:height ratio that fits the
 * given width and, when the height is constrained, the given height, then lays out its children at
 * exactly that size. setAspectRatio replaces the ratio and requests a new layout, so onMeasure
 * runs again with the new values.
 */
package com.ralretix.itrace.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// A FrameLayout as large as fits its constraints at the picture's width:height (4:3 until set).
public class FixedAspectRatioFrameLayout extends FrameLayout {
	private int mRatioWidth = 4;
	private int mRatioHeight = 3;

	public FixedAspectRatioFrameLayout(Context context) {
		super(context);
	}

	public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The new ratio takes effect on the next measure pass, which requestLayout schedules; a width
	 * of 0 leaves onMeasure dividing by it.
	 */
	public void setAspectRatio(int width, int height) {
		mRatioWidth = width;
		mRatioHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Width is the limit when the height is free, or when the box is taller than the ratio:
		// 800x900 at 4:3 gives 800*3=2400 < 900*4=3600, so the height becomes 800*3/4=600.
		// Otherwise the height is the limit: 1200x600 gives 3600 >= 2400, so the width becomes
		// 600*4/3=800.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || width * mRatioHeight < height * mRatioWidth)
			height = width * mRatioHeight / mRatioWidth;
		else
			width = height * mRatioWidth / mRatioHeight;
		// Both sizes go down as EXACTLY, so FrameLayout takes them whatever modes the parent gave.
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
