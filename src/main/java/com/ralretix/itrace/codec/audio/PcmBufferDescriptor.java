/*
 * Describes one block of PCM bytes together with the AudioTrack channel mask, encoding and frame
 * count derived from its channel and bit counts. getSine builds such a block holding a test tone.
 */
package com.ralretix.itrace.codec.audio;

import android.media.AudioFormat;

public class PcmBufferDescriptor {
    public byte[] mBuffer;
    public int mConfig;
    public int mFormat;
    public int mLength;
    public int mSamples;
    public int mSamplesPerSecond;

    /**
     * mSamples counts frames: the byte length is halved for stereo and again for 16-bit, so 8000
     * bytes of 16-bit stereo give 2000. Any channel count but 2 is treated as mono, and any bit
     * depth but 16 as 8-bit.
     */
    public PcmBufferDescriptor(byte[] buffer, int length, int samplesPerSecond, int channels, int bitsPerSample) {
        this.mBuffer = buffer;
        this.mLength = length;
        this.mSamplesPerSecond = samplesPerSecond;
        this.mSamples = this.mLength;
        switch (channels) {
            case 2:
                this.mConfig = AudioFormat.CHANNEL_OUT_STEREO;
                this.mSamples >>= 1;
                break;
            default:
                this.mConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
        }
        switch (bitsPerSample) {
            case 16:
                this.mFormat = AudioFormat.ENCODING_PCM_16BIT;
                this.mSamples >>= 1;
                return;
            default:
                this.mFormat = AudioFormat.ENCODING_PCM_8BIT;
                return;
        }
    }

    /**
     * samples is rate times duration, truncated: 8100 Hz for 0.5 s gives 4050, which at mono 8-bit
     * is 4050 bytes. Each sample advances the phase by 2π·f/rate, and every channel gets the same
     * value.
     */
    public static PcmBufferDescriptor getSine(double frequencyInHertz, double durationInSeconds, int samplesPerSecond, int channels, int bitsPerSample) {
        int nextBytePos;
        int samples = (int) (samplesPerSecond * durationInSeconds);
        int length = samples * channels * (bitsPerSample >> 3);
        byte[] buffer = new byte[length];
        int bytePos = 0;
        double angularFrequency = frequencyInHertz * 2.0d * Math.PI;
        double samplingInterval = samplesPerSecond / frequencyInHertz;
        double deltaphi = (2.0d * Math.PI) / samplingInterval;
        for (int sampleIndex = 0; sampleIndex < samples; sampleIndex++) {
            double sine = Math.sin(sampleIndex * deltaphi);
            for (int channelIndex = 0; channelIndex < channels; channelIndex++) {
                switch (bitsPerSample) {
                    case 16:
                        // Scaled to the signed 16-bit range and stored little-endian, low byte
                        // first.
                        short sample16 = (short) (32767.0d * sine);
                        int highBytePos = bytePos + 1;
                        buffer[bytePos] = (byte) (sample16 & 255);
                        nextBytePos = highBytePos + 1;
                        buffer[highBytePos] = (byte) ((65280 & sample16) >> 8);
                        break;
                    default:
                        byte sample8 = (byte) (127.0d * sine);
                        nextBytePos = bytePos + 1;
                        buffer[bytePos] = sample8;
                        break;
                }
                bytePos = nextBytePos;
            }
        }
        return new PcmBufferDescriptor(buffer, length, samplesPerSecond, channels, bitsPerSample);
    }
}
