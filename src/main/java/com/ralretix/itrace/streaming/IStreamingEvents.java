/*
 * Callbacks for a stream's start and stop, each received H264, audio or JPEG item, buffer
 * overflow, timeout and communication errors.
 */
package com.ralretix.itrace.streaming;

public interface IStreamingEvents {
	enum StreamingItem {H264, AUDIO, JPEG} 
	public void onStreamStarted(Object stream);
	public void onStreamStopped(Object stream);
	public void onStreamingItemReceived(StreamingItem type, Object stream);
	public void onStreamBufferOverflow(Object stream);
	public void onStreamTimeout(Object stream);
	public void onStreamCommunicationError(Object stream);
}
