/*
 * Keeps running byte and frame counts for a stream and, each time a measurement window (1000 ms by
 * default) has elapsed, turns them into frame rate and bit rate. measureStreamParameters is fed
 * once per received item, and its first call after construction or reset opens the window, because
 * mLastMeasurementMilli is then zero. Resolution is stored as given, and the string getters format
 * the latest values for display.
 */
package com.ralretix.itrace.streaming;

import java.text.NumberFormat;

public class StreamInformation {
	private static long sDefaultMeasurementTimeInMilli = 1 * 1000;
	
	// Timings
	private long mMeasurementTimeInMilli = sDefaultMeasurementTimeInMilli;
	
	// Measured stream parameters
	private float mFrameRate = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private float mBitRate = 0;

	// Stream information
	private long mTotalBytesReceived= 0;
	/**
	 * Sum of closed window lengths only; time in the open window is not included.
	 */
	private long mTotalTimeInMilli = 0;
	
    // Intermediate stream parameters
	private long mBytesReceived = 0;
	private long mFrameCount = 0;
	private long mMeasurementDurationMilli = 0;
	private long mLastMeasurementMilli = 0;
	
	// Misc.
	private NumberFormat mNumberFormatFps;

	public StreamInformation() {
		mNumberFormatFps = NumberFormat.getInstance();
		mNumberFormatFps.setMinimumFractionDigits(1);
		mNumberFormatFps.setMaximumFractionDigits(1);
	}
	
	/**
	 * The window length set by setMeasurementTimeInMilli is kept across a reset.
	 */
	public void reset() {
		mFrameRate = 0;
		mWidth = 0;
		mHeight = 0;
		mBitRate = 0;
		mTotalBytesReceived = 0;
		mTotalTimeInMilli = 0;
		mBytesReceived = 0;
		mFrameCount = 0;
		mMeasurementDurationMilli = 0;
		mLastMeasurementMilli = 0;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}

	public float getFrameRate() {
		return mFrameRate;
	}
	
	/**
	 * One fractional digit in the default locale's format, e.g. 24 gives 24.0 in an English
	 * locale.
	 */
	public String getFpsString() {
		return mNumberFormatFps.format(mFrameRate);
	}
	
	public float getBitRate() {
		return mBitRate;
	}
	
	public String getBpsString() {
		String result;
		// Mbps starts at 1000000 but kbps only above 1000, so exactly 1000 prints as 1000.0bps and
		// 800000 prints as 800.0kbps.
		if(mBitRate >= 1000 * 1000)
		{
			result = String.valueOf(mBitRate/(1000*1000)) + "Mbps";
		} else if(mBitRate > 1000) {
			result = String.valueOf(mBitRate/1000) + "kbps";
		} else {
			result = String.valueOf(mBitRate) + "bps";
		}
		return result;
	}
	
	public long getTotalBytesReceived() {
		return mTotalBytesReceived;
	}
	
	public long getTotalTimeInMilli() {
		return mTotalTimeInMilli;
	}
	
	public long getBytesReceived() {
		return mBytesReceived;
	}
	
	public long getFrameCount() {
		return mFrameCount;
	}
	
	public long getMeasurementTimeInMilli() {
		return mMeasurementTimeInMilli;
	}
	
	public void setMeasurementTimeInMilli(long timeInMilli) {
		mMeasurementTimeInMilli = timeInMilli;
	}
	
	public long getLastMeasurementMilli() {
		return mLastMeasurementMilli;
	}
	
	public void setResolution(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	public String getResolutionString() {
		return String.valueOf(mWidth) + "x" + String.valueOf(mHeight);
	}
	
	/**
	 * True once at least one window has closed; reset clears it.
	 */
	public boolean hasMeasurement() {
		return (mMeasurementDurationMilli != 0);
	}
	
	public boolean measureStreamParameters(boolean dataIsFrame, int dataLength)
	{
		boolean result = false;
		long currentTime = System.currentTimeMillis();
		long timeSpent;
		
		// Reset state information when reconnecting
		if(mLastMeasurementMilli == 0) 
		{
			mBytesReceived = 0;
			mTotalBytesReceived = 0;
			mTotalTimeInMilli = 0;
			mFrameCount = 0;
			mLastMeasurementMilli = currentTime;
		}
		
		// Count frames
		if(dataIsFrame)
		{
			mFrameCount++;
		}
		
		// Count bytes
		mBytesReceived += dataLength;
		mTotalBytesReceived += dataLength;
		
		// Measure bits and frames per second
		timeSpent = currentTime - mLastMeasurementMilli;
		// Rates use the real elapsed time, not the nominal window: 30 frames and 125000 bytes over
		// 1250 ms give a factor of 0.8, so 24 fps and 800000 bps. Between windows the previous
		// rates stay in place.
		if(timeSpent >= mMeasurementTimeInMilli) {
			final float perMilliSecond = (float)1000 / (float)timeSpent;
			mFrameRate = perMilliSecond * mFrameCount;
			mBitRate = perMilliSecond * (mBytesReceived << 3);
			mBytesReceived = 0;
			mFrameCount = 0;
			mLastMeasurementMilli = currentTime;
			mMeasurementDurationMilli = timeSpent;
			mTotalTimeInMilli += mMeasurementDurationMilli;
			result = true;
		} 
		
		return result;
	}
}
