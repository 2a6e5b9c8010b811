/*
 * Feeds raw bytes straight into HYPhysicalConnection.OnMessageReceived through hand-made
 * MessageEvents, with no network channel. It checks how replies are cut into frames, handed to the
 * started command handlers and turned into connection state callbacks. Handler results, state
 * changes and notifications all go into the one results list as short strings, so assertions check
 * both content and order. connected sets package-visible state fields directly, and frame builds
 * replies with HYPhysicalCommand. Only the last test uses a socket, to a stub device.
 */
package com.ralretix.itrace.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralretix.itrace.communication.commandhandlers.HYCommandHandler;
import com.ralretix.itrace.communication.commandhandlers.HYCommandHandlerEvents;
import com.ralretix.itrace.communication.commandhandlers.HYExecuteCommand;
import com.ralretix.itrace.communication.commandhandlers.HYGetConfigValues;
import com.ralretix.itrace.communication.commandhandlers.HYGetRecordingDays;
import com.ralretix.itrace.communication.commandhandlers.HYGetSubConfigValues;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.MessageEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Ft2Device;

@RunWith(RobolectricTestRunner.class)
public class HYPhysicalConnectionTest {
	/**
	 * Synchronized because receiveWithin and the socket test process bytes on other threads.
	 */
	final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	final HYCommandHandlerEvents recorder = new HYCommandHandlerEvents() {
		// Recorded as the command code in hex and the result, for example "1d:FT2 [X ]".
		public void OnCommandProcessed(HYCommandHandler h, Object result) { results.add(Integer.toHexString(h.GetCommand()) + ":" + result); }
		public void OnCommandFailed(HYCommandHandler h, int error) { results.add(Integer.toHexString(h.GetCommand()) + " failed"); }
	};

	final HydraConnectionEvents states = new HydraConnectionEvents() {
		public void OnConnected(HydraConnection c) { results.add("connected"); }
		public void OnDisconnected(HydraConnection c) { results.add("disconnected"); }
		public void OnConnectionFailed(HydraConnection c) { results.add("failed"); }
		public void OnConnectionInterrupted(HydraConnection c) { results.add("interrupted"); }
		public void OnConnectionReestablished(HydraConnection c) { results.add("reestablished"); }
		public void OnCommunicationError(HydraConnection c) { results.add("error"); }
		// A notification is recorded as its type in hex and its payload bytes.
		public void OnNotificationReceived(int type, byte[] data) { results.add(Integer.toHexString(type) + ":" + Arrays.toString(data)); }
		public void OnExceptionOccurred(Throwable cause) { results.add("exception"); }
	};

	// A connected HydraConnection on a physical connection without a network channel
	HydraConnection connected(HYPhysicalConnection pc) {
		pc.mConnectionState = Globals.ConnectionState.Connected;
		HydraConnection hc = new HydraConnection(pc.address, states);
		hc.mPhysical = pc;
		hc.mState = Globals.ConnectionState.Connected;
		// hc is also added to pc.connections, which the notification and state tests rely on.
		pc.connections.add(hc);
		return hc;
	}

	// Bytes handed over on another thread, which must be done with them within 2 s
	static void receiveWithin(final HYPhysicalConnection pc, final byte[] bytes) throws InterruptedException {
		Thread t = new Thread(() -> receive(pc, bytes));
		// A daemon thread, so a read that never returns does not hold the JVM open after the
		// failed assertion.
		t.setDaemon(true);
		t.start();
		t.join(2000);
		assertFalse("still reading", t.isAlive());
	}

	static void receive(HYPhysicalConnection pc, final byte[] bytes) {
		pc.OnMessageReceived(null, new MessageEvent() {
			public Channel getChannel() { return null; }
			public ChannelFuture getFuture() { return null; }
			public Object getMessage() { return ChannelBuffers.wrappedBuffer(bytes); }
			public SocketAddress getRemoteAddress() { return null; }
		});
	}

	static byte[] frame(int command, byte[] data) {
		return new HYPhysicalCommand(command, data).CommandAsData();
	}

	@Test
	public void repliesAreCutFromTheStreamByTheirLength() {
		HYPhysicalConnection pc = new HYPhysicalConnection(new HYConnectionAddress("127.0.0.1", "1", "pw", 1, 2));
		pc.mConnectionState = Globals.ConnectionState.Connected;
		// No events listener and no entry in pc.connections, since this test only watches handler
		// results.
		HydraConnection hc = new HydraConnection(pc.address, null);
		hc.mPhysical = pc;
		hc.mState = Globals.ConnectionState.Connected;

		HYExecuteCommand id = new HYExecuteCommand("ID");
		id.eventReceiver = recorder;
		id.start(hc);
		byte[] reply = frame(0x1d, "FT2 [X ]".getBytes());
		// The first 9 bytes are not a whole reply, so nothing may be reported until the rest
		// arrives.
		receive(pc, Arrays.copyOfRange(reply, 0, 9));
		assertEquals(0, results.size());
		receive(pc, Arrays.copyOfRange(reply, 9, reply.length));
		assertEquals("[1d:FT2 [X ]]", results.toString());

		HYGetRecordingDays days = new HYGetRecordingDays(5, 24);
		days.eventReceiver = recorder;
		days.start(hc);
		HYExecuteCommand licenses = new HYExecuteCommand("TA,LICENSE,ALC");
		licenses.eventReceiver = recorder;
		licenses.start(hc);
		byte[] first = frame(0x1f, Helper.intToByteArray(6));
		byte[] second = frame(0x1d, "lic".getBytes());
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		receive(pc, both);
		// Each reply is cut by its length and goes to its handler in order: 0x1f with the integer
		// 6 to the recording days request, then 0x1d with "lic" to the command.
		assertEquals("[1d:FT2 [X ], 1f:6, 1d:lic]", results.toString());
	}

