/*
 * Builds a hour-minute-second picker from three NumberPickers added left to right, each showing
 * two digits. The setters and getters read and write the three pickers directly, with no combined
 * time value kept.
 */
package com.ralretix.adpro.itrace.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

// A 24-hour time picker with seconds: three NumberPickers side by side.
public class TimePickerWithSeconds extends LinearLayout {
	private final NumberPicker mHour;
	private final NumberPicker mMinute;
	private final NumberPicker mSecond;

	public TimePickerWithSeconds(Context context) {
		this(context, null);
	}

	public TimePickerWithSeconds(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The two shorter constructors end here, so the pickers are created once whichever constructor
	 * inflation uses.
	 */
	public TimePickerWithSeconds(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHour = addPicker(23);
		mMinute = addPicker(59);
		mSecond = addPicker(59);
	}

	private NumberPicker addPicker(int max) {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setMinValue(0);
		picker.setMaxValue(max);
		// Pads to two digits, e.g. 7 is shown as 07.
		picker.setFormatter(value -> String.format("%02d", value));
		addView(picker);
		return picker;
	}

	/**
	 * The Integer is unboxed for setValue, so passing null throws a NullPointerException.
	 */
	public void setCurrentHour(Integer hour) {
		mHour.setValue(hour);
	}

	public void setCurrentMinute(Integer minute) {
		mMinute.setValue(minute);
	}

	public void setCurrentSecond(Integer second) {
		mSecond.setValue(second);
	}

	// only the 24-hour view is offered
	public void setIs24HourView(Boolean is24HourView) {
	}

	public Integer getCurrentHour() {
		return mHour.getValue();
	}

	public Integer getCurrentMinute() {
		return mMinute.getValue();
	}

	public Integer getCurrentSeconds() {
		return mSecond.getValue();
	}
}
