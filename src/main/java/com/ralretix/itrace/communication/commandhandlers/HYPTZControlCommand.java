/*
 * Sends a pan/tilt/zoom step for a camera as a four-byte payload of camera, command, speed and a
 * zero byte. The constructor clamps the speed and sets removeSameHandlers, and start marks the
 * command as priority before queuing it.
 */
package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.HydraConnection;
import com.ralretix.itrace.util.Logger;

// Executes a PTZ command
public class HYPTZControlCommand extends HYCommandHandler
{
	int mCamera = 0;
	int mPtzCommand = 0;
	int mPtzSpeed = 0;
	private static final String TAG = "HYPTZ";

	// Constructor, with the camera id, command id and speed
	public HYPTZControlCommand(int cameraId, int commandId, int speed)
	{
		this.setRemoveSameHandler(true);

		mCamera = cameraId;
		mPtzCommand = commandId;
		mPtzSpeed = speed;

		// Speed is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
		if (mPtzSpeed > 100)
			mPtzSpeed = 100;
		if (mPtzSpeed < 0)
			mPtzSpeed = 0;
	}

	@Override
	public void start(HydraConnection connection)
	{
		super.start(connection);
		mIsPriority = true;
		mData = new byte[4];
		mData[0] = (byte) mCamera;
		mData[1] = (byte) mPtzCommand;
		mData[2] = (byte) mPtzSpeed;
		mData[3] = 0;

		// Set the command to be executed
		mCommand = HYCommands.COMMAND_PANTILTZOOM;
		connection.PerformCommand(this);
		Logger.LOGI(TAG, "Perform PTZ:" + mPtzCommand + " S:" + mPtzSpeed);
	}

	@Override
	public boolean handleResponse(byte[] response)
	{
		if (eventReceiver != null)
			eventReceiver.OnCommandProcessed(this, response);

		return true;
	}
}
