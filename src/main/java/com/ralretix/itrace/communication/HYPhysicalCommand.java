/*
 * Holds a command code and payload and converts between them and the framed bytes with Helper's
 * little-endian encoders; Write sends the frame on a Netty channel.
 */
package com.ralretix.itrace.communication;

import com.ralretix.itrace.util.Logger;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

// One Hydra frame: [u32 LE length incl. 6-byte header][u16 LE command][data]
class HYPhysicalCommand {
	int command;
	byte[] data;

	HYPhysicalCommand(int command, byte[] data) {
		this.command = command;
		this.data = data;
	}

	// Parse a whole frame
	HYPhysicalCommand(byte[] frame) {
		// Shorter input leaves command 0 and data null; a frame of exactly 6 bytes also gives null
		// data, not an empty array.
		if (frame.length >= 6) {
			command = Helper.byteArrayToShort(frame, 4);
			if (frame.length > 6)
				data = Arrays.copyOfRange(frame, 6, frame.length);
		}
	}

	byte[] CommandAsData() {
		// The length field counts the header too, e.g. a 10-byte payload gives 16.
		int len = 6 + (data != null ? data.length : 0);
		byte[] res = new byte[len];
		System.arraycopy(Helper.intToByteArray(len), 0, res, 0, 4);
		System.arraycopy(Helper.shortToByteArray(command), 0, res, 4, 2);
		if (data != null)
			System.arraycopy(data, 0, res, 6, data.length);
		return res;
	}

	void Write(Channel ch) {
		if (ch == null) {
			Logger.LOGE(HYPhysicalConnection.TAG, "No channel to write command:" + String.format("%X", command));
			return;
		}
		ch.write(ChannelBuffers.wrappedBuffer(CommandAsData()));
	}
}
