package com.ralretix.itrace.codec.audio;

public class PcmBufferDescriptor {
    public byte[] mBuffer;
    public int mConfig;
    public int mFormat;
    public int mLength;
    public int mSamples;
    public int mSamplesPerSecond;

    public PcmBufferDescriptor(byte[] buffer, int length, int samplesPerSecond, int channels, int bitsPerSample) {
        this.mBuffer = buffer;
        this.mLength = length;
        this.mSamplesPerSecond = samplesPerSecond;
        this.mSamples = this.mLength;
        switch (channels) {
            case 2:
                this.mConfig = 12;
                this.mSamples >>= 1;
                break;
            default:
                this.mConfig = 4;
                break;
        }
        switch (bitsPerSample) {
            case 16:
                this.mFormat = 2;
                this.mSamples >>= 1;
                return;
            default:
                this.mFormat = 3;
                return;
        }
    }

    public static PcmBufferDescriptor getSine(double frequencyInHertz, double durationInSeconds, int samplesPerSecond, int channels, int bitsPerSample) {
        int bytepos;
        int samples = (int) (samplesPerSecond * durationInSeconds);
        int length = samples * channels * (bitsPerSample >> 3);
        byte[] buffer = new byte[length];
        int bytepos2 = 0;
        double angularFrequency = frequencyInHertz * 2.0d * 3.141592653589793d;
        double samplingInterval = samplesPerSecond / frequencyInHertz;
        double deltaphi = (2.0d * 3.141592653589793d) / samplingInterval;
        for (int sampleIndex = 0; sampleIndex < samples; sampleIndex++) {
            double sine = Math.sin(sampleIndex * deltaphi);
            for (int channelIndex = 0; channelIndex < channels; channelIndex++) {
                switch (bitsPerSample) {
                    case 16:
                        short sample16 = (short) (32767.0d * sine);
                        int bytepos3 = bytepos2 + 1;
                        buffer[bytepos2] = (byte) (sample16 & 255);
                        bytepos = bytepos3 + 1;
                        buffer[bytepos3] = (byte) ((65280 & sample16) >> 8);
                        break;
                    default:
                        byte sample8 = (byte) (127.0d * sine);
                        bytepos = bytepos2 + 1;
                        buffer[bytepos2] = sample8;
                        break;
                }
                bytepos2 = bytepos;
            }
        }
        PcmBufferDescriptor bufferDescriptor = new PcmBufferDescriptor(buffer, length, samplesPerSecond, channels, bitsPerSample);
        return bufferDescriptor;
    }
}
