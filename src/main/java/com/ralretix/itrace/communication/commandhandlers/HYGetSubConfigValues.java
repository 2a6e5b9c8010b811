/*
 * Sends one configuration key for a chosen server configuration and returns the key/value pairs in
 * the reply as a map. start writes the configuration index byte and the null-terminated ASCII key,
 * then queues itself. handleResponse checks the reply's length and echoed configuration before
 * parsing.
 */
package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.Helper;
import com.ralretix.itrace.communication.HydraConnection;
import com.ralretix.itrace.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class HYGetSubConfigValues extends HYCommandHandler
{
	String mRequestedValue = null;
	int mRequestLength = 0;
	/**
	 * -1 selects the connection's active configuration when start runs.
	 */
	int mRequestedConfig = -1;
	final static String TAG = "HYGSCV";

	public HYGetSubConfigValues(String key)
	{
		mRequestedValue = key;
		this.mCommand = HYCommands.COMMAND_GET_SUBSET;
	}

	public HYGetSubConfigValues(String key, int index)
	{
		mRequestedConfig = index;
		mRequestedValue = key;
		this.mCommand = HYCommands.COMMAND_GET_SUBSET;
	}

	@Override
	public void start(HydraConnection connection)
	{
		super.start(connection);

		// Invalid key
		if (mRequestedValue == null)
		{
			eventReceiver.OnCommandFailed(this, -1);
			return;
		}

		// Use the active configuration
		if (mRequestedConfig == -1)
			mRequestedConfig = connection.getActiveConfig();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Only the low byte of the index is written.
		baos.write(mRequestedConfig);

		try
		{
			baos.write(mRequestedValue.getBytes("US-ASCII"));
			baos.write(0);

		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			eventReceiver.OnCommandFailed(this, -3);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			eventReceiver.OnCommandFailed(this, -4);
			return;
		}

		// Initialize
		mData = baos.toByteArray();
		mRequestLength = mData.length;

		// Set the command to be executed
		connection.PerformCommand(this);
	}

	@Override
	public boolean handleResponse(byte[] response)
	{
		// Check length
		if (response.length < mRequestLength)
		{
			Logger.LOGE(TAG, "Message too short");
			eventReceiver.OnCommandFailed(this, -5);
		}
		else
		{
			// Check command
			int retcfg = response[0];
			if (retcfg != mRequestedConfig)
			{
				Logger.LOGE(TAG, "Message from invalid config");
				eventReceiver.OnCommandFailed(this, -6);
			}
			else
			{
				Helper.byteArrayToInt(response, 1);
				Map<String, String> res = new HashMap<String, String>();
				// Text from offset 5 skips the config byte and the four-byte field. A trailing
				// null is dropped, and split with limit -1 keeps empty values in place.
				String sdata = new String(response, 5, response.length - 5);
				if (sdata.endsWith("\0"))
					sdata = sdata.substring(0, sdata.length() - 1);
				String[] keyval = sdata.split("\0", -1);
				// An odd field count rejects the whole reply with -8 rather than keeping the
				// complete pairs.
				if (keyval.length % 2 != 0)
				{
					Logger.LOGE(TAG, "Message too short");
					eventReceiver.OnCommandFailed(this, -8);
				}
				else
				{
					// Even-index fields are keys and the field after each is its value, and a
					// repeated key keeps its last value in the HashMap.
					for (int i = 0; i < keyval.length; i += 2)
						res.put(keyval[i], keyval[i + 1]);

					eventReceiver.OnCommandProcessed(this, res);
					return true;
				}
			}
		}
		return false;
	}
}
