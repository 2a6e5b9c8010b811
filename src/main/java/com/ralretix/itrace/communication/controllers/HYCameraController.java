/*
 * Tracks one camera on a device connection and loads its description through a chain of
 * asynchronous requests: camera info, then supported resolutions if the camera is available, then
 * PTZ config values, after which mInfo is marked valid and the event receiver is told. Each
 * request carries one of the static int tags, and OnCommandProcessed and OnCommandFailed pick the
 * next step by that tag. setStreamQuality maps the wanted size to the nearest allowed resolution
 * and sends live parameters. The right checks ask the live connection's user rights and fall back
 * to values cached in mInfo when disconnected. Connection events swap or clear mConnection, and
 * OnConnected restarts the chain.
 */
package com.ralretix.itrace.communication.controllers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.HYConnectionAddress;
import com.ralretix.itrace.communication.HYUserConfig;
import com.ralretix.itrace.communication.HYUserRights;
import com.ralretix.itrace.communication.HydraConnection;
import com.ralretix.itrace.communication.HydraConnectionEvents;
import com.ralretix.itrace.communication.commandhandlers.HYCommandHandler;
import com.ralretix.itrace.communication.commandhandlers.HYCommandHandlerEvents;
import com.ralretix.itrace.communication.commandhandlers.HYGetCameraInfo;
import com.ralretix.itrace.communication.commandhandlers.HYGetConfigValues;
import com.ralretix.itrace.communication.commandhandlers.HYGetSupportedResolutions;
import com.ralretix.itrace.communication.commandhandlers.HYPTZControlCommand;
import com.ralretix.itrace.communication.commandhandlers.HYSetLiveParams;
import com.ralretix.itrace.communication.commandhandlers.HYVM22ASwitchHandler;
import com.ralretix.itrace.communication.data.HYControlCommand;
import com.ralretix.itrace.communication.data.HYSharedConfiguration;
import com.ralretix.itrace.communication.data.HYStoredCameraInfo;
import com.ralretix.itrace.communication.data.HYStreamQuality;
import com.ralretix.itrace.communication.data.HYStringList;
import com.ralretix.itrace.communication.data.Size;
import com.ralretix.itrace.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HYCameraController implements HYCommandHandlerEvents, HydraConnectionEvents {

	static String TAG = "HYCC";
	/**
	 * Last quality asked for by setStreamQuality. mQualitySet turns true only when the device
	 * confirms it, so a repeated identical request is skipped only after a success.
	 */
	HYStreamQuality mCurrentQuality = null;
	boolean mQualitySet = false;
	HYCameraControllerEvents mEventReceiver;
	HYDeviceController mDevice;
	HYStoredCameraInfo mInfo = new HYStoredCameraInfo();
	HydraConnection mConnection;
	HYSharedConfiguration mConfig;
	HYSharedConfiguration mResolutions;
	/**
	 * Raw key/value answer of the PTZ config request, keyed by the same formatted key strings that
	 * requestPTZInfo asked for.
	 */
	Map<String, String> mPtzCapabilities;

	/**
	 * Builds fresh camera info from the index alone, while the other constructor reuses stored
	 * info. Both start the info chain at once.
	 */
	public HYCameraController(HYDeviceController device, int Index, HydraConnection connection, HYCameraControllerEvents eventReceiver)
	{
		mDevice = device;
		mInfo.index = Index;
		mEventReceiver = eventReceiver;
		requestCameraInfos(connection);
	}

	public HYCameraController(HYDeviceController device, HYStoredCameraInfo info, HydraConnection connection, HYCameraControllerEvents eventReceiver)
	{
		mDevice = device;
		mInfo = info;
		mEventReceiver = eventReceiver;
		requestCameraInfos(connection);
	}

	private void requestCameraInfos(HydraConnection connection)
	{
		// Stored before the request starts so that the later steps of the chain, run from the
		// callbacks, reuse this connection.
		mConnection = connection;
		HYGetCameraInfo handler = new HYGetCameraInfo(mInfo.index);
		handler.eventReceiver = this;
		handler.SetTag(cmdGetInfo);
		handler.start(connection);
	}

	private void requestResolutions(HydraConnection connection)
	{
		if(mConnection != connection)
			mConnection = connection;
		HYGetSupportedResolutions resoultionsHandler = new HYGetSupportedResolutions(mInfo.index);
		resoultionsHandler.eventReceiver = this;
		resoultionsHandler.SetTag(cmdGetResolutions);
		resoultionsHandler.start(connection);
	}

	private void requestPTZInfo(HydraConnection connection)
	{
		if(mConnection != connection)
			mConnection = connection;

		// The active flag is always requested. Legacy devices also need the per-camera protocol
		// and the camera count, and newer ones need the pantiltzoom type; OnCommandProcessed reads
		// the same keys back.
		List<String> ptzReqVal = new ArrayList<String>();
		ptzReqVal.add(String.format("hydra.stream.stream%03d.params.active", mInfo.index));
		
		if(connection.isLegacy())
		{
			ptzReqVal.add(String.format("hydra.stream.cam%d.protocol", mInfo.index));
			ptzReqVal.add("hydra.cam.count");		
		}
		else
		{
			ptzReqVal.add(String.format("hydra.stream.stream%03d.pantiltzoom.type", mInfo.index));
		}		
		
		HYGetConfigValues ptzInfo = new HYGetConfigValues(ptzReqVal);
		ptzInfo.eventReceiver = this;
		ptzInfo.SetTag(cmdGetPTZInfo);
		ptzInfo.start(connection);
	}


	/**
	 * Tags that tell the shared callbacks which request finished. They must stay distinct.
	 */
	static int cmdGetInfo = 1;
	static int cmdGetPTZInfo = 2;
	static int cmdGetResolutions = 3;
	static int cmdSetLiveStreamParameters = 4;
	static int cmdControlPTZ = 5;

	/**
	 * Reset current camera's quality
	 */
	public void resetStreamQuality()
	{
		mCurrentQuality = null;
		mQualitySet = false;
	}

	/**
	 * Set current camera's quality
	 */
	public void setStreamQuality(HYStreamQuality quality)
	{
		// Skips only when the same quality was already confirmed. Otherwise the quality is stored
		// and mQualitySet is cleared, so a later confirmation belongs to this value.
		if(mCurrentQuality != null && mCurrentQuality.equals(quality) && mQualitySet == true)
		{
			Logger.LOGD(TAG, "No need to set quality");
			return;
		}

		mCurrentQuality = quality;
		mQualitySet = false;
		if(mConnection != null && mConnection.isConnected())
			performSetQuality();
		else
			Logger.LOGE(TAG, "Set quality not possible, not connected!");
	}


	public void requestVM22aSwitch()
	{
		// Unlike the other requests, this one sets no event receiver and no tag.
		HYVM22ASwitchHandler handler = new HYVM22ASwitchHandler(index());
		handler.start(mConnection);
	}

	public HYStoredCameraInfo getInfo() { return mInfo; }
	public void setInfo(HYStoredCameraInfo info) { mInfo = info; }


	/**
	 * Perform PTZ on a certain direction with a certain speed
	 */
	public void performPtz(int Direction, int Speed)
	{
		HYPTZControlCommand ptzCommand = new HYPTZControlCommand(index(), Direction, Speed);
		ptzCommand.eventReceiver = this;
		ptzCommand.SetTag(cmdControlPTZ);
		ptzCommand.start(mConnection);

		Logger.LOGD(TAG, "Perform PTZ D:" + Direction + " S:" + Speed + " ID:" + ptzCommand.getCommandId());
	}

	/**
	 * Go to a predefined PTZ preset (preset 0 sends command 23 instead of 20)
	 */
	public void gotoPTZPreset(int preset)
	{
		HYPTZControlCommand ptzCommand;
		if(preset == 0)
			ptzCommand = new HYPTZControlCommand(index(), HYCommands.PTZ_PRESET_HOME, 0);
		else
			ptzCommand = new HYPTZControlCommand(index(), HYCommands.PTZ_PRESET_GOTO, preset);
		ptzCommand.SetTag(cmdControlPTZ);
		ptzCommand.eventReceiver = this;
		ptzCommand.start(mConnection);

		Logger.LOGD(TAG, "PTZ goto preset :" + preset + " ID:" + ptzCommand.getCommandId());
	}


	/* HYCommandHandlerEvents */
	@Override
	public void OnCommandProcessed(HYCommandHandler handler, Object data)
	{
		// Info step: derives name, disabled and availability flags and the camera type, then
		// either continues the chain or finishes early.
		if((Integer)handler.getTag() == cmdGetInfo)
		{
			mConfig = (HYSharedConfiguration)data;
			mInfo.name = mConfig.getStringProperty("name");
			mInfo.isDisabled = mConfig.getBoolProperty("disabled");
			mInfo.isAvailable = false;
			// Only an active camera can be available. When the device reports capabilitiesloaded,
			// that flag decides; when it does not, active alone is enough.
			if(mConfig.getBoolProperty("active"))
			{
				if(mConfig.hasProperty("capabilitiesloaded"))
					mInfo.isAvailable =mConfig.getBoolProperty("capabilitiesloaded");
				else
					mInfo.isAvailable = true;
			}			
			// Defaults to analog; only the plugin name hipi switches the type to IP.
			mInfo.cameraType = HYStoredCameraInfo.CameraType.Analog;
			if(mConfig.hasProperty("pluginname"))
			{
				String pluginName = mConfig.getStringProperty("pluginname");
				if(pluginName.equals("hipi"))
					mInfo.cameraType = HYStoredCameraInfo.CameraType.IP;
			}
			
			if(mInfo.isAvailable)
			{
				requestResolutions(mConnection);
			}
			else
			{
				// An unavailable camera skips the resolution and PTZ steps and is reported as
				// complete right away.
				mInfo.isValid = true;
				mEventReceiver.OnCameraInfoReceived(this);
			}


		}

		else if((Integer)handler.getTag() == cmdGetPTZInfo)
		{		
			try 
			{
				mPtzCapabilities = (Map<String, String>)data;

				String key = String.format("hydra.stream.stream%03d.params.active", mInfo.index);

				// If the active key is missing or is not 1, canPTZ keeps whatever value mInfo
				// already had.
				if (mPtzCapabilities.containsKey(key)) 
				{
					int isActive = Integer.parseInt(mPtzCapabilities.get(key));
					if (isActive == 1)
					{
						if(mConnection.isLegacy())
						{
							key = "hydra.cam.count";
							int camCount = Integer.parseInt(mPtzCapabilities.get(key));
							// The protocol key is checked only when the reported camera count
							// exceeds this index. A protocol value of 1 means no PTZ, and any
							// other number means PTZ.
							if(camCount > mInfo.index)
							{
								key = String.format("hydra.stream.cam%d.protocol", mInfo.index);
								mInfo.canPTZ = Integer.parseInt(mPtzCapabilities.get(key))==1 ? false : true;
							}
						}
						else
						{
							String key2 = String.format("hydra.stream.stream%03d.pantiltzoom.type", mInfo.index);
							String val = mPtzCapabilities.get(key2);
							// Any pantiltzoom type other than the string "0" enables PTZ, and a
							// missing value disables it.
							if(val != null)
								mInfo.canPTZ=!(val.equals("0")) ? true : false;
							else
								mInfo.canPTZ = false;
						}						
					}
				}
			}
			catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(mInfo.canPTZ || mInfo.cameraType==HYStoredCameraInfo.CameraType.IP)
				Logger.LOGD(TAG, "Camera:" + mInfo.name + " has PTZ:" + mInfo.canPTZ + " IP:" +mInfo.cameraType);
			mInfo.isValid = true;
			mEventReceiver.OnCameraInfoReceived(this);
		}

		else if((Integer)handler.getTag() == cmdGetResolutions)
		{
			mResolutions = (HYSharedConfiguration)data;
			HYStringList resolutions = mResolutions.getStringListProperty("format_channel_1");
			// If format_channel_1 is absent, any earlier allowedResolutions list stays in place
			// for findClosestResolution.
			if(resolutions != null)
				mInfo.allowedResolutions = resolutions.getAllowedValues();

			requestPTZInfo(mConnection);
		}

		else if((Integer)handler.getTag() == cmdSetLiveStreamParameters)
		{
			Logger.LOGD(TAG, "set live stream quality");
			mEventReceiver.OnStreamQualitySet(this);
			// Set after the callback runs, so the receiver still sees mQualitySet as false during
			// OnStreamQualitySet.
			mQualitySet = true;
		}

		else if((Integer)handler.getTag() == cmdControlPTZ)
		{
			Logger.LOGD(TAG, "PTZ command performed, ID:" + handler.getCommandId());
		}
	}

	@Override
	public void OnCommandFailed(HYCommandHandler handler, int error)
	{
		if((Integer)handler.getTag() != null)
		{
			// A failure in any chain step ends the chain through OnCameraInfoError. The exception
			// is a resolution failure with error -3, which continues below instead.
			if((Integer)handler.getTag() == cmdGetInfo || (Integer)handler.getTag() == cmdGetPTZInfo
					|| ((Integer)handler.getTag() == cmdGetResolutions && error != -3))
			{
				if(mEventReceiver != null)
					mEventReceiver.OnCameraInfoError(this, error);
			}

			else if((Integer)handler.getTag() == cmdSetLiveStreamParameters)
			{
				// The failure is only logged; mQualitySet stays false, so calling setStreamQuality
				// again with the same value resends it.
				Logger.LOGE(TAG, "Failed to set live stream quality");
				return;
			}
			// Fall back to a default resolution list
			if((Integer)handler.getTag() == cmdGetResolutions && error == -3)
			{
				String default_rez = "176x144,176x120,352x288,352x240,528x384,528x320,704x288,704x240,704x576,704x480";
				mInfo.allowedResolutions = new ArrayList<String>(Arrays.asList(default_rez.split(",")));
				requestPTZInfo(mConnection);
			}

		}
	}

	/**
	 * Requires mCurrentQuality to be non-null; setStreamQuality sets it just before calling this.
	 */
	void performSetQuality()
	{
		Size size = findClosestResolution(mCurrentQuality.resolution);
		String resolution = size.toString();
		// Analog cameras get a named format instead of the size string, chosen by the first bound
		// that fits. For example, 352x240 gives "cif", while 704x480 passes no bound because 480
		// exceeds 288 and so gives "4cif".
		if (mInfo.cameraType == HYStoredCameraInfo.CameraType.Analog)
		{
			if (size.width <= 176 && size.height <= 144)
				resolution = "qcif";
			
			else if (size.width <= 352 && size.height <= 288)
				resolution = "cif";
			
			else if (size.width <= 528 && size.height <= 384)
				resolution = "dcif";
			
			else if (size.width <= 704 && size.height <= 288)
				resolution = "2cif";
			
			else
				resolution = "4cif";
		}
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put(HYSetLiveParams.HYLiveParamResolution, resolution);
		params.put(HYSetLiveParams.HYLiveParamFps, mCurrentQuality.fps);
		params.put(HYSetLiveParams.HYLiveParamQuality, mCurrentQuality.quality);

		HYSetLiveParams request = new HYSetLiveParams(mInfo.index, params);
		request.eventReceiver = this;
		request.SetTag(cmdSetLiveStreamParameters);
		request.start(mConnection);
	}

	/**
	 * Returns the allowed size whose surface() differs least from the wanted one. A null list
	 * returns wanted itself, zero sizes are ignored, and because the comparison is strict, the
	 * first of two equally close entries wins.
	 */
	Size findClosestResolution(Size wanted)
	{
        Size res = wanted;
		int currentSurface = Integer.MAX_VALUE;
		if(mInfo.allowedResolutions != null)
		{
			for (String rezStr: mInfo.allowedResolutions)
			{
				Size rez = new Size(rezStr);
				if (!rez.isZero())
				{
					if(Math.abs(rez.surface() - (wanted.surface())) < currentSurface)
                    {
						currentSurface = Math.abs(rez.surface() - (wanted.surface()));
						res = rez;
					}
				}
			}
		}
		return res;
	}


	public void switchCommand(HYControlCommand command, boolean newState)
	{
		// Delegates to the owning device and does nothing without one.
		if(mDevice != null)
			mDevice.swichtCommand(command, newState);
	}

	public List<HYControlCommand> getCameraCommands()
	{
		if(mDevice !=null)
			return mDevice.getCommands(mInfo.index);
		return null;
	}

	public int index()
	{
		return mInfo.index;
	}
	public String name()
	{
		return mInfo.name;
	}
	public boolean isAvailable()
	{
		return mInfo.isAvailable;
	}
	public boolean isDisabled()
	{
		return mInfo.isDisabled;
	}
	public boolean canPTZ()
	{
		return mInfo.canPTZ;
	}
	public boolean canAudioTransmit()
	{
		// Reads the device's fields directly: a PTT audio license and a nonzero audio port are
		// both needed.
		return (mDevice.mHasPTTAudioLicense && mDevice.mAudioPort!=0 );
	}
	
	public int getAudioTransmitPort()
	{
		return mDevice.mAudioPort;
	}
	
	public int getAudioTransmitProtocol()
	{
		return mDevice.mAudioType;
	}
	

	public boolean isAnalogCamera()
	{
		return mInfo.cameraType == HYStoredCameraInfo.CameraType.Analog;
	}

	public boolean isIPCamera()
	{
		return mInfo.cameraType == HYStoredCameraInfo.CameraType.IP;
	}

	/**
	 * While connected, the answer needs a user config, user rights and the PTZ right, and even
	 * then it is only as true as canPTZ. Disconnected, it falls back to cached canPTZ.
	 */
	public boolean ptzAllowed()
	{
		boolean res = true;
		if (mConnection!=null && mConnection.isConnected())
		{
			HYUserConfig uConfig = mConnection.getUserConfig();
			if (uConfig != null) {
				HYUserRights uRights = uConfig.getUserRights();
				if (uRights != null) {
					// 16: PTZ right
					if (uRights.userHasCameraRight(mConnection.getAddress().userId, index(), 16)) {
						res = mInfo.canPTZ;
					}
					else
						res = false;
				}
				else
					res = false;
			}
			else
				res = false;
		}
		else
			res = mInfo.canPTZ;

		return res;
	}

	/**
	 * Connected, any missing config or rights means false. Disconnected, the value cached in
	 * mInfo.liveStream by OnConnected is returned.
	 */
	public boolean liveStreamAllowed()
	{
		boolean res = true;
		if(mConnection!=null && mConnection.isConnected())
		{
			HYUserConfig uConfig = mConnection.getUserConfig();
			if(uConfig != null)
			{
				HYUserRights uRights = uConfig.getUserRights();
				if(uRights != null)
				{
					// 1: live stream right
					if(uRights.userHasCameraRight(mConnection.getAddress().userId, index(), 1))
						res = true;
					else
						res = false;
				}
				else
					res = false;
			}
			else
				res = false;
		}
		else
			res = mInfo.liveStream;

		return res;
	}

	/**
	 * Same pattern as liveStreamAllowed, but with cached recordView as the disconnected fallback
	 * and false as the starting value.
	 */
	public boolean recordViewAllowed()
	{
		boolean res = false;

		if(mConnection!=null && mConnection.isConnected())
		{
			HYUserConfig uConfig = mConnection.getUserConfig();
			if(uConfig != null)
			{
				HYUserRights uRights = uConfig.getUserRights();
				if(uRights != null)
				{
					// 2: record viewing right
					if(uRights.userHasCameraRight(mConnection.getAddress().userId, index(), 2))
						res = true;
					else
						res = false;
				}
				else
					res = false;
			}
			else
				res = false;
		}
		else
			res = mInfo.recordView;

		return res;
	}

	public void OnConnected(HydraConnection connection)
	{
		// Caches the right results in mInfo so they can be answered while disconnected, then
		// reloads the camera description on the given connection.
		mInfo.liveStream = liveStreamAllowed();
		mInfo.recordView = recordViewAllowed();

		requestCameraInfos(connection);
	}

	public void OnDisconnected(HydraConnection connection)
	{
		// With mConnection null, the address getters return null or -1, and right checks fall back
		// to cached mInfo values.
		mConnection = null;
	}
	public void OnConnectionInterrupted(HydraConnection connection)
	{
		Logger.LOGE(TAG, "Connection interrupted!");
		mConnection = null;
	}
	public void OnConnectionReestablished(HydraConnection connection)
	{
		Logger.LOGE(TAG, "Connection reestablished!");
		mConnection = connection;
	}
	public void OnConnectionFailed(HydraConnection connection) 
	{
		// A connection failure goes through the same error callback as failed info requests, with
		// the fixed code -100.
		mEventReceiver.OnCameraInfoError(this, -100);
	}
	public void OnCommunicationError(HydraConnection connection) 
	{
		Logger.LOGE(TAG, "Communication error!");
	}
	public void OnNotificationReceived(int Type, byte[] data) {}
	public void OnExceptionOccurred(Throwable cause) {}

	public HYConnectionAddress getAddress()
	{
		if(mConnection != null && mConnection.isConnected())
			return mConnection.getAddress();
		return null;
	}

	public String getConnectionIP()
	{
		if(mConnection!=null && mConnection.isConnected())
			return mConnection.getAddress().host;
		return null;
	}

	public int getConnectionControlPort()
	{
		if(mConnection!=null && mConnection.isConnected())
			return mConnection.getAddress().controlPort;
		return -1;
	}

	public int getConnectionRTSPPort()
	{
		if(mConnection != null && mConnection.isConnected())
			return mConnection.getAddress().rtspPort;
		return -1;
	}

	public boolean getIsConnected()
	{
		return mConnection!=null && mConnection.isConnected();
	}

	public String getUserId() {
		if(mConnection != null && mConnection.isConnected())
			return String.format("%d", mConnection.getAddress().userId);
		return null;
	}
	public String getPassword()
	{
		if(mConnection != null && mConnection.isConnected())
			return mConnection.getAddress().password;
		return null;
	}

	public HYDeviceController getDeviceController()
	{
		return mDevice;
	}



}
