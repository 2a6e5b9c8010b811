/*
 * Callbacks a HydraConnection makes from updateConnectionState and its notification and exception
 * forwarders; since they arrive on network threads, implementations must move UI work to the main
 * thread themselves.
 */
package com.ralretix.itrace.communication;

// Events of a HydraConnection, called from network threads
public interface HydraConnectionEvents {
	void OnConnected(HydraConnection connection);
	void OnDisconnected(HydraConnection connection);
	void OnConnectionFailed(HydraConnection connection);
	void OnConnectionInterrupted(HydraConnection connection);
	void OnConnectionReestablished(HydraConnection connection);
	void OnCommunicationError(HydraConnection connection);
	void OnNotificationReceived(int type, byte[] data);
	void OnExceptionOccurred(Throwable cause);
}
