package com.ralretix.itrace.mgr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralretix.itrace.communication.HYConnectionAddress;
import com.ralretix.itrace.communication.controllers.HYDeviceController;
import com.ralretix.itrace.communication.controllers.HYDeviceControllerEvents;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Ft2Device;

/** A NAL unit cut short (under five bytes) reaches the FT2 decoders from the stream's thread. */
@RunWith(RobolectricTestRunner.class)
public class HYNalDecodingTest {
	private final Ft2Device device = Ft2Device.demo();
	private HYDeviceController controller;

	@After
	public void tearDown() throws Exception {
		// The archive test never starts the device, so both are torn down only when a controller
		// was made.
		if (controller != null) {
			controller.disconnect();
			device.stop();
		}
	}

	// runs the call as the stream's thread would: an exception ends that thread
	private static void onStreamThread(Runnable call) throws InterruptedException {
		Thread t = new Thread(call);
		// Swallow the exception so that it ends only this thread, as it would the stream's thread,
		// and does not fail the run.
		t.setUncaughtExceptionHandler((thread, e) -> { });
		t.start();
		t.join();
	}

	// whether the call returns in time (it waits for the decoder's lock)
	private static boolean returns(Runnable call) throws InterruptedException {
		Thread t = new Thread(call);
		// A daemon thread stuck on the decoder's lock cannot keep the test JVM alive after the
		// five-second wait.
		t.setDaemon(true);
		t.start();
		t.join(5000);
		return !t.isAlive();
	}

	@Test
	public void liveStreamStopsAfterAShortNalUnit() throws Exception {
		// a device controller that asks for the camera infos; its events are not needed here
		controller = new HYDeviceController((HYDeviceControllerEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HYDeviceControllerEvents.class }, (proxy, method, args) -> null), true);
		controller.connect(new HYConnectionAddress("127.0.0.1", "admin", "1234", device.start(0), device.rtsp.start(0)));
		// Poll until the camera controllers exist, since the first camera is used below.
		for (int i = 0; i < 400 && controller.getCameraControllers() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		HYItraceCamera camera = new HYItraceCamera(0, controller.getCameraControllers().get(0));
		camera.startLiveStream(ICamera.LiveStreamQuality.LOW);
		// Four bytes, only a start code, is under the five-byte minimum from the class comment.
		onStreamThread(() -> camera.naluReceived(new byte[] { 0, 0, 0, 1 }, 4, 0, null));
		// If the decoder's lock stays held after the stream thread's exception, stopLiveStream
		// blocks and this times out.
		assertTrue("stopLiveStream waits for the decoder forever", returns(camera::stopLiveStream));
	}

	@Test
	public void archiveDecoderStaysFreeAfterAShortNalUnit() throws Exception {
		HYArchiveEntry entry = new HYArchiveEntry(null, null);
		onStreamThread(() -> entry.decodeH264Nal(new byte[] { 0, 0, 0, 1 }, 4, 0, null));
		byte[] delimiter = { 0, 0, 0, 1, 9, (byte) 0xF0 }; // an access unit delimiter: no picture
		// Starts true, so the false asserted below proves the call returned and wrote it.
		boolean[] decoded = { true };
		assertTrue("the next unit waits for the decoder forever", returns(() -> decoded[0] = entry.decodeH264Nal(delimiter, 6, 0, null)));
		assertFalse(decoded[0]);
	}
}
