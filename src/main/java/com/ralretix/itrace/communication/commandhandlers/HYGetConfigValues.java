/*
 * Fetches the values of a list of configuration keys from one server configuration and returns
 * them as a key-to-value map. start writes the configuration index byte, a four-byte key count and
 * each key as null-terminated ASCII, then queues itself. handleResponse checks the reply's length,
 * echoed configuration and count before splitting the rest into pairs.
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
import java.util.List;
import java.util.Map;

public class HYGetConfigValues extends HYCommandHandler
{
	List<String> mRequestedValues = null;
	int mRequestLength = 0;
	/**
	 * -1 means no index was given, and start then uses the connection's active configuration.
	 */
	int mRequestedConfig = -1;
	final static String TAG = "HYGCV";

	public HYGetConfigValues(List<String> keys, int index)
	{
		mRequestedConfig = index;
		mRequestedValues = keys;
		this.mCommand = HYCommands.COMMAND_GET_CONFIG;
	}

	public HYGetConfigValues(List<String> keys)
	{
		mRequestedValues = keys;
		this.mCommand = HYCommands.COMMAND_GET_CONFIG;
	}

	@Override
	public void start(HydraConnection connection)
	{
		super.start(connection);

		// Invalid list
		if (mRequestedValues == null || mRequestedValues.size() == 0)
		{
			eventReceiver.OnCommandFailed(this, -1);
			return;
		}

		// Use the active configuration
		if (mRequestedConfig == -1)
			mRequestedConfig = connection.getActiveConfig();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// write(int) keeps only the low eight bits, so the index takes exactly one byte.
		baos.write(mRequestedConfig);

		try
		{
			// Write the number of requested params
			baos.write(Helper.intToByteArray(mRequestedValues.size()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			eventReceiver.OnCommandFailed(this, -2);
			return;
		}

		for (String val : mRequestedValues)
		{
			try
			{
				baos.write(val.getBytes("US-ASCII"));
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
		}

		// Initialize
		mData = baos.toByteArray();
		// Kept so handleResponse can reject replies shorter than the request itself.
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
				// Check length
				int count = Helper.byteArrayToInt(response, 1);
				if (count != this.mRequestedValues.size())
				{
					Logger.LOGE(TAG, "Message too short");
					eventReceiver.OnCommandFailed(this, -7);
				}
				else
				{
					Map<String, String> res = new HashMap<String, String>();
					// Offset 5 skips the config byte and the four-byte count, and one trailing
					// null is dropped so split yields no empty last field.
					String sdata = new String(response, 5, response.length - 5);
					if (sdata.endsWith("\0"))
						sdata = sdata.substring(0, sdata.length() - 1);
					// Limit -1 keeps empty fields, so an empty value still holds its slot: the
					// fields a, empty, b, 1 map a to empty and b to 1.
					String[] keyval = sdata.split("\0", -1);
					if (keyval.length % 2 != 0)
						Logger.LOGE(TAG,
								"Message too short, not all key/values received, processing with available");

					// An odd field count is only logged, and integer division drops the last
					// unpaired key.
					int pairs = (keyval.length / 2);
					for (int i = 0; i < pairs; i++)
						res.put(keyval[i * 2], keyval[( i * 2 ) + 1]);

					eventReceiver.OnCommandProcessed(this, res);
					return true;
				}
			}
		}
		return false;
	}
}
