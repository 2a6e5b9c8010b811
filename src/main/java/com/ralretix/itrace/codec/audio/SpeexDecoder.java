package com.ralretix.itrace.codec.audio;

import java.io.StreamCorruptedException;

/**
 * Decodes raw Speex frames (no Ogg) to 16-bit PCM, over the pure-Java jspeex
 */
public class SpeexDecoder {
	private final org.xiph.speex.SpeexDecoder decoder = new org.xiph.speex.SpeexDecoder();

	public SpeexDecoder(FrequencyBand band) {
		// The sample rate is 8000 << code: 8000, 16000 or 32000 Hz. Output is mono, with
		// perceptual enhancement on.
		decoder.init(band.code, 8000 << band.code, 1, true);
	}

	/**
	 * @return the samples of one frame (160 for narrow band); a corrupt frame is concealed as lost
	 */
	public short[] decode(byte[] frame) {
		try {
			decoder.processData(frame, 0, frame.length);
		} catch (StreamCorruptedException e) {
			try {
				// Decodes as a lost frame, so the codec fills the gap.
				decoder.processData(true);
			} catch (StreamCorruptedException e2) {
				// a lost frame is never corrupt
			}
		}
		// Two bytes per 16-bit sample.
		short[] pcm = new short[decoder.getProcessedDataByteSize() / 2];
		decoder.getProcessedData(pcm, 0);
		return pcm;
	}
}
