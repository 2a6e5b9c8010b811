/*
 * Holds one packet and a link to the next cell; a new cell has no successor until setNext is
 * called.
 */
package com.ralretix.itrace.streaming;

import java.net.DatagramPacket;

// Node of the singly linked FIFO in DatagramPacketQueueOne
class DatagramPackeCell {
	private final DatagramPacket mPacket;
	private DatagramPackeCell mNext;

	DatagramPackeCell(DatagramPacket p) {
		mPacket = p;
	}

	void setNext(DatagramPackeCell n) {
		mNext = n;
	}

	DatagramPackeCell getNext() {
		return mNext;
	}

	DatagramPacket getDatagramPacket() {
		return mPacket;
	}
}
