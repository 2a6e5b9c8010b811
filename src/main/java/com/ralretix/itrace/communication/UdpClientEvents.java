/*
 * Callback from UdpClient's receive thread with a copy of each datagram and its length.
 */
package com.ralretix.itrace.communication;

public interface UdpClientEvents {
	void DataReceived(byte[] data, int length);
}
