/*
 * Shows a camera's live stream in an inflated layout and passes the camera's events on to two
 * optional listeners. StartStreamWithCamera makes this view the camera's event handler, starts the
 * stream and starts a watchdog thread. Frames arrive on the camera's callback thread and are shown
 * on the UI thread, where snapshot requests and the frame rate are also handled. If no start event
 * interrupts the watchdog within about 20 seconds, or the camera reports a timeout or error, a
 * delayed restart is posted to a main-thread handler. After ten watchdog expiries with no start
 * event in between, the receiver is told the stream failed for good, and StopStream cancels the
 * watchdog and pending restarts before stopping the camera.
 */
package com.ralretix.adpro.itrace.compoundviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretix.adpro.itrace.R;
import com.ralretix.itrace.communication.data.Size;
import com.ralretix.itrace.mgr.ICamera;
import com.ralretix.itrace.mgr.ICameraEvents;
import com.ralretix.itrace.ui.layout.FixedAspectRatioFrameLayout;
import com.ralretix.itrace.util.Logger;

/**
 * A view displaying the live stream of a camera, with an index label.
 */
public class LiveView extends LinearLayout implements ICameraEvents {
    public static final String TAG = "LIVEVIEWTAG";

    private ICamera mCamera = null;
    private ICameraEvents mCameraEventsHandler = null;
    private ILiveViewEvents mEventsReceiver = null;

    /**
     * Size of the last frame shown; both stay -1 until the first frame arrives, and getImageSize
     * reports them as they are.
     */
    private int mImgWidth = -1;
    private int mImgHeight = -1;

    private ImageView mPlaybackView;

    private ImageCanvas mImageCanvas;
    private SurfaceHolder mSurfaceHolder;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private TextView mLabel;
    private TextView mDebug;

    private View mRootView;

    /**
     * Counts the buffer-overflow events the camera reports once StartStreamWithCamera turns on
     * overflow detection.
     */
    private int mBufferOverflow = 0;
    private GestureDetector mGestureDetecture;
    /**
     * Identifier handed back through OnDoubleTapOnView; it stays -1 until setEventsReceiver is
     * called.
     */
    private int mId = -1;

    /**
     * Set by requestSnapshot and cleared on the UI thread once the next displayed frame has been
     * handed over.
     */
    private boolean mRequestSnapshot = false;

    ICamera.LiveStreamQuality mQuality;
    /**
     * Bound to the main looper, so delayed restarts run on the UI thread.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper()); // restarts after errors; StopStream() drops those pending

    /**
     * mStartTime is -1 until the first frame after a start, mFrameCount counts the frames shown
     * since then, and mImageFPS is derived from both when a frame is shown.
     */
    private long mStartTime;
    private long mFrameCount;
    private float mImageFPS;
    private Context mContext;

    public LiveView(Context context) {
        super(context);
        mContext = context;
        initializeViews(context);
    }

