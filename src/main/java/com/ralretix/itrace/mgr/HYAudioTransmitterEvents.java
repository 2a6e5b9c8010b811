package com.ralretix.itrace.mgr;

public interface HYAudioTransmitterEvents{
	void AudioTransmitStarted(HYAudioTransmitter receiver);
	void AudioTransmitStopped(HYAudioTransmitter receiver);
	void AudioTransmitFailed(HYAudioTransmitter receiver, String message);
}
