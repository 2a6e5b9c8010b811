package com.ralretix.itrace.communication.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralretix.itrace.communication.HYConnectionAddress;

import java.net.ServerSocket;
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
public class HYAudioTransmitConnectionTest {
	final Ft2Device device = Ft2Device.demo();
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	final HYAudioTransmitConnectionEvents recorder = new HYAudioTransmitConnectionEvents() {
		public void OnConnected(HYAudioTransmitConnection c) { events.add("connected"); }
		public void OnDisconnected(HYAudioTransmitConnection c) { events.add("disconnected"); }
		public void OnConnectionInterrupted(HYAudioTransmitConnection c) { events.add("interrupted"); }
		public void OnConnectionFailed(HYAudioTransmitConnection c, String error) { events.add(error); }
	};

	int port;

	@Before
	public void start() throws Exception {
		device.start(0);
		port = device.startTalkBack(0);
	}

	@After
	public void stop() throws Exception {
		device.stop();
	}

	HYAudioTransmitConnection connect(String password, int port) throws InterruptedException {
		HYAudioTransmitConnection connection = new HYAudioTransmitConnection(
				new HYConnectionAddress("127.0.0.1", "1", password, 1, 2), port, 0, false);
		assertTrue(connection.Connect(recorder));
		for (int i = 0; i < 100 && events.isEmpty(); i++)
			Thread.sleep(50);
		return connection;
	}

	@Test
	public void talkBackAuthenticatesSendsFramesAndStops() throws Exception {
		HYAudioTransmitConnection connection = connect("1234", port);
		assertEquals("[connected]", events.toString());
		connection.SendAudioData(new byte[] {1, 2, 3});
		connection.SendAudioData(new byte[] {4, 5});
		connection.Disconnect();
		for (int i = 0; i < 100 && !events.contains("disconnected"); i++)
			Thread.sleep(50);
		assertEquals("[connected, disconnected]", events.toString());
		assertEquals(2, device.talkFrames.size());
		assertArrayEquals(new byte[] {4, 5}, device.talkFrames.get(1));
		assertEquals("[talk 1, talk 2, talk 4]", device.got.toString());
	}

	@Test
	public void refusedConnectionAndWrongPasswordFail() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		connect("1234", closed.getLocalPort());
		assertEquals("Connection failed", events.get(0));
		events.clear();
		connect("wrong", port);
		assertEquals("Connection failed", events.get(0));
		assertEquals(0, device.talkFrames.size());
	}
}
