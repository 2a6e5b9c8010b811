/*
 * Drives an RTSP session with Netty. start connects over TCP and sends OPTIONS. The response
 * handler then steps through DESCRIBE (retrying once with a digest Authorization after a 401),
 * SETUP and PLAY, choosing each next request from the last one it sent. After SETUP the RTSP
 * decoder is removed, so later bytes arrive raw: first the PLAY response, then, for TCP transport,
 * interleaved frames whose channel-0 payloads are queued as datagram packets. For UDP transport a
 * connectionless bootstrap bound to the site-local addresses queues each received datagram
 * instead. A processing thread created in bootServer drains the queue; setUrl must succeed before
 * start, and stop shuts the bootstraps down and finishes that thread.
 */
package com.ralretix.itrace.streaming;

import com.ralretix.itrace.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ConnectTimeoutException;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.DatagramChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;
import org.jboss.netty.handler.codec.rtsp.RtspRequestEncoder;
import org.jboss.netty.handler.codec.rtsp.RtspResponseDecoder;
import org.jboss.netty.handler.codec.rtsp.RtspVersions;

public class StreamingClient   {

	static final int RTP_PACKET_BUFFER_NUM = 16;
	/**
	 * Sent as the User-Agent header on the OPTIONS, DESCRIBE, SETUP and PLAY requests but not on
	 * the keepalive GET_PARAMETER.
	 */
	static final String userAgent  = "iTrace Client 1";

	private static final String TAG = "StreamingClient";
	
	static final int DEFAULT_RTP_CLIENT_TRANSPORT_PORT 	= 58072;
	/**
	 * Shared by every instance: each constructor takes the current value as its own port and
	 * advances it by two, so consecutive clients get separate port pairs (58072/58073, then
	 * 58074/58075).
	 */
	private static int transport_port= DEFAULT_RTP_CLIENT_TRANSPORT_PORT;
	/**
	 * Assigned when Netty builds the RTSP pipeline, and kept so the SETUP response handling can
	 * remove the decoder from it.
	 */
	private  ChannelPipeline mRTSPChannelPipeline;
	private boolean mGotPlayResponse = false;
	private boolean mRtspSwitchedToRTP = false;
    /**
     * Must be set before start, because bootServer, the SETUP Transport header and stop all read
     * it to choose between interleaved TCP and UDP.
     */
    private boolean mStreamUsingTCP = true;

    /**
     * Incremented at the top of every RTSP handler callback, before any request is built, so
     * OPTIONS goes out with the current value and each later request with a higher one. After the
     * switch to raw bytes it also rises with every received data chunk, and start never resets it.
     */
    private int mCSeq = 0;
    private int mRtpSeq =0;
	private String mRemoteUrl = "";
	private String mRemoteIp = "";
	private String mStreamUrl = "";
	private int mRemotePort = 0;
	private boolean mIsUrlConfigured  = false;
	/**
	 * State of the request sequence: the handler dispatches each 200 response on this value to
	 * decide which request comes next.
	 */
	private HttpMethod mLastRTSPRequest = null;
	private ClientBootstrap mClientBootstrap;
	private ConnectionlessBootstrap mConnectionlessBootstrap;
    private boolean mIsRunning = false;
	/**
	 * This instance's RTP port, copied from the shared counter at construction. UDP mode binds it,
	 * and the SETUP request advertises it together with the port one above it.
	 */
	private int mTransportPort = 0;
	private RtpReceiver   rtpReceiver = null;
    /**
     * Serialises start and stop; the handler threads read the flags without taking it.
     */
    private Object mStartStopLock = new Object() ;
	private ArrayList<String> mSDP = null;
	private IStreamingEvents  mStreamingEventHandler = null;
	private Object mStreamingEventHandlerContext = null;
	private boolean mEnableOverflowDetection = false;
	/**
	 * Reset to -1 by start, set to 0 when ParseSDP begins, and replaced by the hex value of an
	 * a=x-encoder line if the SDP has one.
	 */
	private int mEncoderFromSdp;
	private String	mRtpPayloadTypeFromSdp;
	private String	mRtpFormatParametersFromSdp;
	private NALUReceivedEvent mNaluReceivedEvent;
	private StreamInformation mStreamInformation;
	private String mUser;
	private String mPw;
	private ProcessRtpPacketThread2 mProcessRtpPacketThread;
	private boolean mAudioEnabled;
	
	public StreamingClient(NALUReceivedEvent nre, StreamInformation streamInformation) {
		mNaluReceivedEvent = nre;
		mTransportPort = transport_port;
		// The bound (1<<16)-3 is 65533. Advancing from 65532 gives 65534, whose partner 65535 is
		// still a valid port; from 65533 or above the counter wraps back to the default.
		if (transport_port < ((1<<16)-3))
			transport_port+=2;
		else
			transport_port=DEFAULT_RTP_CLIENT_TRANSPORT_PORT;
		mStreamInformation = streamInformation;
		mStreamingEventHandler =null;
		mProcessRtpPacketThread = null;
		mAudioEnabled = false;
	}

    public boolean isRunning() {
        return mIsRunning;
    }