    public LiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initializeViews(context);
    }

    public LiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initializeViews(context);
    }

    /**
     * Only sets a flag: the next displayed frame goes out through OnImageSnapshot, and several
     * requests made before that frame result in one snapshot.
     */
    public void requestSnapshot() {
        this.mRequestSnapshot = true;
    }

    public void setEventsReceiver(ILiveViewEvents _receiver, int _id) {
        mEventsReceiver = _receiver;
        mId = _id;

    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children to this LinearLayout,
        // and the returned root is this view itself.
        mRootView = inflater.inflate(R.layout.multi_view_view, this);

        mPlaybackView = (ImageView) mRootView.findViewById(R.id.LivePlaybackView);

        mLabel = (TextView) mRootView.findViewById(R.id.txtIndex);
        // Stays hidden until setLabelVisibility shows it; StartStreamWithCamera sets its text to
        // the camera name.
        mLabel.setVisibility(INVISIBLE);

        mGestureDetecture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture; without it the detector does not get the
                // later events it needs to recognise a double tap.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d("LiveView-Split", "onDoubleTapEvent");
                if (mEventsReceiver != null) {
                    // Reports the id given to setEventsReceiver, or -1 if none was set.
                    mEventsReceiver.OnDoubleTapOnView(mId);
                }
                return super.onDoubleTap(e);
            }

        });

        mPlaybackView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return mGestureDetecture.onTouchEvent(event);
            }
        });
    }

    public void setDebugLabelVisibility(int visibility) {
    }

    public void setLabelVisibility(int visibility) {
        mLabel.setVisibility(visibility);
    }

    public float getImageFPS() {
        return mImageFPS;
    }

    public Size getImageSize() {
        return new Size(mImgWidth, mImgHeight);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Replaces any running stream. StopStream first cancels the watchdog and pending restarts and
     * stops the previous camera, then the counters and handler are reset for the new camera;
     * consecutiveRestarts is reset only by a start event, not here.
     */
    public void StartStreamWithCamera(final ICamera cam,
                                      ICamera.LiveStreamQuality quality, ICameraEvents handler) {
        StopStream();

        restarts = 0;

        mQuality = quality;
        mStartTime = -1;
        mFrameCount = 0;
        mCameraEventsHandler = handler;
        mCamera = cam; // stopped by StopStream() even before it has started

        // From here on, the camera's callbacks reach this view, which forwards them to handler and
        // to the events receiver.
        cam.setCameraEventHandler(LiveView.this);

        cam.setEnableOverflowDetection(true);

        // A camera with dynamic quality gets a frame rate and a quality factor picked from
        // quality, with 25 and 60 kept for any value not listed; for example, MEDIUM asks for 12
        // and 60. The requested size is the image view's current size, which Android reports as 0
        // before layout.
        if (cam.canSetDynamicQuality()) {
            int fps = 25;
            int qf = 60;
            switch (quality) {
                case LOW:
                    fps = 6;
                    qf = 40;
                    break;
                case MEDIUM:
                    fps = 12;
                    qf = 60;
                    break;
                case HIGH:
                    fps = 25;
                    qf = 75;
                    break;
            }
            cam.startLiveStream(mPlaybackView.getWidth(), mPlaybackView.getHeight(), fps, qf);
        } else
            cam.startLiveStream(mQuality);

        // Unless OnStreamStarted or StopStream interrupts it first, the watchdog schedules a
        // restart after about 20 seconds.
        startTimeoutThread(cam);

        mLabel.setText(cam.getName());

        mPlaybackView.setVisibility(View.VISIBLE);

    }

    public void StopStream() {
        // a stream stopped before it started is not to be restarted
        if (restartTimeoutThread != null) {
            // The interrupt ends the watchdog's sleep loop, so that thread neither restarts the
            // stream nor reports a permanent failure.
            restartTimeoutThread.interrupt();
            restartTimeoutThread = null;
        }
        refreshHandler.removeCallbacksAndMessages(null);
        if (mCamera != null) {
            mPlaybackView.setVisibility(View.INVISIBLE);

            mCamera.stopLiveStream();
        }
    }

    /**
     * Needs a camera from an earlier StartStreamWithCamera or start event; while mCamera is null
     * this throws a NullPointerException.
     */
    public void SetQuality(ICamera.LiveStreamQuality quality) {
        mCamera.setQuality(quality);
    }

    /**
     * Stores the frame size only when it differs from the stored one, so getImageSize follows the
     * latest frame.
     */
    private void checkImageRatio(int width, int height) {
        if (mImgWidth == width && mImgHeight == height)
            return;

        FixedAspectRatioFrameLayout layout = (FixedAspectRatioFrameLayout) mRootView.findViewById(R.id.LiveVideoOutput);

        mImgHeight = height;
        mImgWidth = width;
    }

    @Override
    public void OnStreamBufferOverflow(ICamera camera) {
        mBufferOverflow++;
    }

    @Override
    public void OnStreamingItemReceived(final ICamera camera, ICameraEvents.EStreamingType item, final ICameraEvents.StreamingData streamingData) {
        if (getContext() == null)
            return;
        switch (item) {
            default:
                break;

            case HT_FRAME:
            case FT2_H264:
                final Bitmap bitmapToShow = streamingData.bitmap;
                camera.getFrameFrate();
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmapToShow != null) {
                            checkImageRatio(bitmapToShow.getWidth(), bitmapToShow.getHeight());

                            // A pending snapshot gets this same bitmap object, and the flag is
                            // cleared even when no receiver is set, so the request is not kept for
                            // a later frame.
                            if (mRequestSnapshot) {

                                if (mEventsReceiver != null)
                                    mEventsReceiver.OnImageSnapshot(bitmapToShow);

                                mRequestSnapshot = false;
                            }

                            //show image
                            mPlaybackView.setImageBitmap(bitmapToShow);

                            // The rate is frames counted divided by whole seconds since the first
                            // frame. For example, with 50 frames counted and 2.4 s elapsed,
                            // sec_running is 2 and the rate is 25. Within the first second the
                            // integer division gives 0 and the rate is left as it was.
                            if (mStartTime == -1) {
                                mStartTime = System.currentTimeMillis();
                            } else {
                                long sec_running = (System.currentTimeMillis() - mStartTime) / 1000;
                                if (sec_running > 0)
                                    mImageFPS = (float) mFrameCount / (float) sec_running;
                            }
                            mFrameCount++;
                        }
                    }
                });
                break;
        }

        if (mCameraEventsHandler != null) {
            mCameraEventsHandler.OnStreamingItemReceived(camera, item, streamingData);
        }
    }

    @Override
    public void OnStreamStarted(ICamera camera) {
        // reset restart timeout thread
        consecutiveRestarts = 0;
        if (restartTimeoutThread != null) {
            Logger.LOGE(TAG, "Camera restarted");
            restartTimeoutThread.interrupt();
            restartTimeoutThread = null;
        }
        // The camera that reported the start becomes the one StopStream and SetQuality act on.
        mCamera = camera;

        if (mCameraEventsHandler != null) {
            mCameraEventsHandler.OnStreamStarted(camera);
        }

        if (mEventsReceiver != null) {
            mEventsReceiver.OnStreamStarted(camera);
        }
    }

    /**
     * Watchdog of the latest start or restart. restarts counts restarts run since
     * StartStreamWithCamera, and consecutiveRestarts counts watchdog expiries since the last start
     * event.
     */
    private Thread restartTimeoutThread;
    private int restarts;
    private int consecutiveRestarts;

    private void startTimeoutThread(final ICamera cam) {
        restartTimeoutThread = new Thread() {
            @Override
            public void run() {
                Logger.LOGI(TAG, "Start Timeout Thread started");

                final int waitSeconds = 20;
                final int sleepMillis = 1000;
                int count = 0;
                try {
                    // Twenty one-second sleeps give about 20 s; an interrupt lands in the sleep
                    // and skips the restart logic.
                    do {
                        sleep(sleepMillis);
                    } while (++count < waitSeconds);

                    Logger.LOGE(TAG, "Stream not started after " + waitSeconds + "s!");

                    // The counter goes up before the test, so expiries 1 to 9 each schedule a
                    // restart and the 10th reports permanent failure; this thread schedules no
                    // further restart after that.
                    if (++consecutiveRestarts < 10) {
                        restartStream(cam);
                    } else {
                        Logger.LOGE(TAG, "Restart for camera " + cam.getName() + " permanently failed!");
                        if (mEventsReceiver != null) {
                            // Runs on this background thread, not on the UI thread.
                            mEventsReceiver.OnStreamPermanentlyFailed(cam);
                        }
                    }
                } catch (InterruptedException e) {
                    // count is the number of one-second sleeps completed before the interrupt.
                    Logger.LOGI(TAG, "Start Timeout Thread interrupted, stream started after " + count + " cycles");
                }
                Logger.LOGI(TAG, "Start Timeout Thread stopped");
            }
        };
        restartTimeoutThread.start();
    }

    private void restartStream(final ICamera cam) {
        // Runs 500 ms later on the main looper, and StopStream removes it if it has not run yet.
        // The restart uses the quality-level overload of startLiveStream, not the frame-rate and
        // quality-factor form, and arms a new watchdog whose reference replaces the stored one.
        refreshHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                cam.startLiveStream(mQuality);
                startTimeoutThread(cam);

                restarts++;
            }
        }, 500);
    }

    @Override
    public void OnStreamTimeout(ICamera camera) {
        if (mCameraEventsHandler != null) {
            mCameraEventsHandler.OnStreamTimeout(camera);
        }

        if (mEventsReceiver != null)
            mEventsReceiver.OnStreamTimeout(camera);

        Logger.LOGE(TAG, "Stream timeout for camera " + camera.getName());
        restartStream(camera);
    }

    @Override
    public void OnStreamError(ICamera camera) {
        if (mCameraEventsHandler != null) {
            mCameraEventsHandler.OnStreamError(camera);
        }

        if (mEventsReceiver != null) {
            mEventsReceiver.OnStreamError(camera);
        }

        Logger.LOGE(TAG, "Stream timeout for camera " + camera.getName());
        restartStream(camera);
    }

    @Override
    public void OnAudioTransmitStarted(ICamera camera) {
        if (mCameraEventsHandler != null) {
            mCameraEventsHandler.OnAudioTransmitStarted(camera);
        }
    }

    @Override
    public void OnAudioTransmitStopped(ICamera camera) {
        if (mCameraEventsHandler != null) {
            mCameraEventsHandler.OnAudioTransmitStopped(camera);
        }
    }

    @Override
    public void OnAudioTransmitFailed(ICamera camera, String error) {
        if (mCameraEventsHandler != null) {
            mCameraEventsHandler.OnAudioTransmitFailed(camera, error);
        }
    }

}
