/*
 * Turns a queue of RTP datagrams into whole HBOX-framed units and hands their contents on. run
 * takes each datagram, strips the fixed 12-byte RTP header and appends the payload to mFrameBuffer
 * until a packet with the marker bit closes the unit. naluEventTrigger then walks the HBOX records
 * in that unit and gathers the video NAL data or audio data into a fresh array. Video goes to the
 * NALU receiver under mNalLock, and audio goes to the streaming events handler. GOP statistics
 * gathered while parsing feed the optional overflow check in run, which holds back video until the
 * next type 1 record.
 */
package com.ralretix.itrace.streaming;

import com.ralretix.itrace.util.Logger;

import java.net.DatagramPacket;
import java.util.concurrent.atomic.AtomicBoolean;

class ProcessRtpPacketThread2 extends Thread {
	/**
	 * Header records may contribute at most this many NAL units to one unit; data and audio
	 * records allow only one.
	 */
	private static final int MAX_NUM_NALS_PER_RTP = 2;	// expect 1 SPS + 1 PPS
	private static final int MAX_FRAME_SIZE = 512 * 1024;
	private static final int MIN_RTP_HEADER_LENGTH = 12;
	private static final int HBOX_HEADER_LENGTH = 16;	// distinct from RTP header length
	private static final String TAG = "itrace_ProcRtpPacThr2";
	private DatagramPacketQueue mDatagramPacketQueue;
	private boolean mIsFinished;
	/**
	 * Set by removeReceiveNALU and cleared by the processing thread once it has dropped the
	 * receiver, either right after a video dispatch or when the queue returns nothing.
	 */
	private AtomicBoolean mRequestRemoveNaluReceiver = new AtomicBoolean(false);

	Object mNalLock = new Object();
	NALUReceivedEvent mNaluReceivedEvent = null;
	
	/**
	 * Reassembly buffer: payloads are appended at mFrameBufferPos until a marker packet arrives,
	 * and a unit larger than 512 KiB is thrown away.
	 */
	byte[] mFrameBuffer = new byte[MAX_FRAME_SIZE];
	int mFrameBufferPos = 0;
	/**
	 * Sequence number of the last appended packet, or -1 before the first one.
	 */
	int mLastFrameSeq = -1;
	
	private int mCodecId;
    private boolean mAudioEnabled;
    byte[] tmpHeader = new byte[5];
    String tmpNalBuf;
    private int countAudioPackets = 0;
    private int countVideoFrames = 0;
    private StreamInformation mStreamInformation;
	IStreamingEvents mStreamingEventsHandler;
	
	/**
	 * Counts datagrams since the last type 1 record; the running average below sets the overflow
	 * threshold used in run.
	 */
	private int packetsConsumedPerGOP = 0;
	private int avgPacketsConsumedPerGOP = 0;
	private int framesPerGOP = 0;
	private int GOPCount = 0;
	/**
	 * While true, video units are parsed but not dispatched; overflow detection sets it and the
	 * next type 1 record clears it.
	 */
	private boolean skipUntilNextIFrame = false;
	
	private boolean mEnableOverflowDetection = false;
	Object mStreamingEventsContext;

	public ProcessRtpPacketThread2(NALUReceivedEvent nre, DatagramPacketQueue datagramPacketQueue, StreamInformation streamInformation) {
		synchronized( mNalLock ) {
			mNaluReceivedEvent = nre;
		}

		mDatagramPacketQueue = datagramPacketQueue;

		mStreamInformation = streamInformation;
		mStreamingEventsHandler = null;
		mIsFinished = false;
		mCodecId = -1;
		mAudioEnabled = false;
	}

	public void setAudioEnabled(boolean enable) {
		mAudioEnabled = enable;
	}
	public void setCodecId(int value) {
		mCodecId = value;
	}
	/**
	 * Combines unsigned bytes with the first argument most significant, e.g.
	 * toInt((byte)0x01,(byte)0x02) is 258; callers pass bytes in reverse to read little-endian
	 * fields.
	 */
	private int toInt(byte b3, byte b2, byte b1, byte b0){
		int _b3 = b3 < 0 ? b3 + 256 : b3;
		int _b2 = b2 < 0 ? b2 + 256 : b2;
		int _b1 = b1 < 0 ? b1 + 256 : b1;
		int _b0 = b0 < 0 ? b0 + 256 : b0;
		return (_b3 << 24) + (_b2 << 16) + (_b1 << 8) + _b0;
	}
	private int toInt(byte b2, byte b1, byte b0){
		int _b2 = b2 < 0 ? b2 + 256 : b2;
		int _b1 = b1 < 0 ? b1 + 256 : b1;
		int _b0 = b0 < 0 ? b0 + 256 : b0;
		return (_b2 << 16) + (_b1 << 8) + _b0;
	}
	private int toInt(byte b1, byte b0){
		int _b1 = b1 < 0 ? b1 + 256 : b1;
		int _b0 = b0 < 0 ? b0 + 256 : b0;
		return (_b1 << 8) + _b0;
	}
	
