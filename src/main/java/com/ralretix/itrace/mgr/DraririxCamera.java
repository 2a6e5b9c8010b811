/*
 * Presents one camera, described by device and camera info, through the ICamera interface. A live
 * stream runs on an HTLiveStreamThread, which creates an HTConnector and reads frames while the
 * shared run flag is set. H.264 payloads are decoded by an ffmpeg decoder into an RGB_565 bitmap,
 * and other frames pass on the connector's own bitmap; each one goes to the ICameraEvents handler
 * and updates StreamInformation. The synchronized start and stop methods toggle run and join the
 * thread, and a quality change restarts the stream on a helper thread. PTZ commands go through the
 * connector on short-lived threads once its thread has started.
 */
package com.ralretix.itrace.mgr;

import android.graphics.Bitmap;
import android.util.Log;

import com.ralretix.itrace.codec.video.ffmpegH264Decoder;
import com.ralretix.itrace.mgr.data.HTImageHeader;
import com.ralretix.itrace.streaming.StreamInformation;

import de.fenlenex.itraceheitelcommlib.audio.LiveAudioThread;
import de.fenlenex.itraceheitelcommlib.domain.DraririxCameraInfo;
import de.fenlenex.itraceheitelcommlib.viewer.CameraSource;
import de.fenlenex.itraceheitelcommlib.viewer.HTConnector;
import de.fenlenex.itraceheitelcommlib.viewer.HTDecoderException;
import de.fenlenex.itraceheitelcommlib.viewer.HTStreamResult;
import de.fenlenex.itraceheitelcommlib.viewer.HTViewQuality;
import de.fenlenex.itraceheitelcommlib.viewer.DraririxDeviceInfo;
import de.fenlenex.itraceheitelcommlib.viewer.PTZMove;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of abstraction layer for devices and cameras
 */
public class DraririxCamera implements ICamera {
    private final static String TAG = DraririxCamera.class.getSimpleName();
    /**
     * Read only by liveStreamAllowed.
     */
    private static final boolean H264SUPPORTED = true;

    private DraririxCameraInfo draririxCameraInfo;
    private DraririxDeviceInfo draririxDeviceInfo;
    /**
     * Taken from the device info at construction and passed to decoder init, PTZ calls and the
     * audio thread.
     */
    private String sessionId = "";
    /**
     * Reset to zero when a stream thread starts; OnStreamStarted fires for a frame carrying image
     * data only while it is still zero.
     */
    private int frameCounter;
    private ICameraEvents cameraEvents;
    private StreamInformation streamInfo = new StreamInformation();
    /**
     * Replaced by each stream thread in startStream and null until the first stream starts, which
     * is why the PTZ methods check it before use.
     */
    protected HTConnector mConnector = null;
    private LiveAudioThread audioThread;
    /**
     * Shared between caller threads and the stream thread; the read loop ends once this is
     * cleared.
     */
    private boolean run = false;
    /**
     * One decoder instance is kept for the camera's whole lifetime and reused across stream
     * restarts.
     */
    private ffmpegH264Decoder mFFDec = new ffmpegH264Decoder(1);
    /**
     * Last SPS/PPS bytes given to the decoder; each frame header is compared against it so
     * parameter sets are fed only when they differ.
     */
    private byte[] currentSPSPPS = null;
    /**
     * Set again on every start; until a header with FrameType 5 arrives, H.264 frames are dropped
     * without reaching the decoder.
     */
    boolean waitForIFrame = true;
    /**
     * Output byte array and bitmap are reused between frames and reallocated only when the decoded
     * width or height changes.
     */
    byte[] imgBuffer = null;
    Bitmap imgBitmap = null;
    private boolean mUpdateImageSize = false;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Grows by 40 for every frame fed after the first I-frame; it is not reset when the stream
     * restarts.
     */
    private long presentationTime = 0;
    /**
     * Read by getDraririxQuality when the connector is created, so a new value takes effect only
     * on the next stream start.
     */
    private ICamera.LiveStreamQuality liveStreamQuality = ICamera.LiveStreamQuality.MEDIUM;
    /**
     * Last move sent, used by performPTZ to suppress repeated commands in the same direction.
     */
    private PTZMove mCurrentMove = PTZMove.STOP;
    private HTLiveStreamThread thread;

