/*
 * Callbacks through which a camera reports stream start, errors, timeouts, buffer overflow,
 * received frames and audio-transmit state. StreamingData carries a frame as a raw buffer with its
 * presentation time or as a bitmap, tagged by EStreamingType.
 */
package com.ralretix.itrace.mgr;

import android.graphics.Bitmap;

public interface ICameraEvents {
    enum EStreamingType {
        FT2_H264,
        FT2_AUDIO,
        HT_FRAME
    }
    class StreamingData {
        public byte[] buffer;
        public long presentationTimeUs;
        public Bitmap bitmap;
    }

    void OnStreamBufferOverflow(ICamera camera);

    void OnStreamError(ICamera camera);

    void OnStreamStarted(ICamera camera);

    void OnStreamingItemReceived(ICamera camera, EStreamingType type, StreamingData data);

    void OnAudioTransmitStarted(ICamera camera);

    void OnAudioTransmitFailed(ICamera camera, String error);

    void OnAudioTransmitStopped(ICamera camera);

    void OnStreamTimeout(ICamera camera);
}
