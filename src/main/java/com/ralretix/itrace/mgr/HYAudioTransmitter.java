/*
 * Captures microphone audio, encodes it with Speex and sends the encoded frames over an
 * HYAudioTransmitConnection. Start opens the connection and registers this object as its event
 * sink. OnConnected then starts an AudioRecord and a background thread; the thread reads one Speex
 * frame of 16 kHz mono 16-bit samples at a time, encodes it, and sends it while isConnected is
 * set. On disconnection, failure or interruption, the flags are cleared, the thread is stopped by
 * polling and the recorder is released. Each outcome is forwarded to the HYAudioTransmitterEvents
 * receiver passed to Start.
 */
package com.ralretix.itrace.mgr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ralretix.itrace.codec.audio.FrequencyBand;
import com.ralretix.itrace.codec.audio.SpeexEncoder;
import com.ralretix.itrace.communication.HYConnectionAddress;
import com.ralretix.itrace.communication.audio.HYAudioTransmitConnection;
import com.ralretix.itrace.communication.audio.HYAudioTransmitConnectionEvents;
import com.ralretix.itrace.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class HYAudioTransmitter implements HYAudioTransmitConnectionEvents {

    private static final String TAG = "HYAT";

    /**
     * Recording format fed to the encoder: 16 kHz, one channel, 16-bit samples, read as shorts.
     */
    private static final int RECORDER_SAMPLERATE = 16000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;


    private static final int SPEEX_MODE = 1;
    private static final int SPEEX_QUALITY = 1;

    private HYAudioTransmitterEvents mEventsReceiver;
    private HYConnectionAddress mAddress = null;
    private int mAudioPort = -1;
    private int mAudioProtocol = -1;
    private boolean mCmsPriority = false;

    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * wantRecording keeps the recording thread looping, isRecording is true while that loop runs,
     * and isConnected decides whether encoded frames are sent. They are atomics because the
     * recording thread reads them while the connection callbacks write them.
     */
    private AtomicBoolean wantRecording = new AtomicBoolean(false);
    private AtomicBoolean isRecording = new AtomicBoolean(false);
    private AtomicBoolean isConnected = new AtomicBoolean(false);

    /**
     * False when the encoder could not be created; startRecording then refuses to record.
     */
    private boolean mSpeexAvaiable = false;


    private HYAudioTransmitConnection mAudioConnection = null;

    /**
     * Set by startRecording and read by processAudioData on the recording thread.
     */
    int audioBufferSize = 0;
    int speexFrameSize = 0;
    int speexBytesPerSample = 2;

    public HYAudioTransmitter(HYConnectionAddress Address, int AudioPort, int AudioProtocol, boolean cmsPriority) {
        mCmsPriority = cmsPriority;
        mAddress = Address;
        mAudioPort = AudioPort;
        mAudioProtocol = AudioProtocol;

        // UnsatisfiedLinkError means the encoder's native code could not be linked. The
        // transmitter is still constructed, but it reports this through
        // audioTransmitCodecAvailable and its recording never starts.
        try {
            mSpeexEncoder = new SpeexEncoder(FrequencyBand.WIDE_BAND, 7);
            mSpeexAvaiable = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            mSpeexAvaiable = false;
        }
    }


    public boolean audioTransmitCodecAvailable() {
        return mSpeexAvaiable;
    }

    /**
     * Creates a new connection on every call and always returns true. Whether transmission
     * actually starts is reported later through the callbacks below, which forward to the
     * receiver.
     */
    public boolean Start(HYAudioTransmitterEvents receiver) {

        mEventsReceiver = receiver;
        mAudioConnection = new HYAudioTransmitConnection(mAddress, mAudioPort, mAudioProtocol, mCmsPriority);
        mAudioConnection.Connect(this);
        return true;
    }

    /**
     * Must follow Start, since it uses the connection Start created. It only requests
     * disconnection; recording is stopped in the connection callbacks, not here.
     */
    public void Stop() {
        mAudioConnection.Disconnect();
    }


    /**
     * Returns false without creating a recorder when Speex is unavailable, and also returns false
     * after releasing a recorder that failed to initialize. On success the recorder is running and
     * the reading thread has started.
     */
    private boolean startRecording() {
        boolean result = true;
        if (!mSpeexAvaiable) {
            result = false;
        } else {

            speexFrameSize = mSpeexEncoder.getFrameSize();

            audioBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                    RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

            // Round the buffer up to a whole number of Speex frames
            int nChunks = audioBufferSize / speexFrameSize + 1;
            // Integer division drops the remainder and the +1 adds one more frame. For example, a
            // minimum of 1000 and a frame size of 320 give 3+1 = 4 chunks, a buffer of 1280.
            audioBufferSize = nChunks * speexFrameSize;

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING, audioBufferSize);

            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.LOGE(TAG, "Failed to initialize audio recorder!");
                recorder.release();
                recorder = null;
                return false;
            }
            recorder.startRecording();
            // Must be set before the thread starts; otherwise its loop could see false and exit
            // immediately.
            wantRecording.set(true);
            recordingThread = new Thread(new Runnable() {

                public void run() {
                    processAudioData();
                }
            }, "AudioRecorder Thread");
            recordingThread.start();
        }
        return result;
    }

    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;

    }

    private SpeexEncoder mSpeexEncoder;

    private void processAudioData() {
        // Exact after startRecording's rounding, for example 1280/320 = 4. The inner loop reads
        // this many frames before wantRecording is checked again, so a stop request waits for up
        // to that many reads.
        int nChunks = audioBufferSize / speexFrameSize;
        // One Speex frame of samples
        short[] sData = new short[speexFrameSize];
        Logger.LOGD(TAG, "Audio transmitter processing");
        isRecording.set(true);
        int i;
        while (wantRecording.get()) {

                // Read from microphone until the buffer is filled
                for(i=0; i<nChunks; i++) {
                    recorder.read(sData, 0, speexFrameSize);
                    // encode receives exactly one frame of samples. Frames read before OnConnected
                    // sets isConnected, or after it is cleared, are encoded and then dropped.
                    byte[] frame = mSpeexEncoder.encode(sData);

                    // Send over network
                    if(isConnected.get()) {
                        mAudioConnection.SendAudioData(frame);
                    }
                }
        }
        // Signals stopRecording that this thread has finished using the recorder.
        isRecording.set(false);
        Logger.LOGD(TAG, "Audio transmitter processing done");
    }


    private void stopRecording() {
        // A null recorder means recording never started or has already been stopped, so a repeated
        // call does nothing.
        if (null != recorder) {
            Logger.LOGD(TAG, "Audio transmitter stop requested");
            wantRecording.set(false);
            // Polls every 100 ms until the thread leaves its loop, so the recorder is not stopped
            // or released while the thread may still read from it. If interrupted, it stops
            // waiting and stops the recorder anyway.
            while(isRecording.get()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            recorder.stop();
            recorder.release();

            recorder = null;
            recordingThread = null;
            Logger.LOGD(TAG, "Audio transmitter stopped");
        }
    }

    @Override
    public void OnConnected(HYAudioTransmitConnection connection) {
        // Recording starts before isConnected is set, so frames read in between are not sent. If
        // recording fails, the receiver is told and the connection is closed again.
        if (!startRecording()) {
            // no microphone recording: report the failure and close the connection again
            if (mEventsReceiver != null) {
                mEventsReceiver.AudioTransmitFailed(this, "Failed to initialize audio recorder");
            }
            connection.Disconnect();
            return;
        }
        if (mEventsReceiver != null) {
            mEventsReceiver.AudioTransmitStarted(this);
        }
        isConnected.set(true);
    }

    @Override
    public void OnDisconnected(HYAudioTransmitConnection connection) {
        if (mEventsReceiver != null) {
            mEventsReceiver.AudioTransmitStopped(this);
        }
        stopRecording();
        isConnected.set(false);
    }

    @Override
    public void OnConnectionFailed(HYAudioTransmitConnection connection,
                                   String reason) {
        if (mEventsReceiver != null) {
            mEventsReceiver.AudioTransmitFailed(this, reason);
        }
        // isConnected is cleared before stopRecording, so the thread stops sending while
        // stopRecording waits for it to finish.
        isConnected.set(false);
        stopRecording();
    }

    @Override
    public void OnConnectionInterrupted(HYAudioTransmitConnection connection) {
        if (mEventsReceiver != null) {
            mEventsReceiver.AudioTransmitFailed(this, "Connection interrupted");
        }
        isConnected.set(false);
        stopRecording();
    }
}
