/*
 * Sends a text command to the server and reports the reply text. start sets the command code,
 * builds a null-terminated ASCII payload and hands itself to the connection, and handleResponse
 * later decodes the reply and passes it to eventReceiver.
 */
package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.HydraConnection;

import java.io.UnsupportedEncodingException;

// Executes a command on the server
public class HYExecuteCommand extends HYCommandHandler
{
	String mExecCommand = null;

	public HYExecuteCommand(String command)
	{
		mExecCommand = command;
	}

	@Override
	public void start(HydraConnection connection)
	{
		super.start(connection);

		mCommand = HYCommands.COMMAND_EXEC_COMMAND;
		try
		{
			// The trailing '\0' terminates the string on the wire, so "hello" is sent as six
			// bytes.
			mData = ( mExecCommand + '\0' ).getBytes("US-ASCII");
			connection.PerformCommand(this);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleResponse(byte[] response)
	{
		if (response != null)
		{
			if (eventReceiver != null)
			{
				try
				{
					String res = new String(response, "US-ASCII");
					eventReceiver.OnCommandProcessed(this, res);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					eventReceiver.OnCommandFailed(this, -1);
				}
			}
		}
		return true;
	}
}
