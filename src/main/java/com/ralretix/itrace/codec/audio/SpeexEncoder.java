package com.ralretix.itrace.codec.audio;

// Speex encoder (jspeex): one frame of 16-bit mono PCM in, one raw Speex frame out.
public class SpeexEncoder {
	private final org.xiph.speex.SpeexEncoder mEncoder = new org.xiph.speex.SpeexEncoder();

	// sample rate 8, 16 or 32 kHz for the narrow, wide and ultra-wide band
	public SpeexEncoder(FrequencyBand band, int quality) {
		// Mono. Speex quality runs from 0 to 10.
		mEncoder.init(band.code, quality, 8000 << band.code, 1);
	}

	public int getFrameSize() {
		return mEncoder.getFrameSize();
	}

	/**
	 * pcm is expected to hold getFrameSize() samples.
	 */
	public byte[] encode(short[] pcm) {
		mEncoder.processData(pcm, 0, pcm.length);
		// Sized to what the encoder produced for this frame.
		byte[] frame = new byte[mEncoder.getProcessedDataByteSize()];
		mEncoder.getProcessedData(frame, 0);
		return frame;
	}
}