	@Test
	public void aHeaderSplitAcrossReadsWaitsForItsRest() throws Exception {
		HYPhysicalConnection pc = new HYPhysicalConnection(new HYConnectionAddress("127.0.0.1", "1", "pw", 1, 2));
		HydraConnection hc = connected(pc);
		HYExecuteCommand id = new HYExecuteCommand("ID");
		id.eventReceiver = recorder;
		id.start(hc);
		byte[] reply = frame(0x1d, "FT2 [X]".getBytes());
		// A 3-byte read ends inside the header; receiveWithin checks that the read returns instead
		// of waiting for more bytes.
		receiveWithin(pc, Arrays.copyOfRange(reply, 0, 3));
		receiveWithin(pc, Arrays.copyOfRange(reply, 3, reply.length));
		assertEquals("[1d:FT2 [X]]", results.toString());
	}

	@Test
	public void configRepliesKeepAnEmptyLastValue() {
		HYPhysicalConnection pc = new HYPhysicalConnection(new HYConnectionAddress("127.0.0.1", "1", "pw", 1, 2));
		HydraConnection hc = connected(pc);
		HYGetConfigValues values = new HYGetConfigValues(Arrays.asList("a", "b"), 0);
		values.eventReceiver = recorder;
		values.start(hc);
		// Each key and each value ends with a NUL, so "b\0\0" is key b with an empty value, which
		// must still appear as b=.
		receive(pc, frame(0x18, pairs(2, "a\0001\000b\000\000")));
		HYGetSubConfigValues page = new HYGetSubConfigValues("page", 0);
		page.eventReceiver = recorder;
		page.start(hc);
		receive(pc, frame(0x20, pairs(1, "text\000\000")));
		assertEquals("[18:{a=1, b=}, 20:{text=}]", results.toString());
	}

	static byte[] pairs(int count, String keyValues) {
		byte[] kv = keyValues.getBytes();
		// Byte 0 stays 0, bytes 1 to 4 hold the count and the key-value bytes follow; pairs(1,
		// "text\0\0") is 5 + 6 = 11 bytes.
		byte[] data = new byte[5 + kv.length];
		System.arraycopy(Helper.intToByteArray(count), 0, data, 1, 4);
		System.arraycopy(kv, 0, data, 5, kv.length);
		return data;
	}

	@Test
	public void answeredKeepAlivesEndAnInterruption() {
		HYPhysicalConnection pc = new HYPhysicalConnection(new HYConnectionAddress("127.0.0.1", "1", "pw", 1, 2));
		HydraConnection hc = connected(pc);
		// as after three keep-alives without an answer
		pc.mConnectionState = Globals.ConnectionState.ConnectionInterrupted;
		pc.mKeepAliveOut.set(3);
		pc.mKeepAliveInterrupted.set(true);
		// Each 0x1a reply answers one of the three keep-alives counted above.
		for (int i = 0; i < 3; i++)
			receive(pc, frame(0x1a, new byte[] {0}));
		assertEquals(Globals.ConnectionState.Connected, pc.getConnectionState());
		HYExecuteCommand id = new HYExecuteCommand("ID");
		id.eventReceiver = recorder;
		id.start(hc);
		receive(pc, frame(0x1d, "FT2 [X]".getBytes()));
		// reestablished is reported once, before the reply of the next command.
		assertEquals("[reestablished, 1d:FT2 [X]]", results.toString());
	}

	@Test
	public void everyNotificationReachesTheConnections() {
		HYPhysicalConnection pc = new HYPhysicalConnection(new HYConnectionAddress("127.0.0.1", "1", "pw", 1, 2));
		connected(pc);
		// Notification types 0x102 and 0x103 are passed on with their payload unchanged.
		receive(pc, frame(0x102, new byte[] {0, 8, 0, 0, 1}));
		receive(pc, frame(0x103, new byte[] {1, 3, 0, 1}));
		assertEquals("[102:[0, 8, 0, 0, 1], 103:[1, 3, 0, 1]]", results.toString());
	}

	@Test
	public void aDroppedLinkStopsTheKeepAlive() throws Exception {
		Ft2Device device = Ft2Device.demo();
		HydraConnection hc = new HydraConnection(new HYConnectionAddress("127.0.0.1", "admin", "1234", device.start(0), 2), states);
		hc.Connect();
		// Waits at most 5 s for OnConnected.
		for (int i = 0; i < 200 && !results.contains("connected"); i++)
			Thread.sleep(25);
		assertTrue(hc.mPhysical.mRunKeepAlive.get());
		device.stop();
		for (int i = 0; i < 200 && !results.contains("interrupted"); i++)
			Thread.sleep(25);
		assertTrue(results.toString(), results.contains("interrupted"));
		// Losing the link reports an interruption and clears mRunKeepAlive, so the keep-alive
		// stops.
		assertFalse(hc.mPhysical.mRunKeepAlive.get());
	}
}
