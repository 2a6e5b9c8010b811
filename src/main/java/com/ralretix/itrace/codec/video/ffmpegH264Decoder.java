package com.ralretix.itrace.codec.video;

import com.ralretix.itrace.util.Logger;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.Yuv420pToRgb;

import java.nio.ByteBuffer;
import java.util.List;

// H.264 decoder (JCodec): Annex-B access units in, pictures out as packed RGB565 little-endian
// (YUV taken as BT.601 limited range, as cameras send it).
public class ffmpegH264Decoder {
	private static final String TAG = "itrace_ffmpegH264Decoder";
	private final H264Decoder mDecoder = new H264Decoder();
	private byte[][] mYuv;
	private Picture mFrame;
	private Picture mRgb;
	private boolean mFrameReady;
	private long mPts;

	// colorFormat: only 1 = RGB565LE, the one every caller asks for
	public ffmpegH264Decoder(int colorFormat) {
	}

	// reads [0, numBytes) of the buffer whatever its position; returns numBytes when a picture was decoded, else -1
	public int consumeNalUnitsFromDirectBuffer(ByteBuffer directBuf, int numBytes, long pts) {
		// The data is copied out of a duplicate, so the caller's position and limit stay
		// untouched.
		byte[] data = new byte[numBytes];
		ByteBuffer src = directBuf.duplicate();
		src.clear();
		src.get(data);
		try {
			// Picture buffers are sized from the first SPS of the unit, in 16-pixel macroblocks.
			// For example, 120 x 68 macroblocks give 1920 x 1088; cropping later yields 1080.
			List<ByteBuffer> sps = H264Utils.getRawSPS(ByteBuffer.wrap(data));
			if (!sps.isEmpty()) {
				SeqParameterSet s = H264Utils.readSPS(sps.get(0));
				mYuv = Picture.create((s.picWidthInMbsMinus1 + 1) << 4, SeqParameterSet.getPicHeightInMbs(s) << 4, ColorSpace.YUV420J).getData();
			}
			// Nothing is decoded until an SPS has been seen, and such units return -1.
			Picture frame = mYuv == null ? null : mDecoder.decodeFrame(ByteBuffer.wrap(data), mYuv);
			if (frame == null)
				return -1;
			// Only a successful decode replaces the picture and its pts.
			mFrame = frame;
			mPts = pts;
			mFrameReady = true;
		} catch (RuntimeException e) {
			Logger.LOGE(TAG, "decoding failed: " + e);
			return -1;
		}
		return numBytes;
	}

	public boolean isFrameReady() {
		return mFrameReady;
	}

	public int getWidth() {
		// The cropped size, or 0 before the first picture.
		return mFrame == null ? 0 : mFrame.getCroppedWidth();
	}

	public int getHeight() {
		return mFrame == null ? 0 : mFrame.getCroppedHeight();
	}

	public int getOutputByteSize() {
		// Two bytes per pixel: 1920 x 1080 needs 4147200 bytes.
		return getWidth() * getHeight() * 2;
	}

	// writes the last picture as RGB565 LE (stride width*2) and returns its pts
	public long decodeFrameToByteArray(byte[] out) {
		// Call only after isFrameReady, because mFrame is dereferenced. The RGB picture is reused
		// until the full size changes.
		if (mRgb == null || mRgb.getWidth() != mFrame.getWidth() || mRgb.getHeight() != mFrame.getHeight())
			mRgb = Picture.create(mFrame.getWidth(), mFrame.getHeight(), ColorSpace.RGB);
		new Yuv420pToRgb().transform(mFrame, mRgb);
		byte[] rgb = mRgb.getPlaneData(0);
		int w = getWidth(), h = getHeight(), i = 0;
		for (int y = 0; y < h; y++) {
			// Indexes the uncropped RGB plane, 3 bytes per pixel, shifted by the crop origin.
			int p = ((y + mFrame.getStartY()) * mFrame.getWidth() + mFrame.getStartX()) * 3;
			for (int x = 0; x < w; x++, p += 3) {
				// Plane samples are stored shifted by -128, so +128 restores 0..255 before they
				// are cut to 5/6/5 bits. White (127,127,127) becomes 0xFFFF.
				int pixel = ((rgb[p] + 128) >> 3) << 11 | ((rgb[p + 1] + 128) >> 2) << 5 | (rgb[p + 2] + 128) >> 3;
				// Low byte first.
				out[i++] = (byte) pixel;
				out[i++] = (byte) (pixel >> 8);
			}
		}
		// Cleared so the same picture is not reported twice.
		mFrameReady = false;
		return mPts;
	}
}
