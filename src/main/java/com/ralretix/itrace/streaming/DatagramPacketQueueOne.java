/*
 * Same add and take handoff as DatagramPacketQueue, but packets are kept in a singly linked chain
 * of DatagramPackeCell nodes between head and tail. Each added packet's length is logged.
 */
package com.ralretix.itrace.streaming;

import com.ralretix.itrace.util.Logger;

import java.net.DatagramPacket;

class DatagramPacketQueueOne {
	private static final String TAG = "DGPQ";

	/**
	 * head is the next packet to take and tail the last one added; both are null exactly when the
	 * queue is empty.
	 */
	private DatagramPackeCell head;
	private DatagramPackeCell tail;

	private boolean mIsFinished;


	public DatagramPacketQueueOne() {
		head = null;
		tail = null;
		mIsFinished = false;
	}

	public synchronized void add(DatagramPacket datagramPacket) {
		if (datagramPacket.getLength() == 0)
			Logger.LOGE(TAG, "Trying to add empty datagramPacket!" );
		else {
			Logger.LOGI(TAG, "Add packet len:"+datagramPacket.getLength());
			DatagramPackeCell p = new 
					DatagramPackeCell(datagramPacket);
			// On an empty queue the new cell becomes both head and tail; otherwise it is linked
			// after the current tail.
			if( tail == null ) head = p;
			else tail.setNext( p );
			p.setNext( null );
			tail = p;
			notifyAll(); 
		}
	}

	public synchronized DatagramPacket take(int timeout) {
		DatagramPacket packet = null;
		while ((head == null) && (!mIsFinished)) {
			try {
				if (timeout <= 0) {
					wait();
					continue;
				} else {
					long tBefore = System.currentTimeMillis();
					wait(timeout);
					// Here the elapsed time must exceed timeout, not just reach it, before a
					// timeout is logged and null returned.
					if ((System.currentTimeMillis() - tBefore) > timeout &&
							(head == null) &&
							(mIsFinished == false))
						Logger.LOGE(TAG,"Datagram timeout after:" + timeout + "ms");
					else continue; //still got time
				}
				return packet; //null
			} catch (InterruptedException e) {
				System.out.println("InterruptedException in DatagramPacketQueue");
			}
		}

		if( head != null ) {
			DatagramPackeCell p = head;
			head = head.getNext(); 
			// Clearing tail when the last cell is removed keeps add from linking onto a cell that
			// is no longer in the chain.
			if( head == null ) tail = null; 
			packet = p.getDatagramPacket(); 
		} 
		return packet;
	}

	public synchronized void setFinished() {
		mIsFinished = true;
	}
}
