/*
 * Requests timeline data for one day and forwards the raw reply bytes to eventReceiver. start
 * packs the flag, day, month and year into four single bytes before queuing itself.
 */
package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.HydraConnection;

// Requests timeline data for the specified day
public class HYGetTimelineInfo extends HYCommandHandler
{
	int day, month, year;
	boolean fromStart;

	public HYGetTimelineInfo(int Day, int Month, int Year, boolean FromStart)
	{
		mCommand = HYCommands.COMMAND_GET_TIMELINE_DATA;
		day = Day;
		month = Month;
		year = Year;
		fromStart = FromStart;
	}

	@Override
	public void start(HydraConnection connection)
	{
		super.start(connection);

		// Insert the bits
		mData = new byte[4];
		mData[0] = (byte) ( fromStart ? 1 : 0 );
		mData[1] = (byte) day;
		mData[2] = (byte) month;
		// Each cast keeps only the low eight bits, so a value of 300 would be sent as 44.
		mData[3] = (byte) year;

		// Perform the command
		connection.PerformCommand(this);
	}

	@Override
	public boolean handleResponse(byte[] response)
	{
		if (eventReceiver != null)
			eventReceiver.OnCommandProcessed(this, response);
		return true;
	}
}
