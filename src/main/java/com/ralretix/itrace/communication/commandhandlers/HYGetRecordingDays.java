package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.HydraConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Gets the recording days for the specified month and year
public class HYGetRecordingDays extends HYCommandHandler
{
	int month, year;

	public HYGetRecordingDays(int Month, int Year)
	{
		mCommand = HYCommands.COMMAND_GET_RECDAYS;
		month = Month;
		year = Year;
	}

	@Override
	public void start(HydraConnection connection)
	{
		super.start(connection);
		// Insert the bits
		mData = new byte[2];
		// Only the low 8 bits of each value are sent, so a year of 2024 would go out as 0xE8.
		mData[0] = (byte) month;
		mData[1] = (byte) year;

		// Perform the command
		connection.PerformCommand(this);
	}

	@Override
	public boolean handleResponse(byte[] response)
	{
		// Get the value from the bytes
		ByteBuffer b = ByteBuffer.wrap(response);
		b.order(ByteOrder.LITTLE_ENDIAN);
		// The first four reply bytes are read little-endian. A reply under 4 bytes throws
		// BufferUnderflowException.
		Integer res = new Integer(b.getInt());

		if (eventReceiver != null)
			eventReceiver.OnCommandProcessed(this, res);

		return true;
	}
}