	public boolean getAudioEnabled() { 		return mAudioEnabled; 	}
	public void setEnableOverflowDetection(boolean detect) {mEnableOverflowDetection = detect;	}
	/**
	 * Only the flag is set when no processing thread exists yet; bootServer passes the flag on
	 * when it creates the thread, so this may be called before start.
	 */
	public boolean startAudio()
	{
		mAudioEnabled = true;
		if (mProcessRtpPacketThread != null)
        {
			mProcessRtpPacketThread.setAudioEnabled(true);
        }
		return true;
	}
	public boolean stopAudio()
	{
		if (mProcessRtpPacketThread != null)
        {
			mProcessRtpPacketThread.setAudioEnabled(false);
        }
		mAudioEnabled = false;
		return true;
	}

	/**
	 * Also updates an existing receiver. The receiver hands these values to the processing thread
	 * only when bootServer runs.
	 */
	public void setStreamingEventHandler(IStreamingEvents handler, Object context)
	{
		mStreamingEventHandler = handler;
		mStreamingEventHandlerContext = context;
		if (rtpReceiver != null)
			rtpReceiver.setStreamingEventsHandler(mStreamingEventHandler, mStreamingEventHandlerContext);
	}
	
	public int getCodec() {return mEncoderFromSdp;}
  
	/**
	 * Changes the port that the next constructed instance will take; the port already stored by
	 * this instance is unchanged.
	 */
	public void setTransportPort(int port)
	{
		transport_port = port;
	}
	
	public void setUsingTCP(boolean streamUsingTCP)
	{
		mStreamUsingTCP = streamUsingTCP;
	}
	
	/**
	 * Joins two bytes as an unsigned big-endian 16-bit value. For example 0x05 and (byte)0xDC give
	 * 5*256 + 220 = 1500.
	 */
	private int toInt(byte b1, byte b2)
	{
		int tmpb1 =  b1 < 0? b1+256 : b1;  
		int tmpb2 =  b2 < 0? b2+256 : b2;
		return ((tmpb1 << 8) + tmpb2);
		
	}
	public boolean setUrl(String url, String user, String pw)
	{
		try
		{
			mUser = user;
			mPw = pw;
			mRemoteUrl = url;
			String []tokens = mRemoteUrl.split(Pattern.quote(":"));			
			if (tokens.length == 3)
			{
				String _ip = tokens[1];
				mRemoteIp = _ip.split(Pattern.quote("//"))[1];
				String _port = tokens[2];
				// Only the text before the first '/' is the port; a non-numeric port throws
				// NumberFormatException, and that makes the method return false.
				mRemotePort = Integer.parseInt(_port.split(Pattern.quote("/"))[0]);
				mIsUrlConfigured = true;
			}
			else
			{
				return false;
			}
		}
		catch(NumberFormatException nfe)
		{
    		return false;
		}
		catch(NullPointerException nfe)
		{
    		return false;
		}
		return true;
	}
	