	public void setEnableOverflowDetection(boolean enable) {
		mEnableOverflowDetection = enable;
	}
	
	/**
	 * Each HBOX record is a 16-byte header then L payload bytes: byte 0 holds version (high
	 * nibble, expected 8) and type (low nibble), bytes 2 to 4 hold L, bytes 5 and 6 hold
	 * milliseconds, bytes 7 to 10 hold seconds, all little-endian. The timestamp passed on is that
	 * of the last record parsed.
	 */
	private void naluEventTrigger(byte[] buf, int len) {
		int[] pos = new int[MAX_NUM_NALS_PER_RTP];
		int[] nal_len = new int[MAX_NUM_NALS_PER_RTP];
		int nal_count = 0;
		int nal_total_len = 0;
		int parsePos = 0;
		long timestamp = 0;
		boolean hasVideo = false;
		boolean hasAudio = false;
		
		// Strict less-than: a tail of 16 bytes or fewer is not parsed and is reported by the
		// length check after the loop.
		while (parsePos + HBOX_HEADER_LENGTH < len) {
			int version = ((buf[parsePos] & 0xf0) >> 4);
			int frameType = (buf[parsePos] & 0x0f);
			int L = toInt(buf[parsePos+4], buf[parsePos+3], buf[parsePos+2]) ;
			int milliseconds = toInt(buf[parsePos+6], buf[parsePos+5]);
			timestamp = toInt(buf[parsePos+10], buf[parsePos+9], buf[parsePos+8], buf[parsePos+7]) * 1000L + milliseconds;

			if ( version != 8 ) {
				Logger.LOGE(TAG, "invalid HBOX version: " + version);
			}
			parsePos+= HBOX_HEADER_LENGTH;

			// A payload that runs past the end of the unit drops the whole unit without any
			// dispatch.
			if (parsePos + L > len) {
				Logger.LOGE(TAG, "HBOX missing data");
				return;
			}

			switch (frameType) {
			case 5:	// Header frames
				hasVideo = true;
				if(hasAudio) {
					Logger.LOGE(TAG, "audio hbox concated with video?");
				}
				if (nal_count<MAX_NUM_NALS_PER_RTP) {
					pos[nal_count] = parsePos;
					nal_len[nal_count] = L;
					nal_total_len += L;
					nal_count++;
					if( nal_count == MAX_NUM_NALS_PER_RTP && L != 8 ) {
						Logger.LOGW(TAG, "PPS len: "+L+" != 8");
					}
				} else {
					Logger.LOGE(TAG, "too many NALs in HBOX header frame packet?");
				}
				break;
			// Type 1 starts a new GOP; from the sixth GOP on, the last GOP's packet count is
			// folded into the average, e.g. 40 and 60 give 50. Counters are then cleared and any
			// overflow skip ends. There is no break, so the record is then stored like a type 2
			// record.
			case 1: 
				GOPCount++;
				if(GOPCount > 5) {
					if(avgPacketsConsumedPerGOP == 0) {
						avgPacketsConsumedPerGOP = packetsConsumedPerGOP;
					} else {
						avgPacketsConsumedPerGOP = (avgPacketsConsumedPerGOP + packetsConsumedPerGOP) / 2;
					}
				}
				if((GOPCount % 10) == 0) {
					Logger.LOGI(TAG, "Avg packets/GOP:" + avgPacketsConsumedPerGOP + " frames/GOP:" + framesPerGOP);
				}
				packetsConsumedPerGOP = 0;
				framesPerGOP = 0;
				if(skipUntilNextIFrame) {
					Logger.LOGI(TAG, "Send frames again after overflow!");
					skipUntilNextIFrame = false;
				}
			case 2:	// Video frames
				hasVideo = true;
				if(hasAudio) {
					Logger.LOGE(TAG, "audio hbox concated with video?");
				}
				// Only the first data record of a unit is kept; later ones are logged, though
				// their bytes still advance parsePos.
				if (nal_count<1) {
					pos[nal_count] = parsePos;
					nal_len[nal_count] = L;
					nal_total_len += L;
					nal_count++;
				} else {
					Logger.LOGE(TAG, "too many NALs in HBOX frame packet?");
				}
				framesPerGOP++;
				break;
			case 6:	// Audio frame
				hasAudio = true;
				if(hasVideo) {
					Logger.LOGE(TAG, "video hbox concated with audio?");
				}
				if (nal_count<1) {
					int audioOffset = 0;
					// For codec id 23 a prefix is stripped: 68 bytes when the first four bytes
					// read little-endian as 1, otherwise 20. Other codec ids keep the whole
					// payload.
					if(mCodecId == 23) {
						if (L >= 4 && toInt(buf[parsePos+3], buf[parsePos+2], buf[parsePos+1], buf[parsePos]) == 1) {
							audioOffset = 48 + 20;
						} else {
							audioOffset = 20;
						}
					}
					if (L < audioOffset) {
						Logger.LOGE(TAG, "HBOX audio frame too short: " + L);
						break;
					}
					pos[nal_count] = parsePos + audioOffset;
					nal_len[nal_count] = L - audioOffset;
					nal_total_len += nal_len[nal_count];
					nal_count++;
				} else {
					Logger.LOGE(TAG, "too many NALs in HBOX audio packet?");
				}
				break;
			}

			parsePos += L;
		}
		if (parsePos!=len) {
			Logger.LOGE(TAG, "HBOX length mismatch, parsePos: "+parsePos + ", dataLength: " + len);
		}

		// The skip flag is tested after parsing, so a unit holding a type 1 record is already
		// dispatched. Audio is sent only when this video branch is not taken.
		if(hasVideo && (nal_count > 0) && !skipUntilNextIFrame) {
			countVideoFrames++;

			// A new array per unit, since mFrameBuffer is reused for the next unit once this
			// returns.
			byte[] naluBufferCopy = new byte[nal_total_len];
			int naluBufferCopyPos = 0;
			// gather all NALs
			for(int i = 0;i < nal_count; i++){
				System.arraycopy(buf, pos[i], naluBufferCopy, naluBufferCopyPos, nal_len[i]);
				naluBufferCopyPos += nal_len[i];
			}

			// The callback runs under mNalLock, and a pending removal is applied only after it
			// returns, on this same thread.
			synchronized( mNalLock ) {
				if(mNaluReceivedEvent != null) {
					Logger.LOGD(TAG, "in: NALU frame# " + countVideoFrames);
					mNaluReceivedEvent.naluReceived(naluBufferCopy, nal_total_len, timestamp, mStreamInformation);
					if(mRequestRemoveNaluReceiver.get() == true) {
						Logger.LOGI(TAG, "mNaluReceivedEvent has been reset!");
						mNaluReceivedEvent = null;
						mRequestRemoveNaluReceiver.set(false);
					}
				}
			}
		} else if (mAudioEnabled && hasAudio){
			countAudioPackets++;

			byte[] audioBufferCopy = new byte[nal_total_len];
			int audioBufferCopyPos = 0;
			// gather all audio data
			for(int i = 0;i < nal_count; i++){
				System.arraycopy(buf, pos[i], audioBufferCopy, audioBufferCopyPos, nal_len[i]);
				audioBufferCopyPos += nal_len[i];
			}
			if (mStreamingEventsHandler != null) {
				mStreamingEventsHandler.onStreamingItemReceived(IStreamingEvents.StreamingItem.AUDIO, audioBufferCopy);
			}
		}
    }
	
