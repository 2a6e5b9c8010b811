/*
 * Requests the server status map with no payload and passes the raw reply bytes unchanged to
 * eventReceiver, if one is set. start only assigns the command id and queues the handler.
 */
package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.HydraConnection;

// Gets the server status map
public class HYGetStatusMap extends HYCommandHandler
{
	public HYGetStatusMap()
	{
		mCommand = HYCommands.COMMAND_STATUSMAP_EX;
		mData = null;
	}

	@Override
	public void start(HydraConnection connection)
	{
		super.start(connection);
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
