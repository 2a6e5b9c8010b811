package com.ralretix.itrace.codec.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.ralretix.itrace.util.Logger;

import java.nio.ByteBuffer;

// A MediaCodec decoder fed sample by sample; each decoded output buffer goes to the OutputSampleListener.
public class MediaCodecWrapper {
	private static final String TAG = "itrace_MediaCodecWrapper";

	public interface OutputSampleListener {
		void outputSample(MediaCodecWrapper sender, MediaCodec.BufferInfo info, ByteBuffer buffer);
	}

	/**
	 * This extends Throwable, so catch (Exception) does not catch it.
	 */
	public static class WriteException extends Throwable {
		public WriteException(String message) {
			super(message);
		}
	}

	private final MediaCodec mDecoder;
	private OutputSampleListener mOutputSampleListener;

	private MediaCodecWrapper(MediaCodec decoder) {
		mDecoder = decoder;
	}

	// null if the format is not audio or no decoder for it can be started
	public static MediaCodecWrapper fromAudioFormat(MediaFormat format, Surface surface) {
		String mime = format.getString(MediaFormat.KEY_MIME);
		// Non-audio formats are rejected before any codec is created.
		if (mime == null || !mime.startsWith("audio/"))
			return null;
		MediaCodec decoder = null;
		try {
			decoder = MediaCodec.createDecoderByType(mime);
			decoder.configure(format, surface, null, 0);
			decoder.start();
			return new MediaCodecWrapper(decoder);
		} catch (Exception e) {
			Logger.LOGE(TAG, "no decoder for " + mime + ": " + e);
			// A codec that was created but failed to configure or start is released, so a failed
			// attempt holds nothing.
			if (decoder != null)
				decoder.release();
			return null;
		}
	}

	public void setOutputSampleListener(OutputSampleListener listener) {
		mOutputSampleListener = listener;
	}

	// false if no input buffer is free now (try again later)
	public boolean writeSample(ByteBuffer input, MediaCodec.CryptoInfo crypto, long presentationTimeUs, int flags)
			throws MediaCodec.CryptoException, WriteException {
		// A timeout of 0 means this never blocks.
		int index = mDecoder.dequeueInputBuffer(0);
		if (index < 0)
			return false;
		ByteBuffer buffer = mDecoder.getInputBuffer(index);
		// Read before put, because put consumes the input's remaining bytes.
		int size = input.remaining();
		if (size > buffer.capacity()) {
			// The dequeued buffer is handed back empty so the codec does not lose it, then the
			// sample is refused.
			mDecoder.queueInputBuffer(index, 0, 0, presentationTimeUs, 0);
			throw new WriteException("sample of " + size + " bytes exceeds the codec buffer of " + buffer.capacity());
		}
		// Resets the position to 0 so the sample lands at the start.
		buffer.clear();
		buffer.put(input);
		if (crypto == null)
			mDecoder.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
		else
			mDecoder.queueSecureInputBuffer(index, 0, crypto, presentationTimeUs, flags);
		return true;
	}

	// hands one decoded buffer (positioned at info.offset, info.size bytes) to the listener and releases it
	public void popSample(boolean render) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Does not block. Negative results, including format and buffer change notices, are
		// dropped here.
		int index = mDecoder.dequeueOutputBuffer(info, 0);
		if (index < 0)
			return;
		if (mOutputSampleListener != null)
			mOutputSampleListener.outputSample(this, info, mDecoder.getOutputBuffer(index));
		mDecoder.releaseOutputBuffer(index, render);
	}

	public void stopAndRelease() {
		// The codec is stopped before it is released.
		mDecoder.stop();
		mDecoder.release();
	}
}
