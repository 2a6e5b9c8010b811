/*
 * FIFO of received datagram packets passed from threads calling add to threads calling take, using
 * wait and notifyAll on this object's monitor. Once setFinished has been called, take no longer
 * waits and returns the head packet or null.
 */
package com.ralretix.itrace.streaming;

import com.ralretix.itrace.util.Logger;

import java.net.DatagramPacket;
import java.util.LinkedList;

class DatagramPacketQueue {
	private static final String TAG = "DGPQ";
	LinkedList<DatagramPacket> packetQueue = null;
	private boolean mIsFinished;
	public DatagramPacketQueue() {
		packetQueue = new LinkedList<DatagramPacket>();
		mIsFinished = false;
	}

	public boolean overflowDetected(int maxItems) {
		return (packetQueue.size() > maxItems);
	}

	public synchronized void add(DatagramPacket datagramPacket) {
		// Zero-length packets are logged and dropped, never queued.
		if (datagramPacket.getLength() == 0)
			Logger.LOGE(TAG, "Trying to add empty datagramPacket!" );
		else {
			packetQueue.add(datagramPacket);
			notifyAll(); 
		}
	}

	/**
	 * A timeout <= 0 waits with no limit. Otherwise, a wakeup before timeout ms have passed starts
	 * a full new wait, and a full timeout with nothing queued returns null: timeout 500 with no
	 * add for 500 ms gives null.
	 */
	public synchronized DatagramPacket take(int timeout) {
		DatagramPacket packet = null;
		while ((packetQueue.size() == 0) && (!mIsFinished)) {
			try {
				if (timeout <= 0) {
					wait();
					continue;
				} else {
					long tBefore = System.currentTimeMillis();
					wait(timeout);
					if ((System.currentTimeMillis() - tBefore) >= timeout &&
							(packetQueue.size() == 0) &&
							(mIsFinished == false))
						Logger.LOGE(TAG,"Datagram timeout after:" + timeout + "ms");
					else continue; //still got time
				}
				return packet; //null
			} catch (InterruptedException e) {
				System.out.println("InterruptedException in DatagramPacketQueue");
			}
		}
		
		if (packetQueue.size() > 0) packet = packetQueue.removeFirst();
		return packet;
	}
	
	public synchronized void setFinished() {
		mIsFinished = true;
	}
}
