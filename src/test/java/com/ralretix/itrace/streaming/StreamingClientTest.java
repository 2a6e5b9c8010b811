/*
 * Plays a live stream from the Ft2Device demo's RTSP service through StreamingClient and checks
 * what reaches the NALU receiver and the event handler. startStream starts the device and its RTSP
 * server on free ports before each test, and stop ends client and device after it. The receiver
 * thread adds "nal" entries and the handler adds event names to one list, which waitFor polls.
 */
package com.ralretix.itrace.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Ft2Device;

@RunWith(RobolectricTestRunner.class)
public class StreamingClientTest {
	final Ft2Device device = Ft2Device.demo();
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	StreamingClient client;
	/**
	 * Volatile because it is set on the receiver thread and read by the test thread.
	 */
	volatile Thread receiver;

	@Before
	public void startStream() throws Exception {
		device.start(0);
		int port = device.rtsp.start(0);
		client = new StreamingClient(new NALUReceivedEvent() {
			public void naluReceived(byte[] buf, int len, long pts, StreamInformation info) {
				receiver = Thread.currentThread();
				// Logs the H.264 unit type in the low 5 bits after the 4-byte start code; if a
				// second start code sits 8 bytes from the end, its type is appended, giving e.g.
				// "nal 7+8".
				events.add("nal " + (buf[4] & 0x1F) + (len > 8 && buf[len - 8] == 0 && buf[len - 5] == 1 ? "+" + (buf[len - 4] & 0x1F) : ""));
			}
		}, new StreamInformation());
		client.setStreamingEventHandler(new IStreamingEvents() {
			public void onStreamStarted(Object stream) { events.add("started"); }
			public void onStreamStopped(Object stream) { events.add("stopped"); }
			public void onStreamingItemReceived(StreamingItem type, Object data) { events.add(type + " " + ((byte[]) data).length); }
			public void onStreamBufferOverflow(Object stream) { events.add("overflow"); }
			public void onStreamTimeout(Object stream) { events.add("timeout"); }
			public void onStreamCommunicationError(Object stream) { events.add("error"); }
		}, null);
		assertTrue(client.setUrl("rtsp://127.0.0.1:" + port + "/live?camera=1", "1", "1234"));
		assertTrue(client.start());
	}

	@After
	public void stop() throws Exception {
		client.stop();
		device.stop();
	}

	long waitFor(String event, int seconds) throws InterruptedException {
		long start = System.currentTimeMillis();
		// seconds × 20 polls of 50 ms.
		for (int i = 0; i < seconds * 20 && !events.contains(event); i++)
			Thread.sleep(50);
		assertTrue(event + " in " + events, events.contains(event));
		return System.currentTimeMillis() - start;
	}

	@Test
	public void liveStreamDeliversHeadersFramesAndAudio() throws Exception {
		waitFor("nal 1", 10);
		List<String> first = new ArrayList<String>(events.subList(0, 4));
		// The stream opens with SPS and PPS in one buffer (types 7 and 8), then an IDR slice (5),
		// then a non-IDR slice (1).
		assertEquals("[started, nal 7+8, nal 5, nal 1]", first.toString());
		assertEquals(23, client.getCodec());
		// Strips each request's URL, leaving the method names; DESCRIBE appears twice, once
		// refused and once with credentials.
		assertEquals("[OPTIONS, DESCRIBE, DESCRIBE, SETUP, PLAY]", device.rtsp.got.toString().replaceAll(" rtsp://[^,\\]]*", ""));
		// No audio arrives until startAudio is called; each audio item is 160 bytes.
		assertTrue(!events.contains("AUDIO 160"));
		client.startAudio();
		waitFor("AUDIO 160", 2);
	}

	@Test
	public void streamEndsFiveSecondsAfterTheDeviceStopsSending() throws Exception {
		waitFor("nal 1", 10);
		// Once the device stops sending, the timeout must come about 5 s later; 4800 ms leaves
		// slack for timer rounding.
		device.rtsp.sending = false;
		long waited = waitFor("timeout", 8);
		assertTrue("timeout after " + waited + " ms", waited >= 4800);
	}

	@Test
	public void stopEndsTheReceiverWhileItWaits() throws Exception {
		waitFor("nal 1", 10);
		device.rtsp.sending = false;
		Thread.sleep(500);
		client.stop();
		// stop must wake the receiver while it blocks waiting for data, well before the 5 s
		// timeout would end it.
		receiver.join(8000);
		assertFalse(receiver.isAlive());
	}
}
