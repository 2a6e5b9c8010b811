/*
 * Switches cameras on the VM22A by sending the camera id as a one-byte payload with priority set,
 * and forwards the raw reply to eventReceiver. start logs the request before the base start
 * assigns the command id.
 */
package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HYCommands;
import com.ralretix.itrace.communication.HydraConnection;
import com.ralretix.itrace.util.Logger;

// Executes the command for switching the cameras on the VM22A
public class HYVM22ASwitchHandler extends HYCommandHandler
{
    private int mCamera;

    private static final String TAG = "HVM22A";

    // Constructor, with the camera id
    public HYVM22ASwitchHandler(int camera)
    {
        mCamera = camera;
    }

    @Override
    public void start(HydraConnection connection)
    {
        Logger.LOGI(TAG, "perform switch for:" + mCamera);
        super.start(connection);
        mIsPriority = true;
        mData = new byte[1];
        // The cast keeps only the low eight bits of the camera id, so ids above 255 wrap: 257 is
        // sent as 1.
        mData[0] = (byte) mCamera;

        // Set the command to be executed
        mCommand = HYCommands.COMMAND_VM22A;
        connection.PerformCommand(this);
    }

    @Override
    public boolean handleResponse(byte[] response)
    {
        Logger.LOGI(TAG, "Received response");
        if (eventReceiver != null)
            eventReceiver.OnCommandProcessed(this, response);

        return true;
    }
}
