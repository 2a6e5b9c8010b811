/*
 * Asks for a camera's "video" configuration section over the internal command channel and delivers
 * the parsed HYSharedConfiguration. start serializes the request as a four-byte length followed by
 * the property data before queuing itself, and handleResponse reports a parse error as -3.
 */
package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.Helper;
import com.ralretix.itrace.communication.HydraConnection;
import com.ralretix.itrace.communication.data.HYSharedConfiguration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

// Requests the video configuration of a camera
public class HYGetSupportedResolutions extends HYCommandHandler
{
	/**
	 * Camera index used to address the video section in the request.
	 */
	int mCamera = -1;

	public HYGetSupportedResolutions(int camera)
	{
		this.mCamera = camera;
	}

	@Override
	public void start(HydraConnection connection)
	{
		super.start(connection);

		// Make the shared configuration
		HYSharedConfiguration config = new HYSharedConfiguration(mCamera, "video");
		config.RequestParams();
		mCommand = HYCommands.COMMAND_INTERNAL_COMMAND;
		try
		{
			byte[] pdata = config.PropertiesAsData();
			// Four extra bytes hold the length prefix, so a 30-byte property block yields a
			// 34-byte payload.
			mData = new byte[4 + pdata.length];
			System.arraycopy(Helper.intToByteArray(pdata.length), 0, mData, 0, 4);
			System.arraycopy(pdata, 0, mData, 4, pdata.length);
			connection.PerformCommand(this);
		}
		catch (UnsupportedEncodingException e)
		{
			// Serialization failures report -1 for encoding and -2 for I/O, and the command is
			// then not sent.
			e.printStackTrace();
			eventReceiver.OnCommandFailed(this, -1);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			eventReceiver.OnCommandFailed(this, -2);
		}
	}

	@Override
	public boolean handleResponse(byte[] response)
	{
		HYSharedConfiguration config = new HYSharedConfiguration(response, true);
		if (!config.IsError())
			eventReceiver.OnCommandProcessed(this, config);
		else
			eventReceiver.OnCommandFailed(this, -3);

		// Processed
		return true;
	}
}
