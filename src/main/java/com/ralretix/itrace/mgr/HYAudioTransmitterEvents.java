/*
 * Listener for HYAudioTransmitter outcomes: transmission started, stopped, or failed with a reason
 * message.
 */
package com.ralretix.itrace.mgr;

public interface HYAudioTransmitterEvents{
	void AudioTransmitStarted(HYAudioTransmitter transmitter);
	void AudioTransmitStopped(HYAudioTransmitter transmitter);
	void AudioTransmitFailed(HYAudioTransmitter transmitter, String message);
}
