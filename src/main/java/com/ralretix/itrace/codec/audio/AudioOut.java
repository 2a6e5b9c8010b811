/*
 * Decodes compressed audio streams on a background thread and passes the resulting PCM to a
 * PcmPlayer. setupNewStream builds a MediaCodecWrapper for the named codec and advances a stream
 * id. addSamples tags each encoded chunk with that id and queues it. The thread started by start
 * feeds queued chunks to the wrapper and drops chunks with a stale id, and decoded output comes
 * back through outputSample, which batches it before playback. With no wrapper, addSamples gives
 * the bytes straight to the player as PCM, and start must run first because it creates the queue.
 */
package com.ralretix.itrace.codec.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.ralretix.itrace.codec.utils.MediaCodecWrapper;
import com.ralretix.itrace.util.Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioOut implements MediaCodecWrapper.OutputSampleListener {
    private static final String TAG = "itrace_AudioOut";
    private int mAudioSampleBufferCount;
    private int mAudioSampleBufferPos;
    private byte[] mAudioSampleBuffer = null;
    private int mStreamId = 0;
    private String mCodec = "";
    private int mChannels = 0;
    private int mSampleRate = 0;
    private int mBitsPerSample = 0;
    private Thread mAudioOutThread = null;
    private volatile boolean mStopAudioOut = false;
    private volatile boolean mAudioOutStarted = false;
    /**
     * Created anew by start and null before then, so addSamples logs and returns false until start
     * has run. It is also the monitor the decode thread waits on and addSamples notifies.
     */
    ConcurrentLinkedQueue<DecodeSampleBufferDescriptor> mBufferQueue = null;
    private MediaFormat mMediaFormat = null;
    /**
     * Volatile because setupNewStream replaces it on the caller's thread while the decode thread
     * reads it.
     */
    private volatile MediaCodecWrapper mMediaCodecWrapper = null;
    // held while the playback thread uses the codec, and while setupNewStream releases it
    private final Object mCodecLock = new Object();
    /**
     * Started and stopped together with this object; it receives both the batched decoded output
     * and raw PCM from addSamples.
     */
    private PcmPlayer mPcmPlayer = new PcmPlayer();
    private Runnable mAudioOutRunnable = new Runnable() {
        @Override
        public void run() {
            // The 200 ms timed wait below lets the loop re-check mStopAudioOut even when no chunks
            // arrive.
            while (!AudioOut.this.mStopAudioOut) {
                synchronized (AudioOut.this.mCodecLock) {
                    if (AudioOut.this.mMediaCodecWrapper != null) {
                        AudioOut.this.mMediaCodecWrapper.popSample(true);
                    }
                }
                DecodeSampleBufferDescriptor bufferToDecode = null;
                synchronized (AudioOut.this.mBufferQueue) {
                    if (AudioOut.this.mBufferQueue.isEmpty()) {
                        try {
                            AudioOut.this.mBufferQueue.wait(200L);
                        } catch (InterruptedException e) {
                        }
                    }
                    // peek rather than poll, so the chunk stays queued until the wrapper accepts
                    // it; a rejected or throwing write is retried on the next pass.
                    bufferToDecode = AudioOut.this.mBufferQueue.peek();
                }
                // Only chunks of the current stream reach the codec; if the wrapper is null the
                // chunk is left queued.
                if (bufferToDecode != null && AudioOut.this.mStreamId == bufferToDecode.mStreamId && AudioOut.this.mMediaCodecWrapper != null) {
                    ByteBuffer bb = ByteBuffer.wrap(bufferToDecode.mBuffer);
                    boolean mcwResult = false;
                    try {
                        synchronized (AudioOut.this.mCodecLock) {
                            mcwResult = AudioOut.this.mMediaCodecWrapper != null && AudioOut.this.mMediaCodecWrapper.writeSample(bb, null, 0L, 0);
                        }
                    } catch (MediaCodec.CryptoException e) {
                        e.printStackTrace();
                    } catch (MediaCodecWrapper.WriteException e) {
                        e.printStackTrace();
                    }
                    // Only this thread removes items, so the head is still the chunk that was just
                    // written.
                    if (mcwResult) {
                        AudioOut.this.mBufferQueue.remove();
                    }
                } else if (bufferToDecode != null && AudioOut.this.mStreamId != bufferToDecode.mStreamId) {
                    // drop samples left over from a previous stream
                    AudioOut.this.mBufferQueue.remove();
                }
            }
        }
    };

    public AudioOut() {
    }

    @Override
    public void outputSample(MediaCodecWrapper sender, MediaCodec.BufferInfo info, ByteBuffer buf) {
        if (buf != null) {
            int length = info.size;
            if (length > 0) {
                // collect decoded PCM and hand it to the player once more than half of the buffer is filled
                if (this.mAudioSampleBuffer == null) {
                    this.mAudioSampleBuffer = new byte[4000];
                    this.mAudioSampleBufferPos = 0;
                }
                // pos never stays above 2000, so this needs a chunk larger than the space left.
                // Example: pos 1800 plus a 2500-byte chunk gives 4300, so the copy grows to 4301,
                // the chunk fits, and 4300 is over half of 4301, so it is played at once.
                if (this.mAudioSampleBufferPos + length >= this.mAudioSampleBuffer.length) {
                    // a chunk larger than the space left: grow the buffer to keep it (it is handed on at once)
                    this.mAudioSampleBuffer = Arrays.copyOf(this.mAudioSampleBuffer, this.mAudioSampleBufferPos + length + 1);
                }
                if (this.mAudioSampleBufferPos + length < this.mAudioSampleBuffer.length) {
                    buf.get(this.mAudioSampleBuffer, this.mAudioSampleBufferPos, length);
                    this.mAudioSampleBufferPos += length;
                    if (this.mAudioSampleBufferPos > this.mAudioSampleBuffer.length >> 1) {
                        this.mAudioSampleBufferCount++;
                        playSamples(this.mAudioSampleBuffer, this.mAudioSampleBufferPos);
                        // The player queues a reference to this array, so it must not be written
                        // again; the next chunk allocates a new one.
                        this.mAudioSampleBuffer = null;
                    }
                }
            }
        }
    }

    /**
     * Returns the new stream id, or -1 for invalid params, an unknown codec name, or a wrapper
     * that could not be built. The id advances before codec setup, so after any call with valid
     * params, even one that fails, chunks tagged with older ids are refused by addSamples and
     * dropped by the decode thread.
     */
    public int setupNewStream(String codec, int channels, int sampleRate, int bitsPerSample) {
        int result = -1;
        if (codec == null || codec.equals("") || channels == 0 || sampleRate == 0 || bitsPerSample == 0) {
            Logger.LOGE(TAG, "setupNewStream: invalid params");
        } else {
            this.mStreamId++;
            Logger.LOGI(TAG, "setupNewStream " + codec + ", " + channels + ", " + sampleRate + ", " + bitsPerSample);
            // Releasing under mCodecLock keeps the decode thread from being inside popSample or
            // writeSample on this wrapper while it is stopped.
            synchronized (this.mCodecLock) {
                if (this.mMediaCodecWrapper != null) {
                    this.mMediaCodecWrapper.stopAndRelease();
                    this.mMediaCodecWrapper = null;
                }
            }
            // Kept for playSamples, which uses them for both decoded output and raw PCM.
            this.mCodec = codec;
            this.mChannels = channels;
            this.mSampleRate = sampleRate;
            this.mBitsPerSample = bitsPerSample;
            // Names must match exactly: "G.711 alaw", "G.711 ulaw" or "AAC LC".
            if (codec.equals("G.711 alaw")) {
                MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, this.mSampleRate, this.mChannels);
                this.mMediaCodecWrapper = MediaCodecWrapper.fromAudioFormat(mediaFormat, null);
                if (this.mMediaCodecWrapper == null) {
                    Logger.LOGE(TAG, "failed to setup " + codec + " codec");
                } else {
                    this.mMediaCodecWrapper.setOutputSampleListener(this);
                    result = this.mStreamId;
                }
            } else if (codec.equals("G.711 ulaw")) {
                MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_MLAW, this.mSampleRate, this.mChannels);
                this.mMediaCodecWrapper = MediaCodecWrapper.fromAudioFormat(mediaFormat, null);
                if (this.mMediaCodecWrapper == null) {
                    Logger.LOGE(TAG, "failed to setup " + codec + " codec");
                } else {
                    this.mMediaCodecWrapper.setOutputSampleListener(this);
                    result = this.mStreamId;
                }
            } else if (codec.equals("AAC LC")) {
                MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, this.mSampleRate, this.mChannels);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 32768);
                mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                // AudioSpecificConfig: AAC LC (2), the sample rate's frequency index, the channel count
                int frequencyIndex = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350).indexOf(this.mSampleRate);
                // Example: 8000 Hz mono gives index 11, so the bytes are 2<<3 | 11>>1 = 0x15 and
                // (11&1)<<7 | 1<<3 = 0x88.
                ByteBuffer bb = ByteBuffer.wrap(new byte[]{(byte) (2 << 3 | frequencyIndex >> 1), (byte) ((frequencyIndex & 1) << 7 | this.mChannels << 3)});
                mediaFormat.setByteBuffer("csd-0", bb);
                this.mMediaCodecWrapper = MediaCodecWrapper.fromAudioFormat(mediaFormat, null);
                if (this.mMediaCodecWrapper == null) {
                    Logger.LOGE(TAG, "failed to setup " + codec + " codec");
                } else {
                    this.mMediaCodecWrapper.setOutputSampleListener(this);
                    result = this.mStreamId;
                }
            } else {
                Logger.LOGE(TAG, "codec " + codec + " not implemented");
            }
        }
        return result;
    }

    /**
     * Returns true only when the chunk was queued or handed to the player; a stream id that is not
     * the current one returns false and changes nothing.
     */
    public boolean addSamples(int streamId, byte[] samples) {
        DecodeSampleBufferDescriptor bufferDescriptor;
        boolean result = false;
        if (this.mStreamId == streamId) {
            if (this.mMediaCodecWrapper != null) {
                if ((bufferDescriptor = new DecodeSampleBufferDescriptor(this.mStreamId, samples)) != null) {
                    if (this.mBufferQueue != null) {
                        // The concurrent queue needs no lock for add, but notify must hold the
                        // monitor; adding first means the woken thread finds the chunk.
                        result = this.mBufferQueue.add(bufferDescriptor);
                        synchronized (this.mBufferQueue) {
                            this.mBufferQueue.notify();
                        }
                    } else {
                        Logger.LOGE(TAG, "addSamples while mBufferQueue == null");
                    }
                }
            } else {
                // No codec for this stream, so the bytes are taken as PCM in the format given to
                // setupNewStream.
                result = playSamples(samples, samples.length);
            }
        }
        return result;
    }

    /**
     * Format values come from the last setupNewStream; before any call they are 0, which
     * PcmBufferDescriptor turns into mono 8-bit.
     */
    private boolean playSamples(byte[] samples, int length) {
        return this.mPcmPlayer.addSamples(samples, length, this.mSampleRate, this.mChannels, this.mBitsPerSample);
    }

    /**
     * Pairs a chunk with the stream id that was current when it was queued; the array is
     * referenced, not copied.
     */
    private class DecodeSampleBufferDescriptor {
        public byte[] mBuffer;
        public int mStreamId;

        public DecodeSampleBufferDescriptor(int streamId, byte[] buffer) {
            this.mStreamId = streamId;
            this.mBuffer = buffer;
        }
    }

    /**
     * Returns true only if the player started and the decode thread was launched; a call while
     * already started does nothing and returns false. Resetting the batch buffer drops partial PCM
     * from an earlier run.
     */
    public synchronized boolean start() {
        boolean result = false;
        if (!this.mAudioOutStarted && this.mPcmPlayer != null) {
            result = this.mPcmPlayer.start();
            this.mAudioSampleBuffer = null;
            this.mAudioSampleBufferPos = 0;
            this.mAudioSampleBufferCount = 0;
            this.mStopAudioOut = false;
            // Created before the thread starts, because run synchronizes on it at once.
            this.mBufferQueue = new ConcurrentLinkedQueue<>();
            this.mAudioOutThread = new Thread(this.mAudioOutRunnable);
            if (this.mAudioOutThread != null) {
                this.mAudioOutThread.start();
                this.mAudioOutStarted = true;
            }
            result &= this.mAudioOutStarted;
        }
        return result;
    }

    /**
     * Sets the stop flag and joins, so the decode thread has exited before the player is stopped.
     */
    public synchronized boolean stop() {
        boolean result = false;
        if (this.mAudioOutStarted && this.mAudioOutThread != null) {
            try {
                this.mStopAudioOut = true;
                this.mAudioOutThread.join();
                this.mAudioOutStarted = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (this.mPcmPlayer != null) {
                result = this.mPcmPlayer.stop();
            }
            result &= !this.mAudioOutStarted;
        }
        return result;
    }

    /**
     * Queues four sine tones at 8100 Hz, mono 8-bit, directly on the player, bypassing stream ids
     * and the codec; the player must already be started.
     */
    public boolean test() {
        boolean result = false;
        this.mPcmPlayer.addSamples(PcmBufferDescriptor.getSine(433.0d, 1.0d, 8100, 1, 8));
        this.mPcmPlayer.addSamples(PcmBufferDescriptor.getSine(866.0d, 0.5d, 8100, 1, 8));
        this.mPcmPlayer.addSamples(PcmBufferDescriptor.getSine(433.0d, 1.0d, 8100, 1, 8));
        this.mPcmPlayer.addSamples(PcmBufferDescriptor.getSine(433.0d, 0.5d, 8100, 1, 8));
        return result;
    }
}
