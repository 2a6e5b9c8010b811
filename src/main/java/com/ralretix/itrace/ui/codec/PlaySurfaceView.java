package com.ralretix.itrace.ui.codec;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// Shows the decoded frames of a stream (setImageBitmap); start() and stop() bracket the stream.
public class PlaySurfaceView extends ImageView {
	public PlaySurfaceView(Context context) {
		super(context);
	}

	public PlaySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlaySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// a new stream starts from an empty picture, not the last frame of the previous one
	public void start() {
		setImageDrawable(null);
	}

	/**
	 * Clearing on stop leaves no frozen last frame of the ended stream on screen until the next
	 * one starts.
	 */
	public void stop() {
		setImageDrawable(null);
	}
}
