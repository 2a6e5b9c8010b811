/*
 * Callback given a buffer, its valid length, a pts value and StreamInformation.
 */
package com.ralretix.itrace.streaming;

public interface NALUReceivedEvent {
	void naluReceived(byte[] buff, int length, long pts, StreamInformation streamInformation);
}
