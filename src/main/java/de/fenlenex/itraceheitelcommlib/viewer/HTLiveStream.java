/*
 * Runs a camera live stream on a background thread and reports its frames to an HTLiveStreamEvents
 * receiver. startLiveStream stores the device, camera and quality, then starts the thread. The
 * thread connects through HTConnector, initialises the decoder and reads frames while the volatile
 * run flag is set. Each frame is delivered either as H.264 data or as a decoded Bitmap.
 * stopLiveStream clears the flag, joins the thread and disconnects the session.
 */
package de.fenlenex.itraceheitelcommlib.viewer;

import android.graphics.Bitmap;
import android.graphics.Point;

import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;

public class HTLiveStream {

	private static final String TAG = HTView.class.getSimpleName();

	private DraririxCameraInfo mCamera = null;
	private int mCameraIndex = -1;
	private HTViewQuality mQuality = null;
	private DraririxDeviceInfo mDevInfo = null;
	protected HTConnector mConnector = null;
	protected String sessionId;
	private HTLiveStreamEvents mEventReceiver = null;
	private HTLiveStreamThread thread;

	/**
	 * The flag is written on the caller's thread and read by the streaming thread, so volatile
	 * makes a cleared flag visible to the loop.
	 */
	protected volatile boolean run =false;

	/**
	 * @param mQuality the mQuality to set
	 */
	public void SetQuality(HTViewQuality mQuality) {
		// The device info is updated only once startLiveStream has stored one. An already created
		// connector keeps the quality it was built with.
		this.mQuality = mQuality;
		if (mDevInfo!=null) {
			mDevInfo.setQuality(mQuality);
		}
	}

	protected Point sourceImageSize = new Point();

	public HTLiveStream(HTLiveStreamEvents eventReceiver)
	{
		mEventReceiver = eventReceiver;
	}

	/**
	 * Builds a connector for the device's camera server from the quality, the camera id and its
	 * H.264 choice, then connects with the device's best web API version. Returns true once
	 * connect returns. A null connector, an IOException or a NullPointerException gives false.
	 */
	private boolean startStream() {
		mDevInfo.setQuality(mQuality);
		mDevInfo.setActiveCam(mCamera);
		mConnector = HTConnector.create(mDevInfo.getCamServer(), mQuality, mCamera.getId(), mCamera.isH264Stream());

		if (mConnector != null)
		{
			{
				try {
					sessionId = mConnector.connect(mDevInfo.getDeviceInformation().getBestWebapiVersion());
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Called from the stream thread after the loop ends; an IOException from disconnect is
	 * ignored.
	 */
	private void stopStream(){
		try {
			mConnector.disconnect(sessionId);
		} catch (IOException e) {

		}
	}

	public void startLiveStream(DraririxDeviceInfo devInfo, DraririxCameraInfo camera, HTViewQuality quality) throws ClientProtocolException, IOException
	{
		this.mDevInfo = devInfo;
		this.mCamera = camera;
		this.mQuality = quality;
		// A new thread is created for each start. run is set to true before start() so the loop
		// sees true on entry.
		thread = new HTLiveStreamThread();
		run = true;
		thread.start();
	}

	public void stopLiveStream()
	{
		// Clearing run lets the loop exit at its next check. The join then waits until the thread
		// has released its decoder and disconnected.
		run = false;
		boolean busy = true;
		if (thread != null) {
			// Keeps retrying the join after an interruption, so the method goes on only once the
			// thread has finished. OnLiveStreamStopped fires only after a successful join.
			while (busy) {
				try {
					thread.join();
					thread = null;
					busy = false;
					if (mEventReceiver != null)
						mEventReceiver.OnLiveStreamStopped();
				} catch (InterruptedException e) {
					busy = true;
				}
			}
		}

		// Runs after the thread has ended, whether or not it connected. A missing connector skips
		// the call, and every listed exception is swallowed.
		try {
			if (mConnector != null) {
				mConnector.disconnect(sessionId);
			}
		} catch (IllegalStateException e) {
		} catch (ClientProtocolException e) {
		} catch (SocketTimeoutException e) {
		} catch (IOException e) {
		}
	}

	public HTConnector getHTConnector() {
		return this.mConnector;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Counts the frames delivered in the current run. A value of 0 marks the next frame as the
	 * first, which triggers OnLiveStreamStarted.
	 */
	private int frameCounter = 0;

	public class HTLiveStreamThread extends Thread
	{
		private Bitmap ovl;
		private long start;

		@Override
		public void run() {
			// If the connect fails, the receiver gets OnDecodeError(3) and the thread ends without
			// setting up a decoder.
			if (startStream()) {

				mConnector.initDecoder(sessionId);
				frameCounter = 0;

				start = System.currentTimeMillis();

				while(run) {

					HTStreamResult res = null;
					try {
						// An interrupted read reports error code 2. A decoder failure reports code
						// 1 and also clears the connector's thread-started flag. Either way res
						// stays null and the loop keeps running.
						res = mConnector.readNextHTFrame();
					} catch (InterruptedException e) {
						if (mEventReceiver != null) {
							mEventReceiver.OnDecodeError(2);
						}
					} catch (HTDecoderException e) {
						mConnector.setThreadStarted(false);
						if (mEventReceiver != null) {
							mEventReceiver.OnDecodeError(1);
						}
					}

					if (res != null) {
						if (frameCounter == 0) {
							if (mEventReceiver != null) {
								mEventReceiver.OnLiveStreamStarted();
							}
						}

						// For H.264 frames, only the first buffer in h264Data is handed to the
						// receiver; other frames hand over the bitmap.
						if (res.isH264) {
							if (mEventReceiver != null) {
								mEventReceiver.OnStreamingItemReceived(res.h264Data.get(0));
							}
						} else {
							if (mEventReceiver != null) {
								mEventReceiver.OnBitmapDecoded(res.bitmap);
							}
						}
						frameCounter++;
					}

					// The 10 ms sleep and the yield pace the loop between reads; an interrupt
					// during the sleep is only logged.
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					yield();
				}

				// The decoder is released before the session is disconnected, in the reverse of
				// the start order.
				mConnector.deinitDecoder();

				stopStream();
			} else if (mEventReceiver != null) {
				mEventReceiver.OnDecodeError(3);
			}
		}
	}
}