    public void setStreamingEventsHandler(IStreamingEvents streamingEventsHandler, 
    		Object streamingEventsContext) {
    	mStreamingEventsHandler = streamingEventsHandler;
    	mStreamingEventsContext = streamingEventsContext;
    }
	
	/**
	 * Reads the int as unsigned 32-bit, e.g. -1 becomes 4294967295.
	 */
	public static long getUnsignedInt(int x) {
	    return x & 0xffffffffL;
	}

	@Override
	public void run() {

		// Only GOP statistics restart here; mFrameBufferPos and mLastFrameSeq keep their values.
		framesPerGOP = 0;
		GOPCount = 0;
		avgPacketsConsumedPerGOP = 0;
	
		Logger.LOGI(TAG, "Running RTP receiver");
		while (!mIsFinished) {
			// Wait for an UDP datagram
			DatagramPacket rtpDatagram = mDatagramPacketQueue.take(5000);

			// A null from take ends the loop for good: a pending removal request is served,
			// otherwise the handler gets onStreamTimeout unless setFinished was called.
			if (rtpDatagram == null) {
				// Check streaming events
        		if( mRequestRemoveNaluReceiver.get() ) {
					Logger.LOGI(TAG, "mNaluReceivedEvent has been reset!");
					mNaluReceivedEvent = null;
	        		mRequestRemoveNaluReceiver.set(false);
				} else if (!mIsFinished && mStreamingEventsHandler != null) {
					mStreamingEventsHandler.onStreamTimeout(mStreamingEventsContext);
				} 
				break;
			}

			// Runs only once an average exists; overflowDetected is given twice the average GOP
			// packet count, e.g. 100 for an average of 50. The flag is raised once and stays until
			// the next type 1 record.
			if( mEnableOverflowDetection && 
				(avgPacketsConsumedPerGOP > 0) && 
				((mDatagramPacketQueue.overflowDetected(avgPacketsConsumedPerGOP * 2) && !skipUntilNextIFrame) && 
				 (!mIsFinished))) {
					Logger.LOGE(TAG, "Overflow detected skipping frame dispatch until next I-Frame");
					skipUntilNextIFrame = true;
					if (mStreamingEventsHandler != null) {
						mStreamingEventsHandler.onStreamBufferOverflow(mStreamingEventsContext);
					}
			}
			
			int rtpPacketLen = rtpDatagram.getLength();
			int rtpHeaderLength = MIN_RTP_HEADER_LENGTH;
			if ( rtpPacketLen == 0 ) {
				// No data to process. Loop again to wait for the next UDP datagram
				Logger.LOGE(TAG, "invalid RTP package of length " + rtpPacketLen);
				continue;
			} else 
			if (rtpPacketLen <= rtpHeaderLength) {
				Logger.LOGE(TAG, "short RTP package of length " + rtpPacketLen);
				if (rtpPacketLen < rtpHeaderLength) {
					continue;	// too short to hold an RTP header
				}
			}

			byte[] rtpPacket = rtpDatagram.getData();

			// The partial unit and this packet are both dropped; mLastFrameSeq is not updated, so
			// the next packet is reported as a sequence error.
			if (mFrameBufferPos + rtpPacketLen > MAX_FRAME_SIZE) {
				Logger.LOGE(TAG, "Frame buffer overflow!!!");
				mFrameBufferPos = 0;
				continue;	// discard current packet
			}

			// 0x80 means RTP version 2 with no padding, extension or CSRCs, the form that matches
			// the fixed 12-byte header; other values are only logged.
			if ( rtpPacket[0] != (byte) 0x80 ) {
				Logger.LOGW(TAG, "RTP Header[0] != 0x80, " + String.valueOf(rtpPacket[0]));
			}
			
			// Parse marker bit
			int markerBit = ( rtpPacket[1] & 0x80 ) >> 7;

			// Parse sequence number
			int seqNo = toInt(rtpPacket[2], rtpPacket[3]);
			
			// Parse timestamp in RTP header
			int rtpTimestampSigned = toInt(rtpPacket[4], rtpPacket[5], rtpPacket[6], rtpPacket[7]);
			long timestamp = getUnsignedInt( rtpTimestampSigned );
			
			// Check sequence of package
			if (mLastFrameSeq != -1 && ((mLastFrameSeq + 1) & 0xFFFF) != seqNo) {
				// Sequence numbers are 16-bit and wrap, so 65535 then 0 passes the check; a gap is
				// only logged and the payload is still appended.
				Logger.LOGE(TAG, "Sequence error:"+mLastFrameSeq+"-"+seqNo);
			}
			
			// Copy frame data, skipping RTP header
			int payloadLen = rtpPacketLen - rtpHeaderLength;
			System.arraycopy(rtpPacket, rtpHeaderLength, mFrameBuffer, mFrameBufferPos, payloadLen);
			mFrameBufferPos += payloadLen;

			if (markerBit != 0) {	// RTP.Marker==true: last package for a NAL-frame
				// got the NAL frame package complete
				naluEventTrigger(mFrameBuffer, mFrameBufferPos);

				// Prepare for next NALU
				mFrameBufferPos = 0;
			}

			mLastFrameSeq = seqNo;
			// A marker packet that carried a type 1 record is counted after naluEventTrigger reset
			// the counter, so it opens the new GOP's count.
			packetsConsumedPerGOP++;
		} // end while

		Logger.LOGI(TAG, "RTP receiver stopped");
	}

	/**
	 * Stops the loop at its next check and also finishes the queue; once set, onStreamTimeout is
	 * no longer raised.
	 */
	public void setFinished() {
		mIsFinished = true;
		mDatagramPacketQueue.setFinished();
	}

	/**
	 * Only raises the flag; the processing thread clears the receiver after its next video
	 * dispatch or when take returns null.
	 */
	public void removeReceiveNALU() {
		Logger.LOGI(TAG, "Request mNaluReceivedEvent reset, waiting for lock!");
		mRequestRemoveNaluReceiver.set(true);
	}
}