	/**
	 * Returns true only when the TCP connect succeeds and bootServer succeeds. A call while
	 * already running returns false and changes nothing.
	 */
	public boolean start()
	{
		boolean res = false;
		synchronized (mStartStopLock)
		{
			if (!mIsRunning)
			{
				Logger.LOGD(TAG, "Start live stream:"+mRemoteUrl);
				// Per-session flags are cleared here, so the handler restarts from its
				// decoded-response path for a new session.
				mGotPlayResponse = false;
				mRtspSwitchedToRTP = false;
				mEncoderFromSdp = -1;
				if (mIsUrlConfigured == false)
				{
					Logger.LOGD(TAG, "Url not configured");
				}
				else
				{
					mIsRunning = true;
					// Configure the client.
					Executor bossPool = Executors.newCachedThreadPool();
		            Executor workerPool = Executors.newCachedThreadPool();
					ChannelFactory channelFactory =
		            new NioClientSocketChannelFactory(
		            		bossPool, workerPool);
					
					ChannelPipelineFactory factory= new ChannelPipelineFactory() {
						public ChannelPipeline getPipeline() throws Exception {
							// Each pipeline holds the RTSP request encoder and response decoder
							// ahead of the handler; the field is overwritten whenever Netty asks
							// the factory for a pipeline.
							mRTSPChannelPipeline =   Channels.pipeline();
							mRTSPChannelPipeline.addLast("encoder", new RtspRequestEncoder());
							mRTSPChannelPipeline.addLast("decoder", new RtspResponseDecoder()); 
							mRTSPChannelPipeline.addLast("handler", new MyRtspResponseHandler()); 
			                return mRTSPChannelPipeline;
			            }
			        };
					
			        mClientBootstrap = new ClientBootstrap(channelFactory);
			        mClientBootstrap.setPipelineFactory(factory);
			        mClientBootstrap.setOption("tcpNoDelay", true);
			        mClientBootstrap.setOption("keepAlive", true);
			        // Make a new connection.
			        InetSocketAddress remoteAddress=  new InetSocketAddress(mRemoteIp, mRemotePort);
			        ChannelFuture channelAfterConnect = mClientBootstrap.connect(remoteAddress);
			        // Blocks the caller, while it holds the start/stop lock, until the connect
			        // attempt finishes either way.
			        channelAfterConnect.awaitUninterruptibly();
			        Channel channel = channelAfterConnect.getChannel();
			        
			        if (!channelAfterConnect.isSuccess()) {
			            // failed to connect
			        	mClientBootstrap.releaseExternalResources();
			        	Logger.LOGD(TAG, "Initiating channel failed");
			        	mIsRunning = false;
			        }
			        else
			        {
				        HttpRequest request =  new DefaultHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.OPTIONS, mRemoteUrl);
				        request.setHeader("CSeq", mCSeq);
				        request.setHeader("User-Agent", userAgent);
				        mLastRTSPRequest = RtspMethods.OPTIONS;
				        // The receiver and its processing thread are booted before OPTIONS is
				        // written, so the thread exists when the DESCRIBE response sets the codec
				        // on it.
				        rtpReceiver = new  RtpReceiver(mStreamInformation);
				        rtpReceiver.setStreamingEventsHandler (mStreamingEventHandler, mStreamingEventHandlerContext);
				        res = rtpReceiver.bootServer();
			 	        if (res == true)
				        {
				        	channel.write(request);
				        	Logger.LOGD(TAG, "Start live stream:"+mRemoteUrl +" done");				        
				        	res = true;
				        }
				        else
				        {
				        	Logger.LOGE(TAG, "Boot rtp receiver failed:"+mRemoteUrl);
				        	mIsRunning = false;
				        }
			        }
				}
			}
		}
		return res;
	}
	
	/**
	 * The first check is made without the lock and returns true when nothing is running. The
	 * processing thread is told to finish before the channels shut down.
	 */
	public boolean stop()
	{
		if (!mIsRunning)
		{
			Logger.LOGE(TAG, "Stop stream:"+mRemoteUrl +" not running!");
			return true;
		}
		synchronized (mStartStopLock)
		{
			if (rtpReceiver != null)
				rtpReceiver.removeReceiveNALU();
			if (mIsRunning)
			{
				mClientBootstrap.shutdown();
				mClientBootstrap.releaseExternalResources();
				if (!mStreamUsingTCP)
				{
					// The connectionless bootstrap exists only in UDP mode, where bootServer
					// created it.
					mConnectionlessBootstrap.releaseExternalResources();
				}
				mIsRunning = false;
			}
		}
		return true;
	}
		
	/**
	 * Runs on Netty's worker threads and reads and writes the outer client's fields directly. It
	 * handles decoded responses before SETUP and raw ChannelBuffers after it.
	 */
	public class MyRtspResponseHandler extends SimpleChannelHandler {

    	static final int   RTSP_KEEPALIVE_TIMEOUT_MS = 60000;
        /**
         * Per the RTSP interleaved framing, each frame begins with '$' (0x24), then a channel byte
         * and a 16-bit big-endian length, making four header bytes.
         */
        static final int   RFC2326_RTP_OVER_RTSP_MAGIC	=	0x24; //36;
        static final int   RFC2326_RTP_OVER_RTSP_HEADER_SIZE = 4;
        static final int   MAX_FRAGMENTED_IP_PACKET_SIZE = (1<<16) - 171;

        /**
         * Sized at twice the largest frame so that a partial frame plus a new chunk can fit; the
         * check before each read prevents writing past the end.
         */
        byte[]	 mReceiveBuffer =  new byte[2*MAX_FRAGMENTED_IP_PACKET_SIZE];
		int      mBytesReceived = 0;
		int      mChannel = 0; 
        int      mPacketLenght = 0;

    	/**
    	 * A header offset of -1 means no frame header has been parsed yet. Once a header at offset
    	 * 0 is read, the data offset becomes 4 and stays set until the whole frame has been
    	 * consumed.
    	 */
    	int      mHeaderOffset = -1;
        int      mDataOffset = -1;


        /**
         * Set when the stream stops starting with '$' or a keepalive reply is not OK. While set,
         * only a '$' followed by channel 0 is accepted as a new frame start.
         */
        boolean  mLostSync =  false;

    	String   mSessionId = null;

    	/**
    	 * Time of the PLAY response or of the last GET_PARAMETER sent; compared against the
    	 * 60-second timeout on each received chunk.
    	 */
    	long     mLastKeepAliveTime = 0;	    	

    	private boolean mExpectKeepaliveResponse = false;

        /**
         * Returns the MD5 of the UTF-8 bytes as 32 lower-case hex characters, or null if the
         * encoding or algorithm is unavailable.
         */
        public String md5Java(String message){
        	String digest = null;
        	try {
        		MessageDigest md = MessageDigest.getInstance("MD5");
        		byte[] hash;
        		hash = md.digest(message.getBytes("UTF-8"));
                    
    			//converting byte array to Hexadecimal String
                    
        		StringBuilder sb = new StringBuilder(2*hash.length);
        		for(byte b : hash){
        			// Masking with 0xff stops negative bytes from sign-extending, and %02x keeps
        			// the leading zero, so 0x0A becomes "0a".
        			sb.append(String.format("%02x", b&0xff));
        		}
                    
        		digest = sb.toString();
         
        	} catch (UnsupportedEncodingException ex) {
        	} catch (NoSuchAlgorithmException ex) {
        	}
        		return digest;
        }
    		
    	/**
    	 * Scans each SDP line. The text after the first ':' of an a=x-encoder line is parsed as
    	 * hex (for example "a=x-encoder:1A" gives 26), and a=rtpmap and a=fmtp values are kept as
    	 * text, such as "96 H264/90000". A later line of the same kind overwrites an earlier one.
    	 * The result is false if any line failed to parse.
    	 */
    	private boolean ParseSDP()
    	{
    		boolean res = true;
    		mEncoderFromSdp = 0;
    		mRtpPayloadTypeFromSdp = "";
    		mRtpFormatParametersFromSdp = "";
    		for (String line:mSDP)
    		{
    			if (line.startsWith("a=x-encoder:"))
    			{
    				Logger.LOGV(TAG, "codec from SDP: "+line);
    				try 
    				{
    					String encoder = line.substring(line.indexOf(":")+1);
        				try { 
	    					mEncoderFromSdp = Integer.parseInt(encoder, 16);
        				} catch (NumberFormatException ex) { Logger.LOGE(TAG, "exception while parsing encoder: "+ex.toString()); res = false;
        				} catch (NullPointerException ex) { Logger.LOGE(TAG, "exception while parsing encoder: "+ex.toString()); res = false; }
        			} catch (IndexOutOfBoundsException ex) { Logger.LOGE(TAG, "exception while parsing encoder: "+ex.toString()); res = false; }
    			}
    			else if (line.startsWith("a=rtpmap:"))
    			{
    				Logger.LOGV(TAG, "payload type from SDP: "+line);
    				try 
    				{
    					mRtpPayloadTypeFromSdp = line.substring(line.indexOf(":")+1);
        			} catch (IndexOutOfBoundsException ex) { Logger.LOGE(TAG, "exception while parsing payload type: "+ex.toString()); res = false; }
    			}
    			else if (line.startsWith("a=fmtp:"))
    			{
    				Logger.LOGV(TAG, "format parameters from SDP: "+line);
    				try 
    				{
    					mRtpFormatParametersFromSdp = line.substring(line.indexOf(":")+1);
        			} catch (IndexOutOfBoundsException ex) { Logger.LOGE(TAG, "exception while parsing format parameters: "+ex.toString()); res = false; }
    			}
    		}
    		return res;
    	}
    	
    	private String[] mRtspResponseLine = null;
    	/**
    	 * Looks for the CRLFCRLF that ends a response header. The loop stops three bytes short of
    	 * the end so that the +3 index stays inside the buffered data. A null response line
    	 * afterwards means no complete header was found, and callers use this to tell an
    	 * incomplete header from a non-OK one.
    	 */
    	private boolean parseRtspResponse(int offset)
      	{
    		boolean res = false;
    		int rtspResponseEndPos = offset;
    		mRtspResponseLine = null;
    		
    		while(rtspResponseEndPos < (mBytesReceived-3))
    		{
    			if ((mReceiveBuffer[rtspResponseEndPos] == '\r') && (mReceiveBuffer[(rtspResponseEndPos+1)] == '\n') &&
        				(mReceiveBuffer[(rtspResponseEndPos+2)] == '\r') && (mReceiveBuffer[(rtspResponseEndPos+3)] == '\n'))
        		{
        			// Example: "RTSP/1.0 200 OK\r\nCSeq: 4\r\n\r\n" has its terminator at index
        			// 24, so 28 bytes are consumed and any following bytes are shifted to the
        			// front of the buffer.
        			rtspResponseEndPos += 4;
        			byte [] responseHeaderArray = new byte[rtspResponseEndPos];
        			System.arraycopy(mReceiveBuffer, 0, responseHeaderArray, 0, rtspResponseEndPos);
        			String ResponseHeader =new String(responseHeaderArray);
        			mRtspResponseLine = ResponseHeader.split(Pattern.quote("\r\n"));
        			int consumedBytes = rtspResponseEndPos;
        			int spareBytes = mBytesReceived-consumedBytes;
        			if (spareBytes > 0)
        			{
    	    			System.arraycopy(mReceiveBuffer, consumedBytes, mReceiveBuffer, 0, spareBytes);
    	    			mBytesReceived = spareBytes;
    	    		}
        			else
        			{
    	    			mBytesReceived = 0;
    	    		}
    			    if (mRtspResponseLine != null)
    			    {
	    			    // Only the exact status line "RTSP/1.0 200 OK" counts as success; any
	    			    // other status, or other spacing, returns false with the lines still
	    			    // available.
	    			    if (mRtspResponseLine[0].compareTo("RTSP/1.0 200 OK") == 0)
	    	    		{
	    	    			res = true;
	    	    		}
				    }
    	        	break;
        		}
    			else
    			{
    				rtspResponseEndPos++;
    			}
    		}
    	    return res;
      }

    	@Override
    	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception 
    	{
    		mCSeq = mCSeq + 1;
    		Channel channel = e.getChannel();
			if (mRtspSwitchedToRTP == true)
			{
				ChannelBuffer buffer	= (ChannelBuffer) e.getMessage();
		    	int msgSize = buffer.readableBytes();  
				// Interleaved parsing starts only after the PLAY response has been seen and the
				// transport is TCP; until then the raw bytes are treated as the PLAY response.
				if ((mGotPlayResponse == true) && (mStreamUsingTCP == true))
				{
				    // The keepalive is checked only when data arrives, so it is sent on the first
				    // chunk received more than 60 s after the last one; its reply is then picked
				    // out of the interleaved stream.
				    if ((System.currentTimeMillis() - mLastKeepAliveTime) > RTSP_KEEPALIVE_TIMEOUT_MS)
				    {
					   Logger.LOGI(TAG, "send RTSP GET_PARAMETER to KeepAlive");
 					   HttpRequest request =  new DefaultHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.GET_PARAMETER, mRemoteUrl);
					   request.setHeader("CSeq", mCSeq);
					   request.setHeader("Session", mSessionId);
					   channel.write(request);
					   mLastKeepAliveTime = System.currentTimeMillis();
                       mExpectKeepaliveResponse = true;
				    }
					
	                // If the chunk does not fit, it is not read, and everything buffered so far is
	                // discarded.
	                if ((mBytesReceived + msgSize) <= mReceiveBuffer.length)
	                {
		    	    buffer.readBytes(mReceiveBuffer, mBytesReceived, msgSize);
                    mBytesReceived += msgSize;
						
                    // Each pass parses at most one header and one frame, and returns as soon as
                    // more bytes are needed.
                    for(;;) {
	                    if (mHeaderOffset == -1)
	                    {
		                    if (mBytesReceived < RFC2326_RTP_OVER_RTSP_HEADER_SIZE) return;
                            // An "RTSP" prefix is treated as a reply only while a keepalive is
                            // outstanding; otherwise the 'R' fails the magic test and resync
                            // begins.
                            if ((mExpectKeepaliveResponse == true) && (mReceiveBuffer[0] == 'R') && (mReceiveBuffer[1] == 'T')&& (mReceiveBuffer[2] == 'S') && (mReceiveBuffer[3] == 'P'))
                            {
                           	    if (parseRtspResponse(0) == true)
                           	    {
                           		    Logger.LOGI(TAG, "got RTSP OK for KeepAlive");
                                    mExpectKeepaliveResponse = false;
                           	    }
                           	    else if (mRtspResponseLine == null) return; // incomplete, wait for the rest
                           	    else
                           	    {
                           		    // A non-OK keepalive reply discards the whole buffer and
                           		    // enters lost-sync mode.
                           		    String resp = new String(mReceiveBuffer, 0, mBytesReceived);
                                    Logger.LOGE(TAG, "expected KeepAlive response, got:"+resp);		
                                    mBytesReceived = 0;
		                                if (mLostSync == false) 
		                                {
		                                	Logger.LOGE(TAG, "Signal lost sync");
		                                	mLostSync = true;
		                                }
                           	    }
                            }
	                        else if ((mReceiveBuffer[0] == RFC2326_RTP_OVER_RTSP_MAGIC)) 
	                        {
	                        	// Example: header bytes 24 00 05 DC give channel 0 and length
	                        	// 1500, with data at offset 4, so the frame is complete once 1504
	                        	// bytes are buffered.
	                        	mHeaderOffset = 0;
		                        mChannel = mReceiveBuffer[mHeaderOffset + 1];
	                            mPacketLenght = toInt(mReceiveBuffer[mHeaderOffset + 2], mReceiveBuffer[mHeaderOffset + 3]);
	                            mDataOffset = mHeaderOffset + RFC2326_RTP_OVER_RTSP_HEADER_SIZE;

		                        if (mLostSync == true)
		                        {
		                        	// While resyncing, a '$' on a non-zero channel is treated as a
		                        	// false match: one byte is dropped and processing waits for
		                        	// the next chunk.
		                        	if (mChannel != 0)
		                        	{
		                        		int remainingBytes = mBytesReceived -1;
		    	                  		System.arraycopy(mReceiveBuffer, 1, mReceiveBuffer, 0, remainingBytes);
		    	                  		mBytesReceived = remainingBytes;
		    	                  		return;
		                        	}
		                        	else
		                        	{
		                        		Logger.LOGE(TAG, "magic resync attempt");
		                        		mLostSync = false;
		                        	}
		                        }
	                        }
	                        else
	                        {
	                        	// Searches the buffer for the next '$' and shifts it to the front;
	                        	// if there is none, everything buffered is dropped.
	                        	if (mLostSync != true)
	                        	{
	                        		Logger.LOGE(TAG, "invalid magic "+String.valueOf(mReceiveBuffer[0])+". Lost sync?");
	                        		mLostSync = true;
	                        	}
	                        	int syncPos;
	                        	for(syncPos = 0; syncPos < mBytesReceived; syncPos++)
	                        	{
	                        		if (mReceiveBuffer[syncPos] == RFC2326_RTP_OVER_RTSP_MAGIC)
	                        		{
	                        			int remainingBytes = mBytesReceived - syncPos;
		                                System.arraycopy(mReceiveBuffer, syncPos, mReceiveBuffer, 0, remainingBytes);
		                                mBytesReceived = remainingBytes;
		                                break;
	                        		}
	                        	}
	                        	if (syncPos >= mBytesReceived) mBytesReceived = 0;
	                        }
	                   } // header offset 

	                   if (mDataOffset != -1) {
	                	    if (mBytesReceived < mDataOffset + mPacketLenght)
	                	    {
	                	  		return;
	                	    }
	                	    // Only channel 0 is queued; frames on any other channel, such as
	                	    // channel 1 of the requested interleaved=0-1 pair, are consumed and
	                	    // skipped.
	                	    if (mChannel == 0)
	                        {
	                	  	// rtp packet ready
	                        	DatagramPacket datagramPacket = new DatagramPacket(Arrays.copyOfRange( mReceiveBuffer, mDataOffset, mDataOffset + mPacketLenght ), mPacketLenght);
	                        	rtpReceiver.mDatagramPacketQueue.add(datagramPacket);
	                        }
	                	    if (mBytesReceived > mDataOffset + mPacketLenght)
	                	    {
	                	    	int consumedBytes = mDataOffset + mPacketLenght;
	                	    	int spareBytes = mBytesReceived-consumedBytes;
	                	    	System.arraycopy(mReceiveBuffer, consumedBytes, mReceiveBuffer, 0, spareBytes);
	                	    	mBytesReceived = spareBytes;
		                  		
	                	    } else {
		                           mBytesReceived = 0;
		                    }
	                	    // Cleared so that the next pass parses a fresh header from offset 0.
	                	    mHeaderOffset = -1;
	                	    mDataOffset =-1;
	                   }

	                   // A remainder of four bytes or fewer waits for the next chunk, even when it
	                   // holds exactly one header.
	                   if (mBytesReceived <= RFC2326_RTP_OVER_RTSP_HEADER_SIZE) break;
                  }
	                } else {
	                 Logger.LOGE(TAG, "mReceiveBuffer overflow");
	                 mBytesReceived = 0;
	                }
				}
				else // Parse expected RTSP PLAY response
				{
	                if ((mBytesReceived + msgSize) <= mReceiveBuffer.length)
	                {
					   buffer.readBytes(mReceiveBuffer, mBytesReceived, msgSize);
					   mBytesReceived += msgSize;
				   	
					   // Bytes that follow the PLAY response header stay buffered and are parsed
					   // as interleaved frames with the next chunk.
					   if (parseRtspResponse(0) == true)
					   {
						   mGotPlayResponse = true;
						   Logger.LOGI(TAG, "got PLAY response");
				    		if (mStreamingEventHandler != null) mStreamingEventHandler.onStreamStarted(mStreamingEventHandlerContext);
				    		// Starts the keepalive timer, so the first GET_PARAMETER goes out no
				    		// sooner than 60 s after PLAY.
				    		mLastKeepAliveTime = System.currentTimeMillis();
					   }
					   else if (mRtspResponseLine != null)
					   {
						   Logger.LOGE(TAG, "expected PLAY response, got"+mRtspResponseLine[0]);
				    		if (mStreamingEventHandler != null) mStreamingEventHandler.onStreamCommunicationError(mStreamingEventHandlerContext);
					   }
	                } else {
	                  Logger.LOGE(TAG, "mReceiveBuffer overflow while waiting for RTSP PLAY response");
	                  mBytesReceived = 0;
	                }

				}  
			}
    		else
    		{
	    		// Until SETUP completes, the decoder delivers complete HttpResponse objects, so no
	    		// byte buffering is needed here.
	    		HttpResponse  httpResponse   =(HttpResponse)e.getMessage();
	    		HttpResponseStatus stat = httpResponse.getStatus(); 
	    		if (stat.compareTo(HttpResponseStatus.OK) != 0)
	    		{
	    			Logger.LOGI(TAG, "got Response: "+httpResponse.getStatus().toString());
	    			// Any 401 is answered with an authenticated DESCRIBE, whichever request was
	    			// rejected; any other error status is reported to the event handler.
	    			if (httpResponse.getStatus().toString().compareTo("401 Unauthorized")== 0)
	    			{
	    				HttpRequest request =  new DefaultHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.DESCRIBE , mRemoteUrl );
	    			    request.setHeader("CSeq", mCSeq);
	    			    String    wwwAuthenticate = httpResponse.getHeader("WWW-Authenticate");
	    			    // Each regex keeps the quoted value including its quotes. For example, for
	    			    // `Digest realm="cam", nonce="abc"` realm is `"cam"` and nonce is `"abc"`.
	    			    String    realm = wwwAuthenticate.replaceFirst("(?s).*\\brealm=(\"[^\"]*\").*", "$1");
	    			    String    nonce = wwwAuthenticate.replaceFirst("(?s).*\\bnonce=(\"[^\"]*\").*", "$1");

	    			 	String user = mUser;
	    			 	String pw = mPw;
	    			 	String uri = mRemoteUrl;
	    			 	String cmd = "DESCRIBE";
	    			 	// Splitting `"cam"` on the quote gives ["", "cam"], so element 1 is the
	    			 	// bare value used in the hash.
	    			 	String _realmApoTokens [] = realm.split(Pattern.quote("\""));
	    			 	// Follows the digest scheme without qop: HA1 = MD5(user:realm:password),
	    			 	// HA2 = MD5(method:uri), and response = MD5(HA1:nonce:HA2).
	    			 	String noha1 = user+":"+_realmApoTokens[1]+":"+pw;
	    			 	String noha2 = cmd+":"+mRemoteUrl;
	    			 	String ha1 = md5Java(noha1);
	    			 	String ha2 = md5Java(noha2);
	    			 	String _nonceApoTokens [] = nonce.split(Pattern.quote("\""));
	    			 	String noha = ha1+":"+_nonceApoTokens[1]+":"+ha2;
	    			 	String ha = md5Java(noha);
	    			 	// Realm and nonce are inserted with the quotes they were captured with;
	    			 	// the username and URI are quoted here.
	    			 	String authorization = "Digest username="+"\""+user+"\""+", ";
	    			 	authorization += "realm="+realm+", ";
	    			 	authorization += "nonce="+nonce+", ";
	    			 	authorization += "uri="+"\""+uri+"\""+", ";
	    			 	authorization += "response="+"\""+ha+"\"";
	    			    request.setHeader("Authorization", authorization);
	    			    request.setHeader("User-Agent", userAgent);
	    			    request.setHeader("Accept", "application/sdp");
	    			    mLastRTSPRequest = RtspMethods.DESCRIBE;
	    			    channel.write(request);    
	    			}
	    			else if (mStreamingEventHandler != null) mStreamingEventHandler.onStreamCommunicationError(mStreamingEventHandlerContext);
	    		}
	    		else
	    		{
			         // A 200 is matched against the last request sent to choose the next step:
			         // OPTIONS leads to DESCRIBE, DESCRIBE to SETUP, and SETUP to PLAY.
			         if (mLastRTSPRequest.compareTo(RtspMethods.OPTIONS) == 0)
			         {
				         Logger.LOGI(TAG, "got OPTIONS response");
				         HttpRequest request =  new DefaultHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.DESCRIBE , mRemoteUrl );
				         request.setHeader("CSeq", mCSeq);
				         request.setHeader("User-Agent", userAgent);
				         request.setHeader("Accept", "application/sdp");
				         mLastRTSPRequest = RtspMethods.DESCRIBE;
				         channel.write(request);             
				     }
			         else if (mLastRTSPRequest.compareTo(RtspMethods.DESCRIBE) == 0)
			         {
				         Logger.LOGI(TAG, "got DESCRIBE response");
				         String sdp = new String(httpResponse.getContent().array());
				         // The SDP body is split into lines on CRLF for ParseSDP.
				         mSDP = new ArrayList<String>(Arrays.asList(sdp.split(Pattern.quote("\r\n"))));   	
				         ParseSDP();
				         Logger.LOGI(TAG, "stream CodecID from SDP: "+mEncoderFromSdp);
				         if (mProcessRtpPacketThread != null)
				         {
				        	 mProcessRtpPacketThread.setCodecId(mEncoderFromSdp);
				         }
				         // SETUP and PLAY go to the Content-Base URL when the server gives one,
				         // and otherwise to the original URL.
				         mStreamUrl = httpResponse.getHeader("Content-Base");
				         if (mStreamUrl == null) mStreamUrl = mRemoteUrl;
				         Logger.LOGI(TAG, "Stream URL is : "+mStreamUrl);
				         HttpRequest request =  new DefaultHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.SETUP , mStreamUrl);
				         request.setHeader ("CSeq", mCSeq);
				         request.setHeader ("User-Agent", userAgent);
				         String     client_port = String.valueOf(mTransportPort);
				         String     client_port_plus = String.valueOf(mTransportPort+1);
				         String		transport;
				         // TCP asks for RTP on interleaved channels 0 and 1 of this connection;
				         // UDP asks the server to send to the port pair that bootServer bound.
				         if (mStreamUsingTCP)
				         {
					         transport = "RTP/AVP/TCP;unicast;interleaved=0-1";
				         }
				         else
				         {
				             transport = "RTP/AVP;unicast;client_port="+client_port+"-"+client_port_plus;
				         }
					     Logger.LOGI(TAG, "Transport : "+transport);
				         request.setHeader ("Transport", transport);
				         mLastRTSPRequest = RtspMethods.SETUP;
				         channel.write(request); 				         
				     }
			        else if (mLastRTSPRequest.compareTo(RtspMethods.SETUP) == 0)
			        {
				        Logger.LOGI(TAG, "got SETUP response");
				        String session = httpResponse.getHeader("Session");
				        // Only the first ';' token is kept as the session id, so
				        // "12345678;timeout=60" yields "12345678".
				        String []tokens = session.split("\\;");
				        int tokenNumber =0;
				        for (String token:tokens)
				        {
					       if (tokenNumber == 0)
					       {
					    	   mSessionId = token;
					       }
					       tokenNumber++;
				        }
				        HttpRequest request =  new DefaultHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.PLAY , (mStreamUrl));
				        request.setHeader ("CSeq", mCSeq);
				        request.setHeader ("User-Agent", userAgent);
				        request.setHeader("Session", mSessionId);
				        request.setHeader("Range", "npt=0.000-");
		    			mLastRTSPRequest = RtspMethods.PLAY;
		    			// The decoder is removed and the raw-bytes flag set before PLAY is
		    			// written, so the PLAY response and all later data arrive as raw buffers
		    			// in the branch above. The encoder stays, so keepalive requests can still
		    			// be written.
		    			mRTSPChannelPipeline.remove("decoder");
		    		    mRtspSwitchedToRTP = true;
				        channel.write(request);  				        
				     }
				     else 
				     {
   				        Logger.LOGE(TAG, "invalid state"); 				     }
			     }
    		}	         
    	}

        /**
         * Every cause is reported to the event handler and closes the channel; only unrecognised
         * causes also have their stack trace printed.
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent event) throws Exception {

        	Logger.LOGE(TAG, "MyRtspResponseHandler exception caught:"+event.toString());
            if (event.getCause() instanceof ConnectTimeoutException) 
            {
        		if (mStreamingEventHandler != null) mStreamingEventHandler.onStreamCommunicationError(mStreamingEventHandlerContext);
            	ctx.getChannel().close();
            }
        	else
        	{
	            if (event.getCause() instanceof ChannelPipelineException) 
	            {
					if (mStreamingEventHandler != null) mStreamingEventHandler.onStreamCommunicationError(mStreamingEventHandlerContext);
					ctx.getChannel().close();
	            }
	        	else
	        	{
		            if (event.getCause() instanceof ConnectException) 
		            {
		         		if (mStreamingEventHandler != null) mStreamingEventHandler.onStreamCommunicationError(mStreamingEventHandlerContext);
		         		ctx.getChannel().close();
		             }
		        	else
		        	{
		        		event.getCause().printStackTrace();
		        		if (mStreamingEventHandler != null) mStreamingEventHandler.onStreamCommunicationError(mStreamingEventHandlerContext);
		        		ctx.getChannel().close();
		        	}
		        }
        	}
        }
    }
    

	/**
	 * Owns the packet queue shared by the TCP frame parser and the UDP handler, and stores the
	 * event handler that is passed to the processing thread when bootServer runs.
	 */
	public class RtpReceiver  {

    	public DatagramPacketQueue mDatagramPacketQueue;
    	private  StreamInformation mStreamInformation;
    	private  IStreamingEvents  mStreamingEventsHandler;
    	private  Object            mStreamContext;

        public RtpReceiver(StreamInformation streamInformation) {
        	mStreamInformation = streamInformation;
        	mStreamingEventsHandler = null;
        	mStreamContext = null;
        }

        public void setStreamingEventsHandler(IStreamingEvents streamingEventsHandler, Object streamingContext)
        {
        	mStreamingEventsHandler = streamingEventsHandler;
        	mStreamContext = streamingContext;
        }
        
    	/**
    	 * Creates a new queue and processing thread on each boot and stores the thread in the
    	 * outer field. The audio and overflow settings are applied after the thread starts. In TCP
    	 * mode nothing is bound and the result is true.
    	 */
    	public boolean bootServer() {
    		//Init
			mDatagramPacketQueue = new DatagramPacketQueue();
			mProcessRtpPacketThread = new ProcessRtpPacketThread2(mNaluReceivedEvent, mDatagramPacketQueue, mStreamInformation);
			mProcessRtpPacketThread.setStreamingEventsHandler(mStreamingEventsHandler, mStreamContext);
			mProcessRtpPacketThread.start();
			mProcessRtpPacketThread.setAudioEnabled(mAudioEnabled);
			mProcessRtpPacketThread.setEnableOverflowDetection(mEnableOverflowDetection);
		    // Configure the client.
			if (mStreamUsingTCP == false)
			{
		        DatagramChannelFactory datagramChannelFactory = new NioDatagramChannelFactory(Executors.newCachedThreadPool()); 
		        mConnectionlessBootstrap = new ConnectionlessBootstrap(datagramChannelFactory);
		        ChannelPipelineFactory factory=
		                new ChannelPipelineFactory() {
		                    public ChannelPipeline getPipeline() throws Exception {
		                        ChannelPipeline result = Channels.pipeline(); 
		                        result.addLast("handler", new MyRtpResponseHandler());
		                        return result;
		                    }
		                };
		        mConnectionlessBootstrap.setPipelineFactory(factory);
		        // Socket send and receive buffers are 1 MiB, and each read is given a fixed
		        // 2048-byte buffer.
		        mConnectionlessBootstrap.setOption("sendBufferSize",1048576);
		        mConnectionlessBootstrap.setOption("receiveBufferSize",1048576);
		        mConnectionlessBootstrap.setOption("receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(2048));
		        StringBuilder IFCONFIG = new StringBuilder(); 
		        try {
		    	    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		    	        NetworkInterface intf = en.nextElement();
		    	        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		    	            InetAddress inetAddress = enumIpAddr.nextElement();
		    		           // Only site-local addresses are kept, skipping loopback and
		    		           // link-local ones; each is bound separately on this client's
		    		           // transport port.
		    		           if ( !inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress() ) 
		    		           		IFCONFIG.append(inetAddress.getHostAddress()+"\n"); 
		    	        }
		    	    }
		    	} catch (SocketException ex) {
			    	Logger.LOGD(TAG, ex.toString()); 
			        // Failure to list the interfaces makes start report failure.
			        return false;
		    	} 
		        String ifaces[] =   IFCONFIG.toString().split("\n");
		        for (String ip_bind:ifaces)
		        {
		        	Logger.LOGD("RTP-RCV", "Binding to address:"+ip_bind+":"+mTransportPort); 
				    mConnectionlessBootstrap.bind(new InetSocketAddress( ip_bind, mTransportPort));
		        }	
			}
			return true;
         }

    	/**
    	 * Detaches the NALU callback and then marks the thread finished, so no NALUs are delivered
    	 * while it winds down.
    	 */
    	public void removeReceiveNALU()
    	{ 		
    		if (mProcessRtpPacketThread != null)
    		{
    				mProcessRtpPacketThread.removeReceiveNALU();
    				mProcessRtpPacketThread.setFinished();
    		}
    	}
    		
    	/**
    	 * Each datagram is copied into its own array and queued whole.
    	 */
    	public class MyRtpResponseHandler extends SimpleChannelHandler {
    		@Override
	     	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
	    		mRtpSeq++;
	    		ChannelBuffer buffer	= (ChannelBuffer) e.getMessage();
	    		int size = buffer.readableBytes();
	    	    byte[] bytes = new byte[size];
	    	    buffer.readBytes(bytes);
	    	    // Resets the buffer's indices after the bytes have been copied.
	    	    buffer.clear();
	          	DatagramPacket datagramPacket = new DatagramPacket(bytes, size);
	          	mDatagramPacketQueue.add(datagramPacket);  
	    	}
	    }
    }
}
