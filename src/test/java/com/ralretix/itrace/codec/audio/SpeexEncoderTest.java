/*
 * Encodes ten wide-band frames of a 440 Hz tone at 16000 Hz with SpeexEncoder, decodes them with
 * SpeexDecoder, and requires the output to match the input by normalised cross-correlation.
 */
package com.ralretix.itrace.codec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeexEncoderTest {
	@Test
	public void wideBandFramesDecodeBackToTheTone() throws Exception {
		SpeexEncoder encoder = new SpeexEncoder(FrequencyBand.WIDE_BAND, 7);
		// 320 samples are 20 ms at 16000 Hz.
		assertEquals(320, encoder.getFrameSize());
		org.xiph.speex.SpeexDecoder decoder = new org.xiph.speex.SpeexDecoder();
		decoder.init(1, 16000, 1, false);

		int n = 10 * 320;
		short[] in = new short[n], out = new short[n], frame = new short[320];
		for (int i = 0; i < n; i++)
			in[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
		for (int f = 0; f < 10; f++) {
			System.arraycopy(in, f * 320, frame, 0, 320);
			byte[] speex = encoder.encode(frame);
			// Each encoded frame must be 41 to 79 bytes long.
			assertTrue(speex.length > 40 && speex.length < 80);
			decoder.processData(speex, 0, speex.length);
			assertEquals(320, decoder.getProcessedData(out, f * 320));
		}
		// after the codec's delay the output follows the input tone (one period = 36 samples)
		double best = 0;
		for (int lag = 0; lag < 37; lag++) {
			double xy = 0, xx = 0, yy = 0;
			// The first 960 samples, three frames, are skipped for the codec delay; stopping 40
			// short keeps i + lag inside out for lags up to 36.
			for (int i = 960; i < n - 40; i++) {
				xy += (double) in[i] * out[i + lag];
				xx += (double) in[i] * in[i];
				yy += (double) out[i + lag] * out[i + lag];
			}
			// xy / sqrt(xx · yy) reaches 1 when the shapes match at that lag; lags 0 to 36 span
			// one period of 16000 / 440 ≈ 36.4 samples.
			best = Math.max(best, xy / Math.sqrt(xx * yy));
		}
		assertTrue("correlation " + best, best > 0.95);
	}
}
