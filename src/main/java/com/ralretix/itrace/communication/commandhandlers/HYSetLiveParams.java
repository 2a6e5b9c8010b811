/*
 * Changes a camera's live video settings by sending a modified "video" configuration over the
 * internal command channel. The constructor reads the optional resolution, fps, quality and
 * bitrate entries from the map and adds only those present as channel 1 properties. start puts a
 * four-byte length in front of them and queues the handler, and the raw reply is passed to
 * eventReceiver.
 */
package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.Helper;
import com.ralretix.itrace.communication.HydraConnection;
import com.ralretix.itrace.communication.data.HYSharedConfiguration;
import com.ralretix.itrace.communication.data.HYStringList;
import com.ralretix.itrace.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

// Sets the live video parameters of a camera
public class HYSetLiveParams extends HYCommandHandler
{
	/**
	 * These strings are the keys callers use in the params map. The resolution value must be a
	 * String and the others Integer, or the casts in the constructor throw ClassCastException.
	 */
	public static String HYLiveParamResolution = "HYLiveParamResolution";
	public static String HYLiveParamFps = "HYLiveParamFps";
	public static String HYLiveParamQuality = "HYLiveParamQuality";
	public static String HYLiveParamBitrate = "HYLiveParamBitrate";

	// The requested configuration properties
	HYSharedConfiguration mRequestedConfig = null;

	public HYSetLiveParams(int camera, Map<String, Object> params)
	{
		// Read the parameters
		String resolution = (String) params.get(HYLiveParamResolution);
		Integer fps = (Integer) params.get(HYLiveParamFps);
		Integer quality = (Integer) params.get(HYLiveParamQuality);
		Integer bitrate = (Integer) params.get(HYLiveParamBitrate);

		// Create the modify configuration
		HYSharedConfiguration config = new HYSharedConfiguration(camera, "video");
		if (resolution != null)
			config.AddProperty("format_channel_1", new HYStringList(resolution));
		if (fps != null)
			config.AddProperty("fps_channel_1", fps);
		if (quality != null)
			config.AddProperty("quality_channel_1", quality);
		if (bitrate != null)
			config.AddProperty("cbr_channel_1", bitrate);

		// Save
		mIsPriority = true;
		this.mRequestedConfig = config;
	}

	@Override
	public void start(HydraConnection connection)
	{
		super.start(connection);

		// Set the command
		mCommand = HYCommands.COMMAND_INTERNAL_COMMAND;

		// Make the request
		try
		{
			Logger.LOGE("HYSLP", "Set quality:" + mRequestedConfig.toString());
			byte[] pdata = mRequestedConfig.PropertiesAsData();
			mData = new byte[4 + pdata.length];
			System.arraycopy(Helper.intToByteArray(pdata.length), 0, mData, 0, 4);
			System.arraycopy(pdata, 0, mData, 4, pdata.length);
			connection.PerformCommand(this);
		}
		catch (UnsupportedEncodingException e)
		{
			// Encoding and I/O failures report -1 and -2, and nothing is sent.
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
		if (eventReceiver != null)
			eventReceiver.OnCommandProcessed(this, response);

		return true;
	}
}