    public DraririxCamera(DraririxDeviceInfo htDevInfo, DraririxCameraInfo htCamInfo) {
        this.draririxDeviceInfo = htDevInfo;
        this.draririxCameraInfo = htCamInfo;
        this.sessionId = htDevInfo.getSessionId();
    }

    @Override
    public void setEnableOverflowDetection(boolean detect) {

    }

    @Override
    public boolean canSetDynamicQuality() { return false; }

    @Override
    public void setQuality(int width, int height, int frameRate, int interval) {

    }

    /**
     * Always returns false, so a stream can only be started through the quality-based overload.
     */
    @Override
    public boolean startLiveStream(int width, int height, int frameRate, int interval) {
        return false;
    }

    private boolean startStream() {
        // Quality is read here from the liveStreamQuality field, not from the argument given to
        // startLiveStream, so a restart picks up whatever setQuality stored.
        mConnector = HTConnector.create(draririxDeviceInfo.getCamServer(), getDraririxQuality(), draririxCameraInfo.getId(), draririxCameraInfo.isH264Stream());
        return true;
    }

    private void stopStream() {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isAnalogCamera() {
        return true;
    }

    @Override
    public boolean liveStreamAllowed() {
        if (draririxCameraInfo.isH264Stream() && !H264SUPPORTED) {
        }
        return true;
    }

    @Override
    public boolean recordViewAllowed() {
        return false;
    }

    @Override
    public synchronized boolean startLiveStream(ICamera.LiveStreamQuality quality) {
        Log.i(TAG, "startLiveStream called for camera " + draririxCameraInfo.getId());
        stopLiveStream(); // a stream still running is stopped first, as one flag runs them all
        // Cleared so the new stream waits for an I-frame before decoding.
        this.waitForIFrame = true;
        thread = new HTLiveStreamThread(this);
        // Must come after stopLiveStream, which clears the flag, and before thread.start, so the
        // new thread's loop condition holds.
        run = true;
        thread.start();
        return true;
    }

    @Override
    public synchronized void stopLiveStream() {
        Log.d(TAG,"Stopping live stream");
        // Audio playback is stopped before the video thread is ended.
        stopAudioPlayback();
        run = false;
        boolean retry = true;
        if (thread != null) {
            // The join is retried after each interrupt until the thread has really ended; only
            // then is the reference cleared.
            while (retry) {
                try {
                    thread.join();
                    thread = null;
                    retry = false;
                    Log.d(TAG,"Stopped live stream");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setCameraEventHandler(ICameraEvents eventHandler) {
        cameraEvents = eventHandler;
    }

    @Override
    public void setQuality(ICamera.LiveStreamQuality q) {
        liveStreamQuality = q;
        // With no live thread the new quality is only stored and applies at the next start.
        if (this.thread != null && this.thread.isAlive()) {
            // The restart runs on its own thread, so this caller does not block on the join inside
            // stopLiveStream.
            RestartHTLiveStreamThread t = new RestartHTLiveStreamThread(this);
            t.start();
        }
    }

    @Override
    public boolean canSetQuality() {
        // True when no camera info is set or the camera's source is anything other than IPCAMERA.
        return draririxCameraInfo == null || draririxCameraInfo.getSource() != CameraSource.IPCAMERA;
    }

    @Override
    public ICamera.LiveStreamQuality getQuality() {
        return liveStreamQuality;
    }

    @Override
    public boolean hasPTZ() {
        return draririxCameraInfo.isPtz();
    }

    @Override
    public boolean needsAutoRetrigger() {
        return false;
    }

    @Override
    public void gotoPTZPreset(final int p) {
        // Sent only once the connector exists and its thread has started; otherwise the request is
        // dropped silently.
        if (mConnector != null && mConnector.isThreadStarted()) {
            Thread t = new Thread() {
                public void run() {
                    try {
                        // The index is sent one higher: preset 0 from ptzPresets, named "Preset
                        // 1", goes to the device as 1.
                        mConnector.setPTZPreset(sessionId, draririxCameraInfo, p + 1);
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to perform PTZ");
                    }
                }
            };
            t.start();
        }
    }

    @Override
    public void performPTZ(PTZAction action, int speed) {
        if (mConnector != null && mConnector.isThreadStarted()) {
            PTZMove move = PTZMove.STOP;
            // A speed of zero or less, or the UNKNOWN action, leaves the move at STOP.
            if (speed > 0) {
                switch (action) {
                    case DOWN:
                        move = PTZMove.DOWN;
                        break;
                    case UP:
                        move = PTZMove.UP;
                        break;
                    case LEFT:
                        move = PTZMove.LEFT;
                        break;
                    case RIGHT:
                        move = PTZMove.RIGHT;
                        break;
                    case ZOOMIN:
                        move = PTZMove.ZOOMIN;
                        break;
                    case ZOOMOUT:
                        move = PTZMove.ZOOMOUT;
                        break;
                }
            }
            // STOP is always sent, while any other move is sent only when it differs from the last
            // one, so two calls for UP at speed 5 issue one command.
            if (move == PTZMove.STOP || move != mCurrentMove) {
                mCurrentMove = move;
                final PTZMove m = move;
                Thread t = new Thread() {
                    public void run() {
                        try {
                            mConnector.setPTZMove(sessionId, draririxCameraInfo, m, true);
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to perform PTZ");
                        }
                    }
                };
                t.start();
            }
        }
    }

    @Override
    public boolean hasAudioPlayback() {
        // Audio playback depends only on the user's live-audio permission on the device.
        return draririxDeviceInfo.getUserPermissions().isLiveAudio();
    }

    @Override
    public boolean hasAudioTransmit() {
        return false;
    }

    @Override
    public String getName() {
        return draririxCameraInfo.getName();
    }

    @Override
    public String getDeviceName() {
        return draririxDeviceInfo.getDeviceInformation().getName();
    }

    @Override
    public int getIndex() {
        return draririxCameraInfo.getId();
    }

    @Override
    public boolean cmsPriorityActive() {
        return false;
    }

    @Override
    public ICamera.AudioCodecInformation getAudioPlaybackCodecInformation() {
        return null;
    }

    @Override
    public boolean startAudioPlayback() {
        // Each call starts a new audio thread on whatever connector and session are current.
        audioThread = new LiveAudioThread(mConnector, sessionId);
        audioThread.start();
        return true;
    }

    @Override
    public void stopAudioPlayback() {
        if (audioThread != null) {
            audioThread.stopAudio();
        }
    }

    @Override
    public boolean startAudioTransmit() {
        return false;
    }

    @Override
    public void stopAudioTransmit() {
    }

    @Override
    public boolean knowsBitAndFrameRate() {
        return true;
    }

    @Override
    public float getBitrate() {
        return streamInfo.getBitRate();
    }

    @Override
    public float getFrameFrate() {
        return streamInfo.getFrameRate();
    }

    @Override
    public boolean knowsResolution() {
        return true;
    }

    @Override
    public int getResolutionX() {
        return streamInfo.getWidth();
    }

    @Override
    public int getResolutionY() {
        return streamInfo.getHeight();
    }

    @Override
    public StreamInformation getStreamInformation() {
        return streamInfo;
    }

    public DraririxCameraInfo getDraririxCameraInfo() {
        return draririxCameraInfo;
    }

    public void setDraririxCameraInfo(DraririxCameraInfo draririxCameraInfo) {
        this.draririxCameraInfo = draririxCameraInfo;
    }

    private static boolean isImageRangeInFrame(HTImageHeader header, int frameLength) {
        // Checks that offset plus size fits in the frame, written as a subtraction so the sum
        // cannot overflow int; for a frame of 1000 bytes and an image of 200, offset 800 passes
        // and offset 801 fails.
        return header.OffsetToImageData >= 0 && header.ImageSize >= 0
                && header.OffsetToImageData <= frameLength - header.ImageSize;
    }

    private HTViewQuality getDraririxQuality() {
        HTViewQuality quality;
        // LOW maps to POOR, HIGH maps to BEST, and every other value maps to MEDIUM.
        switch(liveStreamQuality) {
            case LOW: quality = HTViewQuality.POOR; break;
            case MEDIUM: quality = HTViewQuality.MEDIUM; break;
            case HIGH: quality = HTViewQuality.BEST; break;
            default: quality = HTViewQuality.MEDIUM; break;
        }
        return quality;
    }

    /**
     * Stream worker that owns the read-decode-dispatch loop; it reads and writes the outer
     * camera's decoder, buffers and counters directly.
     */
    public class HTLiveStreamThread extends Thread {
        private long start;
        ICamera camera = null;
        private Bitmap ovl;

        public HTLiveStreamThread(ICamera cam) {
            this.camera = cam;
        }

        public void run() {
            if (startStream()) {
                Log.i(TAG, "startStream ok, now calling initDecoder with " + sessionId);
                // The decoder is initialised with the session id before any frame is read.
                mConnector.initDecoder(sessionId);
                frameCounter = 0;
                start = System.currentTimeMillis();
                while (run) {
                    HTStreamResult res = null;
                    try {
                        // An InterruptedException is reported and the loop continues; an
                        // HTDecoderException also marks the connector thread as stopped, so the
                        // next empty read ends the loop.
                        res = mConnector.readNextHTFrame();
                    } catch (InterruptedException e) {
                        if (cameraEvents != null) {
                            cameraEvents.OnStreamError(camera);
                        }
                    } catch (HTDecoderException e) {
                        if (cameraEvents != null) {
                            cameraEvents.OnStreamError(camera);
                        }
                        mConnector.setThreadStarted(false);
                    }
                    if (res != null) {
                        if ((res.bitmap != null || res.h264Data != null) && frameCounter == 0 && cameraEvents != null) {
                            cameraEvents.OnStreamStarted(camera);
                        }
                        if (cameraEvents != null) {
                            ICameraEvents.StreamingData d = new ICameraEvents.StreamingData();
                            if (res.isH264) {
                                // Only the first element of the H.264 data list is decoded.
                                byte[] frameData = res.h264Data.get(0);
                                HTImageHeader header = HTImageHeader.getHeader(frameData);
                                // A missing header, or an image range outside the frame, makes the
                                // whole frame be skipped.
                                if (header != null && isImageRangeInFrame(header, frameData.length)) {
                                    // decoding starts with the first I-frame
                                    if (waitForIFrame && header.FrameType == 5) {
                                        waitForIFrame = false;
                                    }
                                    if (!waitForIFrame) {
                                        // feed SPS/PPS to the decoder whenever they change
                                        if (currentSPSPPS == null || !Arrays.equals(currentSPSPPS, header.SPSPPS)) {
                                            // A separate copy is stored so the comparison does not
                                            // depend on the header's own array.
                                            currentSPSPPS = new byte[header.SPSPPS.length];
                                            System.arraycopy(header.SPSPPS, 0, currentSPSPPS, 0, header.SPSPPS.length);
                                            ByteBuffer buffer = ByteBuffer.allocateDirect(currentSPSPPS.length);
                                            buffer.clear();
                                            buffer.put(currentSPSPPS, 0, currentSPSPPS.length);
                                            // Parameter sets are fed with timestamp 0, ahead of
                                            // the image data they belong to.
                                            mFFDec.consumeNalUnitsFromDirectBuffer(buffer, currentSPSPPS.length, 0);
                                        }
                                        // The image bytes at OffsetToImageData, ImageSize long,
                                        // are copied into a fresh direct buffer for each frame.
                                        ByteBuffer imgbuffer = ByteBuffer.allocateDirect(header.ImageSize);
                                        imgbuffer.clear();
                                        imgbuffer.put(res.h264Data.get(0), header.OffsetToImageData, header.ImageSize);
                                        mFFDec.consumeNalUnitsFromDirectBuffer(imgbuffer, header.ImageSize, presentationTime);
                                        // The decoder may not have a picture ready after a given
                                        // input; nothing is emitted then, but presentationTime
                                        // still advances.
                                        if (mFFDec.isFrameReady()) {
                                            Log.d(TAG, "Decoded image of type:" + header.FrameType);
                                            {
                                                int imgSize = mFFDec.getOutputByteSize();
                                                if (imgSize > 0) {
                                                    if (mVideoHeight != mFFDec.getHeight() || mVideoWidth != mFFDec.getWidth() || imgBuffer == null) {
                                                        mVideoHeight = mFFDec.getHeight();
                                                        mVideoWidth = mFFDec.getWidth();
                                                        imgBuffer = new byte[imgSize];
                                                        imgBitmap = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.RGB_565);
                                                    }
                                                    mFFDec.decodeFrameToByteArray(imgBuffer);
                                                    // Wrapping limits the pixel copy to exactly imgSize
                                                    // bytes of the reused array.
                                                    Buffer pixelBuffer = ByteBuffer.wrap(imgBuffer, 0, imgSize);
                                                    imgBitmap.copyPixelsFromBuffer(pixelBuffer);
                                                    // The same Bitmap object is handed out every time
                                                    // and is overwritten by the next decoded frame.
                                                    d.bitmap = imgBitmap;
                                                    cameraEvents.OnStreamingItemReceived(camera, ICameraEvents.EStreamingType.HT_FRAME, d);
                                                    if (streamInfo != null) {
                                                        streamInfo.setResolution(d.bitmap.getWidth(), d.bitmap.getHeight());
                                                        // The bit rate is measured from the full frame
                                                        // length, header included, not only the image bytes.
                                                        streamInfo.measureStreamParameters(true, res.h264Data.get(0).length);
                                                    }
                                                }
                                            }
                                        }
                                        // 40 per frame; after 25 frames the timestamp stands at
                                        // 1000.
                                        presentationTime += 40;
                                    }
                                }
                            } else {
                                // Non-H.264 results pass the connector's bitmap on as it is;
                                // resolution and rate are updated only when it is not null.
                                d.bitmap = res.bitmap;
                                cameraEvents.OnStreamingItemReceived(camera, ICameraEvents.EStreamingType.HT_FRAME, d);
                                if (streamInfo != null && d.bitmap != null) {
                                    streamInfo.setResolution(d.bitmap.getWidth(), d.bitmap.getHeight());
                                    streamInfo.measureStreamParameters(true, res.dataLength);
                                }
                            }
                        }
                        // Counts every non-null result, including frames dropped while waiting for
                        // an I-frame.
                        frameCounter++;
                    } else if (!mConnector.isThreadStarted()) {
                        run = false;
                        if (cameraEvents != null) {
                            cameraEvents.OnStreamError(camera);
                        }
                    }
                    try {
                        // A 10 ms pause between reads.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Thread.yield();

                }
                // The decoder is released once the loop ends.
                mConnector.deinitDecoder();
            }
            else {
                Log.i(TAG,"startStream returns false");
            }
        }
    }

    /**
     * Helper that performs the quality restart from setQuality.
     */
    public class RestartHTLiveStreamThread extends Thread {
        ICamera camera = null;
        private long start;
        private Bitmap ovl;

        public RestartHTLiveStreamThread(ICamera cam) {
            this.camera = cam;
        }

        public void run() {
            // restarts in the background; a stop that comes first ends the stream for good
            synchronized (DraririxCamera.this) {
                // Checked under the camera's lock: if a stop came first, run is false and no new
                // stream is started.
                if (run) {
                    stopLiveStream();
                    startLiveStream(liveStreamQuality);
                }
            }
        }
    }

    @Override
    public List<PTZPreset> ptzPresets() {
        ArrayList<PTZPreset> res = new ArrayList<>();
        // Always ten entries, with indices 0 to 9 named "Preset 1" to "Preset 10".
        for (int i = 0; i < 10; i++) {
            res.add(new PTZPreset(i, "Preset " + (i + 1), false));
        }
        return res;
    }
}
