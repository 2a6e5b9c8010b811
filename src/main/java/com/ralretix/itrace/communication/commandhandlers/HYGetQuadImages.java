package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.HydraConnection;

import java.nio.ByteBuffer;

// Requests the images of a quad for a camera
public class HYGetQuadImages extends HYCommandHandler
{
	int mCamera;
	long mQuadId;

	public HYGetQuadImages(int camera, long quadId)
	{
		mCommand = HYCommands.COMMAND_GETPICS;
		mCamera = camera;
		mQuadId = quadId;
	}

	@Override
	public void start(HydraConnection connection)
	{
		super.start(connection);

		// The quad id as 8 bytes
		byte[] bytes = ByteBuffer.allocate(8).putLong(mQuadId).array();

		// Set the bytes in the reversed order
		int j = 0;
		mData = new byte[bytes.length + 1];
		for (int i = bytes.length - 1; i >= 0; i--)
			mData[j++] = bytes[i];
		// The ninth byte carries the camera one-based, so camera 0 is sent as 1.
		mData[bytes.length] = (byte) ( mCamera + 1 );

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
