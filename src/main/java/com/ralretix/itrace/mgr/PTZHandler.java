package com.ralretix.itrace.mgr;

import android.os.Handler;

import com.ralretix.itrace.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Class to handle PTZ commands.
 * A command is only sent to the camera when camera, action or speed changed.
 * Two modes are supported:
 * 1. AutoStop
 *    Once repeated calls of PerformAction end (by not calling PerformAction for a
 *    certain time window), the camera is instructed automatically, to stop this action.
 * 2. noAutoStop
 *    In this mode the camera will continue the action until StopAction is called.
 *
 */
public class PTZHandler {

	private static final String TAG = "PTZH";

	Object mLock = new Object();
	ICamera.PTZAction mAction = ICamera.PTZAction.UNKNOWN;
	int mSpeed = 0;
	int mCommandPending = 0;
    ICamera mCamera = null;

    AtomicBoolean mPtzActive = new AtomicBoolean(false);

    /**
     * Created without a Looper argument, so the stop timer runs on the thread that constructs this
     * object, and that thread needs a Looper.
     */
    Handler mTimer = new Handler ();
    boolean mNoAutoStop = false;

    /**
     * Sends speed 0 for the last action to stop it. Resetting the action makes an identical
     * PerformAction be sent again.
     */
    Runnable timerRunnable = new Runnable () {
        @Override
        public void run() {
            synchronized (mLock) {
            	if (mCamera != null && mAction != ICamera.PTZAction.UNKNOWN) {
            		Logger.LOGI(TAG, "Request STOP (2) move:" + mAction.toString() );
            		mCamera.performPTZ(mAction, 0);
            		mAction = ICamera.PTZAction.UNKNOWN;
            	}
            }
        }
    };

	/**
	 * Perform an action, i.e. send command to camera.
	 * In case the auto stop is enabled, a timer will automatically trigger the camera to
	 * stop the action.
	 * @param speed : speed (-> zoom action)
	 */
	public void PerformAction(ICamera camera, ICamera.PTZAction actionNeeded, int speed) {
        synchronized (mLock) {
        	// Repeated calls with the same camera, action and speed send nothing and only re-arm
        	// the stop timer below. Camera and action must not be null.
        	if (mCamera != camera || mAction != actionNeeded || mSpeed != speed) {
	            Logger.LOGI(TAG, "Request move:" + actionNeeded.toString() + " speed:" + speed + " nas:" + mNoAutoStop);
	        	mCamera = camera;
	        	mAction = actionNeeded;
	        	mSpeed = speed;
	    		mCamera.performPTZ(mAction, mSpeed);
        	}
    		if (!mNoAutoStop) {
    			// Re-arming means the stop fires 200 ms after the last call. To keep the camera
    			// moving, callers must call more often than that.
    			mTimer.removeCallbacks(timerRunnable);
    			mTimer.postDelayed(timerRunnable, 200);
    		}
        }
	}

	/**
	 * Enable/disable auto stop mode.
	 * @param noAutoStop if true disable AutoSTOP
	 */
	public void SetAutoRetrigger(boolean noAutoStop) {
        synchronized (mLock) {
            Logger.LOGI(TAG, "Request noAutoSTOP:" + noAutoStop);
            // A stop timer that is already posted still fires after switching to noAutoStop.
            mNoAutoStop = noAutoStop;
        }
	}

	/**
	 * Stop an action. This only has an effect while the auto stop mode is disabled,
	 * otherwise the timer stops the action.
	 */
	public void StopAction() {
    	// In auto stop mode this does nothing, because the timer sends the stop.
    	if(mNoAutoStop && mCamera != null && mAction != ICamera.PTZAction.UNKNOWN) {
    		Logger.LOGI(TAG, "Request STOP (1) move:" + mAction.toString() );
    		mCamera.performPTZ(mAction, 0);
    		mAction = ICamera.PTZAction.UNKNOWN;
    	}
	}

}
