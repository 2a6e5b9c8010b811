package com.ralretix.itrace.communication;

import com.ralretix.itrace.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

// UDP socket to one device port; a receive thread hands every datagram to the receiver
public class UdpClient {
	static final String TAG = "UDPC";
	private final DatagramSocket mSocket;
	private volatile long mCloseAt = Long.MAX_VALUE;

	public UdpClient(InetAddress host, int port, final UdpClientEvents receiver) throws SocketException {
		mSocket = new DatagramSocket();
		// Connected, so send needs no address and only datagrams from this host and port arrive.
		mSocket.connect(host, port);
		// The 250 ms timeout lets the loop recheck the close conditions about four times a second.
		mSocket.setSoTimeout(250);
		Thread t = new Thread(new Runnable() {
			public void run() {
				// 64 KiB holds any UDP datagram.
				byte[] buf = new byte[65536];
				while (!mSocket.isClosed() && System.currentTimeMillis() < mCloseAt) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						mSocket.receive(p);
						// Copied because buf is reused by the next receive.
						receiver.DataReceived(Arrays.copyOf(buf, p.getLength()), p.getLength());
						// after a close request only the reply is awaited
						if (mCloseAt != Long.MAX_VALUE)
							break;
					} catch (SocketTimeoutException e) {
					} catch (IOException e) {
						Logger.LOGE(TAG, "Receive failed:" + e.getMessage());
						break;
					}
				}
				// The socket is closed however the loop ends.
				close();
			}
		});
		// Daemon, so this thread does not keep the process alive.
		t.setDaemon(true);
		t.start();
	}

	public void send(byte[] datagram) throws IOException {
		mSocket.send(new DatagramPacket(datagram, datagram.length));
	}

	// Stop receiving after the next datagram or 2 s
	public void requestClose() {
		// The deadline is only checked between receives, so the stop can come up to 250 ms after
		// the 2 s.
		mCloseAt = System.currentTimeMillis() + 2000;
	}

	public void close() {
		// Closing from another thread makes a waiting receive throw, which logs and ends the loop.
		mSocket.close();
	}
}
