/*
 * Encodes a colour gradient with JCodec's H.264 encoder and feeds its NAL units to
 * ffmpegH264Decoder. The test checks when a frame becomes ready, the frame's size and its RGB565
 * pixels.
 */
package com.ralretix.itrace.codec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420p;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ffmpegH264DecoderTest {
	// like the callers: a direct buffer filled with put() and not flipped
	private static int consume(ffmpegH264Decoder decoder, byte[] startCode, ByteBuffer... nals) {
		ByteBuffer direct = ByteBuffer.allocateDirect(4096);
		for (ByteBuffer nal : nals)
			direct.put(startCode).put(nal.duplicate());
		return decoder.consumeNalUnitsFromDirectBuffer(direct, direct.position(), 40);
	}

	@Test
	public void decodesJCodecPictureToRgb565LittleEndian() {
		int w = 72, h = 40; // not a multiple of 16: the stream is cropped
		Picture rgb = Picture.create(w, h, ColorSpace.RGB);
		byte[] px = rgb.getPlaneData(0);
		for (int i = 0; i < w * h; i++) {
			// JCodec keeps samples as signed bytes offset by 128, so red becomes 3 × column (0 to
			// 213), green 6 × row (0 to 234) and blue 188.
			px[3 * i] = (byte) ((i % w) * 3 - 128);
			px[3 * i + 1] = (byte) ((i / w) * 6 - 128);
			px[3 * i + 2] = (byte) 60;
		}
		Picture yuv = Picture.create(w, h, ColorSpace.YUV420J);
		new RgbToYuv420p().transform(rgb, yuv); // limited range, as cameras send it
		H264Encoder encoder = H264Encoder.createH264Encoder();
		// The test uses entries 0 and 1 as the parameter sets and entry 2 as the picture.
		List<ByteBuffer> nals = H264Utils.splitFrame(encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv))).getData());

		ffmpegH264Decoder decoder = new ffmpegH264Decoder(1);
		byte[] three = { 0, 0, 1 }, four = { 0, 0, 0, 1 };
		assertEquals(-1, consume(decoder, three, nals.get(2))); // a picture before any SPS
		assertFalse(decoder.isFrameReady());
		// Both 3- and 4-byte start codes are accepted, and parameter sets alone yield no frame.
		assertEquals(-1, consume(decoder, four, nals.get(0), nals.get(1)));
		assertFalse(decoder.isFrameReady());
		consume(decoder, three, nals.get(2));
		assertTrue(decoder.isFrameReady());
		assertEquals(w, decoder.getWidth());
		assertEquals(h, decoder.getHeight());
		byte[] out = new byte[decoder.getOutputByteSize()];
		assertEquals(w * h * 2, out.length);
		decoder.decodeFrameToByteArray(out);
		// Taking the frame clears the ready flag.
		assertFalse(decoder.isFrameReady());

		for (int i = 0; i < w * h; i++) {
			// Each pixel is 16 bits, little-endian, with the low byte first.
			int pixel = (out[2 * i] & 0xff) | (out[2 * i + 1] & 0xff) << 8;
			// Red is the top 5 bits, compared with the 8-bit value shifted right by 3, within 2
			// steps; for column 10, 30 >> 3 = 3.
			assertEquals((px[3 * i] + 128) >> 3, pixel >> 11, 2);
			assertEquals((px[3 * i + 1] + 128) >> 2, (pixel >> 5) & 0x3f, 4);
			assertEquals((px[3 * i + 2] + 128) >> 3, pixel & 0x1f, 2);
		}
	}
}
