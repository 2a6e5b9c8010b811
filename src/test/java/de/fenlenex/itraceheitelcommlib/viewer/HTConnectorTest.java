package de.fenlenex.itraceheitelcommlib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.draririx.JPEG_jni;

import de.fenlenex.itraceheitelcommlib.domain.CamServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.CamdiskDevice;

// every test that loads libHTDecompress must run in this sandbox (NATIVE graphics): a JVM loads it into one class loader
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HTConnectorTest {
	private CamdiskDevice device;
	private final CamServer server = new CamServer();

	@Before
	public void startDevice() throws Exception {
		device = CamdiskDevice.sample();
		server.setHost("127.0.0.1:" + device.start(0));
		server.setUsername("admin");
		server.setPassword("secret");
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	/** the largest channel difference between a decoded pixel and the stand-in's picture, read with ImageIO */
	private static int diff(BufferedImage expected, int x, int y, int b, int g, int r) {
		int rgb = expected.getRGB(x, y);
		return Math.max(Math.abs((rgb >> 16 & 0xFF) - r), Math.max(Math.abs((rgb >> 8 & 0xFF) - g), Math.abs((rgb & 0xFF) - b)));
	}

	@Test
	public void liveImagesOfTheAskedSizeAreDecodedAndA404EndsTheStream() throws Exception {
		HTConnector connector = HTConnector.create(server, HTViewQuality.POOR, 2, false);
		connector.initDecoder(connector.connect(HTWebapiVersion.API_1_6));
		HTStreamResult res = null;
		int frames = 0;
		for (int i = 0; i < 100 && frames < 2; i++, Thread.sleep(50)) {
			HTStreamResult r = connector.readNextHTFrame();	// the info answer, then a delta one
			if (r != null) {
				res = r;
				frames++;
			}
		}
		assertEquals(2, frames);
		BufferedImage expected = ImageIO.read(new ByteArrayInputStream(CamdiskDevice.picture(2, 256, 192)));
		Bitmap bmp = res.bitmap;
		assertEquals(256, bmp.getWidth());
		assertEquals(192, bmp.getHeight());
		int worst = 0;
		for (int y = 0; y < 192; y++)
			for (int x = 0; x < 256; x++) {
				int p = bmp.getPixel(x, y);
				worst = Math.max(worst, diff(expected, x, y, p & 0xFF, p >> 8 & 0xFF, p >> 16 & 0xFF));
			}
		assertTrue("pixel differs by " + worst, worst <= 2);
		connector.deinitDecoder();
		assertTrue(device.requests.stream().anyMatch(r -> r.matches(
				"image_req\\?sessionid=\\w+&resolution=256x192&conditional_refresh=1&info=0&color=1&camera=2")));

		HTConnector missing = HTConnector.create(server, HTViewQuality.POOR, 3, false);
		missing.initDecoder(missing.connect(HTWebapiVersion.API_1_6));
		for (int i = 0; i < 100 && missing.isThreadStarted(); i++)
			Thread.sleep(50);
		assertFalse(missing.isThreadStarted());
		assertNull(missing.readNextHTFrame());
	}

	@Test
	public void nativeDecoderWritesBottomUpBgrRowsAndRejectsWhatIsNoJpeg() throws Exception {
		byte[] jpeg = CamdiskDevice.picture(7, 64, 48);
		BufferedImage expected = ImageIO.read(new ByteArrayInputStream(jpeg));
		byte[] bmp = new byte[54 + 64 * 48 * 3];
		int ctx = JPEG_jni.JPEG_INIT(0, JPEG_jni.IMAGE_FORMAT_DRARIRIX, JPEG_jni.IMAGE_ORIENTATION_NORMAL);
		assertEquals(0, JPEG_jni.JPEG_SET_BITMAP_POINTER(ctx, bmp, 54, 64, 48));
		assertEquals(ctx, JPEG_jni.JPEG_INIT(ctx, JPEG_jni.IMAGE_FORMAT_DRARIRIX, JPEG_jni.IMAGE_ORIENTATION_NORMAL));
		assertEquals(JPEG_jni.ERR_IMAGE_COMPLETE, JPEG_jni.JPEG(ctx, jpeg, jpeg.length));
		int worst = 0;
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++) {
				int o = 54 + ((47 - y) * 64 + x) * 3;
				worst = Math.max(worst, diff(expected, x, y, bmp[o] & 0xFF, bmp[o + 1] & 0xFF, bmp[o + 2] & 0xFF));
			}
		assertTrue("pixel differs by " + worst, worst <= 2);
		assertEquals(JPEG_jni.ERR_JFIF, JPEG_jni.JPEG(ctx, "not a picture".getBytes(), 13));
		assertEquals(0, JPEG_jni.JPEG_RELEASE_BITMAP_POINTER(ctx, bmp));
		assertEquals(JPEG_jni.ERR_NOT_INITIALISED, JPEG_jni.JPEG(ctx, jpeg, jpeg.length));
		assertEquals(0, JPEG_jni.JPEG_RELEASE(ctx));
		assertTrue(JPEG_jni.JPEG_INIT(ctx, JPEG_jni.IMAGE_FORMAT_DRARIRIX, JPEG_jni.IMAGE_ORIENTATION_NORMAL) < 0);
	}
}
