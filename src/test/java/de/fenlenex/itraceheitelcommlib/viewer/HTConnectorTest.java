/*
 * Tests HTConnector's image fetching and decoding, HTLiveStream's events and the JPEG_jni decoder
 * against a CamdiskDevice sample, all in native graphics mode. Each test gets a device on a free
 * port and a CamServer with admin credentials pointing at it. Decoded pictures are compared pixel
 * by pixel with CamdiskDevice.picture as read by ImageIO, allowing a difference of 2 in any
 * channel.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.draririx.JPEG_jni;

import de.fenlenex.itraceheitelcommlib.domain.CamServer;
import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.Await;
import stubs.CamdiskDevice;

// every test that loads libHTDecompress must run in this sandbox (NATIVE graphics): a JVM loads it into one class loader
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HTConnectorTest {
	private CamdiskDevice device;
	/**
	 * startDevice sets its host; the timeout test points it elsewhere.
	 */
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
		// getRGB packs ARGB: shifting by 16 gives red, by 8 green, and the low byte blue; the
		// result is the largest of the three differences.
		return Math.max(Math.abs((rgb >> 16 & 0xFF) - r), Math.max(Math.abs((rgb >> 8 & 0xFF) - g), Math.abs((rgb & 0xFF) - b)));
	}

	/** the bitmap is the stand-in's 256x192 picture of the camera, within 2 a channel */
	private static void assertShowsCamera(int camera, Bitmap bmp) throws Exception {
		assertEquals(256, bmp.getWidth());
		assertEquals(192, bmp.getHeight());
		BufferedImage expected = ImageIO.read(new ByteArrayInputStream(CamdiskDevice.picture(camera, 256, 192)));
		int worst = 0;
		for (int y = 0; y < 192; y++)
			for (int x = 0; x < 256; x++) {
				int p = bmp.getPixel(x, y);
				// getPixel also packs ARGB, so the low byte, the next and the third are passed as
				// b, g and r.
				worst = Math.max(worst, diff(expected, x, y, p & 0xFF, p >> 8 & 0xFF, p >> 16 & 0xFF));
			}
		assertTrue("pixel differs by " + worst, worst <= 2);
	}

	@Test
	public void liveImagesOfTheAskedSizeAreDecodedAndA404EndsTheStream() throws Exception {
		HTConnector connector = HTConnector.create(server, HTViewQuality.POOR, 2, false);
		// connect returns the session id, which initDecoder uses to start the reading thread.
		connector.initDecoder(connector.connect(HTWebapiVersion.API_1_6));
		HTStreamResult res = null;
		int frames = 0;
		// Up to 100 polls of 50 ms; readNextHTFrame returns null until a frame is ready.
		for (int i = 0; i < 100 && frames < 2; i++, Thread.sleep(50)) {
			HTStreamResult r = connector.readNextHTFrame();	// the info answer, then a delta one
			if (r != null) {
				res = r;
				frames++;
			}
		}
		assertEquals(2, frames);
		assertShowsCamera(2, res.bitmap);
		connector.deinitDecoder();
		// POOR quality asks for 256x192 with conditional refresh and colour, for camera 2.
		assertTrue(device.requests.stream().anyMatch(r -> r.matches(
				"image_req\\?sessionid=\\w+&resolution=256x192&conditional_refresh=1&info=0&color=1&camera=2")));

		HTConnector missing = HTConnector.create(server, HTViewQuality.POOR, 3, false);
		missing.initDecoder(missing.connect(HTWebapiVersion.API_1_6));
		// The device answers camera 3 with 404, which must end the reading thread; afterwards no
		// frame is returned.
		for (int i = 0; i < 100 && missing.isThreadStarted(); i++)
			Thread.sleep(50);
		assertFalse(missing.isThreadStarted());
		assertNull(missing.readNextHTFrame());
	}

	@Test
	public void archiveImageSmallerThanTheLiveSizeKeepsItsOwnSize() throws Exception {
		HTConnector connector = HTConnector.create(server, HTViewQuality.GOOD, 1, false);
		String session = connector.connect(HTWebapiVersion.API_1_6);
		// GOOD quality is asked for, yet the archive image keeps its own 256x192 size.
		Bitmap bmp = connector.getSiteArchiveImage(session, 1, ArchiveRecordingType.CONTINUOUS,
				ArchiveImageFunction.FIRST, null, false, false, null, null, new Properties()).bitmap;
		assertShowsCamera(1, bmp);
	}

	@Test
	public void imageLoaderAsksAgainWithTimeoutsAndCredentialsAfterATimeout() throws Exception {
		List<Boolean> withAuth = new CopyOnWriteArrayList<>();
		List<Socket> held = new CopyOnWriteArrayList<>();
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());	// reads requests, never answers
		new Thread(() -> {
			try {
				while (true) {
					// Each accepted socket is held open until the finally block; the loop ends
					// only when closing silent makes accept throw.
					Socket s = silent.accept();
					held.add(s);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					boolean auth = false;
					for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
						auth |= h.startsWith("Authorization: Basic ");
					withAuth.add(auth);
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		server.setHost("127.0.0.1:" + silent.getLocalPort());
		HTConnector connector = HTConnector.create(server, HTViewQuality.POOR, 1, false);
		// A fixed session id without connect, since this server never answers.
		connector.initDecoder("S1");
		try {
			// Three requests at 3.5 s each take about 10.5 s, within the 20 s limit of 200 × 100
			// ms.
			for (int i = 0; i < 200 && withAuth.size() < 3; i++)	// a 3.5 s read timeout each
				Thread.sleep(100);
			// subList stops the assertion from throwing when fewer than three requests came, so
			// the message shows what did arrive.
			assertEquals(Arrays.asList(true, true, true), withAuth.subList(0, Math.min(3, withAuth.size())));
		} finally {
			// Closing the listener ends the accept thread; closing the held sockets frees their
			// connections.
			silent.close();
			for (Socket s : held)
				s.close();
			connector.deinitDecoder();
		}
	}

	@Test
	public void liveStreamReportsEveryStartAndAFailedConnect() throws Exception {
		List<String> events = new CopyOnWriteArrayList<>();
		HTLiveStream stream = new HTLiveStream(new HTLiveStreamEvents() {
			public void OnBitmapDecoded(Bitmap bitmap) { }
			public void OnDecodeError(int errorcode) { events.add("error " + errorcode); }
			public void OnLiveStreamStarted() { events.add("started"); }
			public void OnLiveStreamStopped() { events.add("stopped"); }
			public void OnStreamingItemReceived(Object item) { }
		});
		DraririxDeviceInfo info = new DraririxDeviceInfo(null);
		// Reads the camera list synchronously, so the first camera can be taken at once.
		info.requestAll(server);
		DraririxCameraInfo gate = info.getCameraList().get(0);
		for (int i = 0; i < 2; i++) {
			stream.startLiveStream(info, gate, HTViewQuality.POOR);
			// An odd count means the "started" of this round has arrived: 1 in the first round, 3
			// in the second.
			Await.until(() -> events.size() % 2 == 1);
			stream.stopLiveStream();
		}
		// With the device stopped, the third start must report error 3 as the fifth event; the
		// final stop adds the last "stopped".
		device.stop();
		stream.startLiveStream(info, gate, HTViewQuality.POOR);
		Await.until(() -> events.size() == 5);
		stream.stopLiveStream();
		assertEquals(Arrays.asList("started", "stopped", "started", "stopped", "error 3", "stopped"), events);
	}

	@Test
	public void nativeDecoderWritesBottomUpBgrRowsAndRejectsWhatIsNoJpeg() throws Exception {
		byte[] jpeg = CamdiskDevice.picture(7, 64, 48);
		BufferedImage expected = ImageIO.read(new ByteArrayInputStream(jpeg));
		// 54 bytes of BMP header room (14 + 40), then 64 × 48 pixels of 3 bytes each.
		byte[] bmp = new byte[54 + 64 * 48 * 3];
		// Initializing with context 0 returns a new context.
		int ctx = JPEG_jni.JPEG_INIT(0, JPEG_jni.IMAGE_FORMAT_DRARIRIX, JPEG_jni.IMAGE_ORIENTATION_NORMAL);
		// The decoder writes pixels from offset 54 into the 64x48 buffer.
		assertEquals(0, JPEG_jni.JPEG_SET_BITMAP_POINTER(ctx, bmp, 54, 64, 48));
		// Re-initializing an existing context returns the same context.
		assertEquals(ctx, JPEG_jni.JPEG_INIT(ctx, JPEG_jni.IMAGE_FORMAT_DRARIRIX, JPEG_jni.IMAGE_ORIENTATION_NORMAL));
		assertEquals(JPEG_jni.ERR_IMAGE_COMPLETE, JPEG_jni.JPEG(ctx, jpeg, jpeg.length));
		int worst = 0;
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++) {
				// Rows are stored bottom up: image row y sits at stored row 47 − y, so pixel (0,
				// 0) starts at 54 + 47 × 64 × 3 = 9078.
				int o = 54 + ((47 - y) * 64 + x) * 3;
				// Each pixel's bytes are blue, green, red.
				worst = Math.max(worst, diff(expected, x, y, bmp[o] & 0xFF, bmp[o + 1] & 0xFF, bmp[o + 2] & 0xFF));
			}
		assertTrue("pixel differs by " + worst, worst <= 2);
		// The 13 bytes of text are rejected with ERR_JFIF.
		assertEquals(JPEG_jni.ERR_JFIF, JPEG_jni.JPEG(ctx, "not a picture".getBytes(), 13));
		assertEquals(0, JPEG_jni.JPEG_RELEASE_BITMAP_POINTER(ctx, bmp));
		// Once the bitmap pointer is released, decoding reports the context as not initialised.
		assertEquals(JPEG_jni.ERR_NOT_INITIALISED, JPEG_jni.JPEG(ctx, jpeg, jpeg.length));
		assertEquals(0, JPEG_jni.JPEG_RELEASE(ctx));
		// After JPEG_RELEASE the old context can no longer be initialized and returns a negative
		// value.
		assertTrue(JPEG_jni.JPEG_INIT(ctx, JPEG_jni.IMAGE_FORMAT_DRARIRIX, JPEG_jni.IMAGE_ORIENTATION_NORMAL) < 0);
	}
}
