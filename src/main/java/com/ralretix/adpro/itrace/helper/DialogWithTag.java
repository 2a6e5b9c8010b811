package com.ralretix.adpro.itrace.helper;

import android.app.Dialog;
import android.content.Context;

// A Dialog carrying an object for its listeners (the device a password dialog is for).
public class DialogWithTag extends Dialog {
	/**
	 * Holds any object; it is null until setTag and is never read by the dialog itself.
	 */
	private Object mTag;

	public DialogWithTag(Context context) {
		super(context);
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}
}
