package com.ralretix.itrace.communication;

import static org.junit.Assert.assertEquals;

import com.ralretix.itrace.communication.commandhandlers.HYCommandHandler;
import com.ralretix.itrace.communication.commandhandlers.HYCommandHandlerEvents;
import com.ralretix.itrace.communication.commandhandlers.HYExecuteCommand;
import com.ralretix.itrace.communication.commandhandlers.HYGetRecordingDays;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.MessageEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HYPhysicalConnectionTest {
	final List<String> results = new ArrayList<String>();
	final HYCommandHandlerEvents recorder = new HYCommandHandlerEvents() {
		public void OnCommandProcessed(HYCommandHandler h, Object result) { results.add(Integer.toHexString(h.GetCommand()) + ":" + result); }
		public void OnCommandFailed(HYCommandHandler h, int error) { results.add(Integer.toHexString(h.GetCommand()) + " failed"); }
	};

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
		HydraConnection hc = new HydraConnection(pc.address, null);
		hc.mPhysical = pc;
		hc.mState = Globals.ConnectionState.Connected;

		HYExecuteCommand id = new HYExecuteCommand("ID");
		id.eventReceiver = recorder;
		id.start(hc);
		byte[] reply = frame(0x1d, "FT2 [X ]".getBytes());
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
		assertEquals("[1d:FT2 [X ], 1f:6, 1d:lic]", results.toString());
	}
}
