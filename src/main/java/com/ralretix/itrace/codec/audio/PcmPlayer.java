/*
 * Plays queued PCM blocks through AudioTrack on its own thread. addSamples wraps the bytes in a
 * PcmBufferDescriptor and queues them, and the thread polls the queue and writes each block to the
 * current track. When a block's rate, channel mask or encoding differs from the current track, a
 * new track is built and the old one is kept in a local queue until its playback head passes what
 * was written to it, then released. start must run before addSamples because the queue is created
 * there, and stop sets a flag and joins the thread.
 */
package com.ralretix.itrace.codec.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ralretix.itrace.util.Logger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PcmPlayer {
    private static final String TAG = "itrance_PcmPlayer";
    /**
     * Format of the current mAudioTrack, compared with each block to decide whether a new track is
     * needed.
     */
    int mConfig;
    int mFormat;
    int mSamplesPerSecond;
    private Thread mPcmPlayerThread = null;
    volatile boolean mStopPlayer = false;
    volatile boolean mPlayerStarted = false;
    ConcurrentLinkedQueue<PcmBufferDescriptor> mBufferQueue = null;
    AudioTrack mAudioTrack = null;
    boolean mIsPlaying = false;
    /**
     * Bytes written to the current track so far; converted to frames when the track is retired.
     */
    int mLastWritten = 0;
    Runnable mPlayer = new Runnable() {
        @Override
        public void run() {
            int minBufferSize;
            Queue<TrackElement> queuedTracks = new LinkedList<>();
            while (!PcmPlayer.this.mStopPlayer) {
                // Only the oldest retired track is checked on each pass, so retired tracks are
                // released in order, at most one per pass.
                if (queuedTracks.size() > 0) {
                    TrackElement trackElement = queuedTracks.peek();
                    // The head position counts frames, which is why mSize is stored in frames.
                    int currentSizePlayed = trackElement.mAudioTrack.getPlaybackHeadPosition();
                    if (currentSizePlayed >= trackElement.mSize) {
                        queuedTracks.remove();
                        trackElement.mAudioTrack.release();
                    }
                }
                PcmBufferDescriptor bufferDescriptor = null;
                synchronized (PcmPlayer.this.mBufferQueue) {
                    if (PcmPlayer.this.mBufferQueue.isEmpty()) {
                        try {
                            PcmPlayer.this.mBufferQueue.wait(200L);
                        } catch (InterruptedException e) {
                        }
                    }
                    // After a timed-out wait poll returns null, and the loop goes round to
                    // re-check the stop flag and the retired tracks.
                    bufferDescriptor = PcmPlayer.this.mBufferQueue.poll();
                }
                if (bufferDescriptor != null) {
                    if (PcmPlayer.this.mAudioTrack == null || bufferDescriptor.mSamplesPerSecond != PcmPlayer.this.mSamplesPerSecond || bufferDescriptor.mConfig != PcmPlayer.this.mConfig || bufferDescriptor.mFormat != PcmPlayer.this.mFormat) {
                        if (PcmPlayer.this.mAudioTrack != null) {
                            // released once its head (in frames) has passed all the bytes written to it
                            int bytesPerFrame = (PcmPlayer.this.mConfig == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1) * (PcmPlayer.this.mFormat == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1);
                            TrackElement newTrack = new TrackElement(PcmPlayer.this.mAudioTrack, PcmPlayer.this.mLastWritten / bytesPerFrame);
                            queuedTracks.add(newTrack);
                        }
                        try {
                            // The buffer is twice the platform minimum, raised to the block length
                            // when the block is larger.
                            minBufferSize = AudioTrack.getMinBufferSize(bufferDescriptor.mSamplesPerSecond, bufferDescriptor.mConfig, bufferDescriptor.mFormat) << 1;
                            if (bufferDescriptor.mLength > minBufferSize) {
                                minBufferSize = bufferDescriptor.mLength;
                            }
                            PcmPlayer.this.mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, bufferDescriptor.mSamplesPerSecond, bufferDescriptor.mConfig, bufferDescriptor.mFormat, minBufferSize, AudioTrack.MODE_STREAM);
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                            PcmPlayer.this.mAudioTrack = null; // the old one is queued for release already
                        }
                        // The format is recorded even if creation failed; a null track still
                        // forces another attempt on the next block.
                        PcmPlayer.this.mSamplesPerSecond = bufferDescriptor.mSamplesPerSecond;
                        PcmPlayer.this.mConfig = bufferDescriptor.mConfig;
                        PcmPlayer.this.mFormat = bufferDescriptor.mFormat;
                        // A new track starts out not playing; play is called after its first write
                        // that accepts bytes.
                        PcmPlayer.this.mIsPlaying = false;
                        PcmPlayer.this.mLastWritten = 0;
                        if (PcmPlayer.this.mAudioTrack == null) {
                            Logger.LOGE(PcmPlayer.TAG, "failed to create audioTrack for " + PcmPlayer.this.mSamplesPerSecond + ", " + PcmPlayer.this.mConfig + ", " + PcmPlayer.this.mFormat);
                        } else {
                            Logger.LOGE(PcmPlayer.TAG, "created audioTrack for " + PcmPlayer.this.mSamplesPerSecond + ", " + PcmPlayer.this.mConfig + ", " + PcmPlayer.this.mFormat);
                            PcmPlayer.this.mAudioTrack.getStreamType();
                        }
                    }
                    if (PcmPlayer.this.mAudioTrack != null) {
                        int pos = 0;
                        int written = 0;
                        int totalwritten = 0;
                        // write may take fewer bytes than asked, so the block is written in
                        // pieces, with pos moving past each accepted part, until every byte is
                        // taken or stop is requested.
                        while (!PcmPlayer.this.mStopPlayer) {
                            written = PcmPlayer.this.mAudioTrack.write(bufferDescriptor.mBuffer, pos, bufferDescriptor.mLength - pos);
                            if (written < 0) {
                                break; // an error code: the track takes no data, drop the buffer
                            }
                            if (!PcmPlayer.this.mIsPlaying && written > 0) {
                                PcmPlayer.this.mAudioTrack.play();
                                PcmPlayer.this.mIsPlaying = true;
                            }
                            totalwritten += written;
                            if (totalwritten >= bufferDescriptor.mLength) {
                                break;
                            }
                            pos += written;
                        }
                        // Adds this block's accepted bytes, including a partial count if stop or
                        // an error cut the block short.
                        PcmPlayer.this.mLastWritten += totalwritten;
                    }
                }
            }
            // On exit the current track is paused, flushed and released, so any data it has not
            // played is discarded.
            if (PcmPlayer.this.mAudioTrack != null) {
                PcmPlayer.this.mAudioTrack.pause();
                PcmPlayer.this.mAudioTrack.flush();
                PcmPlayer.this.mAudioTrack.release();
            }
        }
    };

    /**
     * A retired track together with the total number of frames written to it.
     */
    private class TrackElement {
        public AudioTrack mAudioTrack;
        public int mSize;

        public TrackElement(AudioTrack audioTrack, int size) {
            this.mAudioTrack = audioTrack;
            this.mSize = size;
        }
    }

    public PcmPlayer() {
        this.mSamplesPerSecond = 0;
        this.mConfig = 0;
        this.mFormat = 0;
    }

    /**
     * Returns false if already started. The fields are reset so that a restarted player builds a
     * fresh track for its first block.
     */
    public synchronized boolean start() {
        boolean result = false;
        if (!this.mPlayerStarted) {
            this.mAudioTrack = null;
            this.mIsPlaying = false;
            this.mLastWritten = 0;
            this.mStopPlayer = false;
            this.mBufferQueue = new ConcurrentLinkedQueue<>();
            this.mPcmPlayerThread = new Thread(this.mPlayer);
            if (this.mPcmPlayerThread != null) {
                this.mPcmPlayerThread.start();
                this.mPlayerStarted = true;
            }
            result = this.mPlayerStarted;
        }
        return result;
    }

    /**
     * Returns true only if a running thread was stopped and joined.
     */
    public synchronized boolean stop() {
        boolean result = false;
        if (this.mPlayerStarted && this.mPcmPlayerThread != null) {
            try {
                this.mStopPlayer = true;
                this.mPcmPlayerThread.join();
                this.mPlayerStarted = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            result = !this.mPlayerStarted;
        }
        return result;
    }

    /**
     * length may be less than buffer.length; only that many bytes are played.
     */
    public boolean addSamples(byte[] buffer, int length, int samplesPerSecond, int channels, int bitsPerSample) {
        PcmBufferDescriptor bufferDescriptor = new PcmBufferDescriptor(buffer, length, samplesPerSecond, channels, bitsPerSample);
        return addSamples(bufferDescriptor);
    }

    /**
     * Returns false for a null descriptor or before start. The descriptor's buffer is queued by
     * reference, so its bytes must stay unchanged until played.
     */
    public boolean addSamples(PcmBufferDescriptor bufferDescriptor) {
        boolean result = false;
        if (bufferDescriptor != null) {
            if (this.mBufferQueue != null) {
                result = this.mBufferQueue.add(bufferDescriptor);
                synchronized (this.mBufferQueue) {
                    this.mBufferQueue.notify();
                }
            } else {
                Logger.LOGE(TAG, "addSamples while mBufferQueue == null");
            }
        }
        return result;
    }
}
