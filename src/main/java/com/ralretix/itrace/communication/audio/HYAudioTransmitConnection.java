/*
 * Runs one audio-sending session to a server over TCP or UDP. TCP uses a Netty client whose
 * handler calls back into this class. UDP uses UdpClient, which delivers bytes to DataReceived.
 * After the transport opens, a handshake runs: an optional CMS request, a challenge request
 * carrying the user id, then an MD5 answer to the challenge. Each reply goes through
 * handleResponse, which picks the next step from the shared connection and authentication states,
 * and state changes go through updateConnectionState, which also fires receiver events. Once
 * Connected, SendAudioData wraps each chunk with a sequence number and timestamp inside
 * SendFrame's length-type-payload layout.
 */
package com.ralretix.itrace.communication.audio;

import android.os.Looper;

import com.ralretix.itrace.communication.Globals;
import com.ralretix.itrace.communication.Globals.ConnectionState;
import com.ralretix.itrace.communication.HYConnectionAddress;
import com.ralretix.itrace.communication.Helper;
import com.ralretix.itrace.communication.UdpClient;
import com.ralretix.itrace.communication.UdpClientEvents;
import com.ralretix.itrace.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * 音频传输连接类
 */
public class HYAudioTransmitConnection implements UdpClientEvents {
	private static final String TAG = "HYATC"; //连接标签
	
	/**
	 * Frame type codes, written into the third byte of each frame by SendFrame; on incoming frames
	 * only FRAME_CHALLENGE is checked.
	 */
	private static final byte FRAME_CHALLENGE = 1; // 验证帧
	private static final byte FRAME_MD5_AUTH = 2;
	private static final byte FRAME_SPEEX_DATA = 3; 
	private static final byte FRAME_DISCONNECT = 4; // 断开连接帧
	private static final byte FRAME_USECMS = 5; 
	
	/**
	 * Sequence numbers wrap at this value, so they fit the two bytes they take in the audio
	 * header.
	 */
	private static final int SequenceCounterMax = 65536; //包序列最大值
	/**
	 * Each frame starts with a two-byte total length and a one-byte type, so the payload begins at
	 * offset 3.
	 */
	private static final int HeaderSize = 3;  // 帧头大小 
	/**
	 * Audio payload header: two bytes of sequence number, then four bytes of timestamp.
	 */
	private static final int AudioHeaderSize = 6; // 音频头数据大小
	/**
	 * Timestamp step per audio packet; after five packets the timestamp is 100.
	 */
	private static final int AudioPacketDuration = 20; // 音频包时长
	/**
	 * Mixed into the string that sendAuthentication hashes, between the password and the
	 * challenge.
	 */
	private static final String MD5CryptKey = "MD5_CRYPT_KEY_PLACEHOLDER";
	/*
	 * 认证状态
	 */
	enum AuthenticationState {
		Unauthenticated,
		SetCMS,
		RequestChallenge,
		SentAuthentication,
		Authenticated,
		Failed
	}
	
	private ClientBootstrap mTcpBootstrap; // Tcp网络服务
	/**
	 * Set only when the TCP connection comes up in onPhysicalConnected; SendFrame skips TCP writes
	 * while it is null.
	 */
	private Channel mTcpChannel; 
	private UdpClient mUdpClient; // Udp客户端
	
	private HYAudioTransmitConnectionEvents mEventsReceiver; //连接事件接口

	private HYConnectionAddress mAddress;
	private int mPort = 0; 
	/**
	 * Compared against the TCP and UDP type constants in Globals; any other value makes
	 * physicalConnect return false and SendFrame send nothing.
	 */
	private int mProtocol = -1; 
	private boolean mUseCMS = false;
	
	private int mSequenceCounter = 0; // 序列包
	private int mTimestamp = 0; // 包时间戳
	/**
	 * Last challenge parsed from the server's reply, fed into the MD5 answer.
	 */
	private int mChallenge = -1; // 验证码
	
	/**
	 * Read from the caller's thread, the timeout thread and Netty's threads, hence volatile.
	 */
	private volatile ConnectionState mConnectionState = ConnectionState.Disconnected;// 连接状态
	private int mConnectionError = 0; // 连接错误
	private AuthenticationState mAuthState = AuthenticationState.Unauthenticated;  // 认证状态
	/**
	 * Set once Connected is reached; the timeout thread polls it to stop waiting.
	 */
	private AtomicBoolean mIsConnected = new AtomicBoolean(false); // 是否已连接
	/**
	 * Remaining 100 ms ticks before the handshake counts as timed out.
	 */
	private int mTimeout = 0; // 连接超时
	
	/**
	 * 音频传输连接
	 * @param address
	 * @param port
	 * @param protocol
	 * @param useCMS
	 */
	public HYAudioTransmitConnection(HYConnectionAddress address, int port, int protocol, boolean useCMS) {
		mAddress = address;
		mPort = port;
		mProtocol = protocol;
		mUseCMS = useCMS;
	}
	
	/**
	 * 连接
	 * @param receiver 连接事件接口
	 * @return  连接是否成功
	 */
	public boolean Connect(HYAudioTransmitConnectionEvents receiver) {
		Random rand = new Random();
		
		mEventsReceiver = receiver;
		mIsConnected.set(false);
		mTimestamp = 0;
		// Starts the sequence counter at a random point; SendAudioData increments it before each
		// packet.
		mSequenceCounter = (short)rand.nextInt(SequenceCounterMax);
		
		// 调用物理连接
		boolean res = false;    //默认连接失败
		// Android does not allow network work on the main thread. From the main thread the connect
		// runs on a new thread and true is returned at once, before the outcome is known. From any
		// other thread the result of physicalConnect is returned.
		if (Looper.myLooper() == Looper.getMainLooper()) { //ui线程不能连接网络
			Thread t1 = new Thread(new Runnable() {
				public void run() { 
					physicalConnect(); 
				} });
			t1.start();
			res = true;
		} else {
			res = physicalConnect();
		}
		return res;
	}
	
	/**
	 * 断开连接
	 */
	public void Disconnect() {
		// Same main-thread rule as Connect: the disconnect frame is sent from a separate thread.
		if (Looper.myLooper() == Looper.getMainLooper()) { //ui线程需要新开线程来断开
			Thread t1 = new Thread(new Runnable() {
				public void run() { 
					requestDisconnect(); 
				} });
			t1.start();
		} else {
			requestDisconnect();
		}
	}
	
	/**
	 * 开启连接超时定时器
	 * @param Timeout
	 */
	private void startConnectionTimeoutTimer(int Timeout) {
		// Counts down in 100 ms steps; a Timeout of 3 gives 30 ticks, about three seconds.
		mTimeout = Timeout * 10;
		Runnable waitForTimeout = new Runnable() {
			public void run() {
				try {
					do {
						Thread.sleep(100);
						mTimeout--;
						if (mTimeout <= 0) {
							Logger.LOGD(TAG, "Connection timed out");
							connectionTimedOut();
							break;
						} else if (mIsConnected.get() || mConnectionState != ConnectionState.Authenticating) {
							Logger.LOGD(TAG, "Connection " + mConnectionState);
							break;
						}
					} while (true);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(waitForTimeout).start();
		Logger.LOGD(TAG, "wait for timeout runnable started");
	}
	
	/**
	 * 连接超时
	 */
	private void connectionTimedOut() {
		// updateConnectionState sends no event for TimedOut, so the failure event is fired here.
		updateConnectionState(ConnectionState.TimedOut);
		if (mEventsReceiver != null) mEventsReceiver.OnConnectionFailed(this, "Timeout");
	}
	
	/**
	 * 物理连接(Tcp、Udp)
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private boolean physicalConnect() {
		boolean res = true;
		Logger.LOGD(TAG, "physicalconnect");
		// 创建处理管道
		final HYAudioTransmitConnectionHandler connectionHandler = new HYAudioTransmitConnectionHandler(this);
		
		// The TCP branch only dispatches the connect. The handshake starts later from
		// onPhysicalConnected, and failures arrive through the handler's exceptionCaught.
		if (mProtocol == Globals.AudioTransmitConnectionTypeTCP) { // 如果是Tcp连接
			Executor bossPool = Executors.newCachedThreadPool();
			Executor workerPool = Executors.newCachedThreadPool();
			ChannelFactory factory = new NioClientSocketChannelFactory(bossPool, workerPool);
			
			mTcpBootstrap = new ClientBootstrap(factory);
			//配置网络管道
			ChannelPipelineFactory pipeline = new ChannelPipelineFactory() {
				@Override
				public ChannelPipeline getPipeline() throws Exception { 
					ChannelPipeline res = Channels.pipeline();
					res.addLast("connectionHandler", connectionHandler);
					return res; 
				} 
			};
			mTcpBootstrap.setPipelineFactory(pipeline);
			mTcpBootstrap.setOption("tcpNoDelay", true); 
			mTcpBootstrap.setOption("keepAlive", true);
			mTcpBootstrap.setOption("receiveBufferSize", 65536);
			mTcpBootstrap.setOption("writeBufferSize", 65536);
			//连接远程服务器
			mTcpBootstrap.connect(new InetSocketAddress(mAddress.host, mPort));
			
			
			Logger.LOGD(TAG, "TCP connect dispatched to:" + mAddress.host + ":" + mPort);
		} else if (mProtocol == Globals.AudioTransmitConnectionTypeUDP) { //如果是Udp连接
			try {
				mUdpClient = new UdpClient(InetAddress.getByName(mAddress.host), mPort, this);
				// UDP has no connect event, so the handshake starts here directly, guarded by a
				// three-second timeout.
				updateConnectionState(ConnectionState.Authenticating);
				startConnectionTimeoutTimer(3);
				if (mUseCMS) {
					requestCmsConnection(); //请求多频道
				} else {
					requestChallenge(); //请求连接
				}
			} catch (SocketException e) {
				e.printStackTrace();
				res = false;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				res = false;
			}
		} else {
			res = false;
		}
		return res;
	}
	
	/**
	 * 物理断连
	 */
	private void physicalDisconnect() {
		updateConnectionState(ConnectionState.Disconnecting);
		Logger.LOGD(TAG, "HYPhyConn.physicaldisconnect");
		// Closing an open TCP channel makes the handler's channelClosed call
		// onPhysicalDisconnected, which finishes the state change. Without a channel, the state is
		// set to Disconnected here.
		if (mTcpChannel != null) { //Tcp
			ChannelFuture futureClose = mTcpChannel.close();
			futureClose.addListener(new CloseListener(this)); 
		} else {
			mTcpBootstrap.releaseExternalResources();
			updateConnectionState(ConnectionState.Disconnected);
		}
	}
	
	/**
	 * 重置连接
	 */
	private void resetConnection() {
		// Frees the transport for the protocol in use, then tells the receiver the connection is
		// gone.
		if (mProtocol == Globals.AudioTransmitConnectionTypeTCP) {
			mTcpBootstrap.releaseExternalResources();
			mTcpBootstrap = null;
		} else {
			mUdpClient.close();
			mUdpClient = null;
		}
		if (mEventsReceiver != null)  mEventsReceiver.OnDisconnected(this);
	}
	
	/**
	 * 更新连接状态
	 * @param newState
	 */
	private void updateConnectionState(ConnectionState newState) {
		// Updates to the state already held are ignored, so each event fires once per change.
		if (mConnectionState != newState) {
			// While disconnecting, only Disconnected or ConnectionInterrupted may replace the
			// state; a late ConnectionFailed, for example, is logged and dropped.
			if (mConnectionState == ConnectionState.Disconnecting && 
						newState != ConnectionState.Disconnected && 
						newState != ConnectionState.ConnectionInterrupted) {
				Logger.LOGE(TAG, "Filter connection state changes while disconnecting:" + newState.toString());
			} else {
				if (newState == ConnectionState.Connected) {
					// The receiver is notified before mIsConnected is set, and the state field is
					// written after all notifications.
					if (mEventsReceiver != null)  mEventsReceiver.OnConnected(this);
					mIsConnected.set(true);
				} else if (newState == ConnectionState.Disconnecting || newState == ConnectionState.ConnectionInterrupted) {
					// 这两种状态无需通知
				} else if (newState == ConnectionState.ConnectionFailed) {
					if (mEventsReceiver != null)  mEventsReceiver.OnConnectionFailed(this, "Connection failed");
				} else if (newState == ConnectionState.ConnectionRefused) {
					if (mEventsReceiver != null)  mEventsReceiver.OnConnectionFailed(this, "Connection refused");
				} else if (newState == ConnectionState.Disconnected) {
					// For UDP, reaching Disconnected tears down the client on a new thread; for
					// TCP, teardown starts from onPhysicalDisconnected.
					if (mProtocol == Globals.AudioTransmitConnectionTypeUDP) performResetConnection();
				}
				Logger.LOGI(TAG, "Connection state now:" + newState.toString());
				mConnectionState = newState;
			}
		}
	}
	
	
	/**
	 * Called by the handler when the TCP channel connects. It keeps the channel for SendFrame,
	 * then starts the handshake, with CMS first when enabled.
	 */
	public void onPhysicalConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		updateConnectionState(ConnectionState.Authenticating);
		if (mProtocol == Globals.AudioTransmitConnectionTypeTCP) {
			Logger.LOGI(TAG, "TCP Connection Connected");
			mTcpChannel = e.getChannel();
			if (mUseCMS) {
				requestCmsConnection();
			} else {
				requestChallenge();
			}
		}
	}

	/**
	 * 物理断开
	 */
	public void onPhysicalDisconnected() {
		// A close that was not requested counts as refused if it happens during the handshake, and
		// as interrupted otherwise.
		if (mConnectionState != ConnectionState.Disconnecting) {
			Logger.LOGE(TAG, "Connection interrupted CS:" + mConnectionState.toString() + "!");
			if (mConnectionState == ConnectionState.Authenticating) {
				updateConnectionState(ConnectionState.ConnectionRefused);
			} else {
				updateConnectionState(ConnectionState.ConnectionInterrupted);
			}
		} else {
			Logger.LOGI(TAG, "Connection disconnected");
			updateConnectionState(ConnectionState.Disconnected);
		}
		// Teardown runs on a new thread in every branch.
		performResetConnection();
	}
		
	/**
	 * 新开线程内重置连接
	 */
	private void performResetConnection() {
		Runnable resetConnectionFromThread = new Runnable() {
			public void run() { 
				resetConnection(); 
			} };
		new Thread(resetConnectionFromThread).start();
	}
	
	/**
	 * 连接超时
	 */
	public void onPhysicalConnectionTimedOut() {
		connectionTimedOut();
	}
	
	public void onPhysicalConnectionError() {
		updateConnectionState(ConnectionState.CommunicationError);
		if (mEventsReceiver != null) mEventsReceiver.OnConnectionFailed(this, "Communication error");
	}
	
	public void onPhysicalConnectionException(Throwable cause) {
		// Error codes used here: -1 for a failed CMS or challenge reply, -3 for a failed
		// authentication or disconnect reply, -4 for a transport exception.
		mConnectionError = -4;
		updateConnectionState(ConnectionState.ConnectionFailed);
	}
	
	/**
	 * 获取消息数据后处理
	 * @param ctx
	 * @param e
	 */
	public void OnMessageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		// Copies all readable bytes out of the Netty buffer, so TCP and UDP data take the same
		// path into handleResponse.
		ChannelBuffer buffer = (ChannelBuffer)e.getMessage();
		byte[] msgData = new byte[buffer.readableBytes()];
		buffer.readBytes(msgData);
		handleResponse(msgData, msgData.length);
	}

	@Override
	public void DataReceived(byte[] data, int length) {
		handleResponse(data, length);
	}
	
	private void handleResponse(byte[] buffer, int length) {
		Logger.LOGD(TAG, "Received len:" + length);
		// Replies are interpreted only while disconnecting or authenticating; in any other state,
		// including Connected, received data is dropped.
		switch (mConnectionState) {
		case Disconnecting:
			if (checkDisconnectionResponse(buffer, length)) {
				updateConnectionState(ConnectionState.Disconnected);
			} else {
				mConnectionError = -3;
				updateConnectionState(ConnectionState.ConnectionFailed);
			}
			break;
		case Authenticating:
			switch (mAuthState) {
			// A good CMS reply is followed by the challenge request, giving the order CMS,
			// challenge, authentication.
			case SetCMS:
				if (checkCmsConnectionResponse(buffer, length)) {
					Logger.LOGD(TAG, "Received CMS OK");
					requestChallenge();
				} else {
					Logger.LOGE(TAG, "Received CMS Not OK");
					mConnectionError = -1;
					updateConnectionState(ConnectionState.ConnectionFailed);
				}
				break;
			case RequestChallenge:
				if (checkChallengeResponse(buffer, length)) {
					Logger.LOGD(TAG, "Received challenge:" + mChallenge);
					sendAuthentication(mChallenge);
				} else {
					Logger.LOGE(TAG, "Received challenged failed");
					mConnectionError = -1;
					updateConnectionState(ConnectionState.ConnectionFailed);
				}
				break;
			case SentAuthentication:
				if (checkAuthenticationResponse(buffer, length)) {
					Logger.LOGD(TAG, "Received auth response OK");
					updateConnectionState(ConnectionState.Connected);
				} else {
					Logger.LOGE(TAG, "Received auth failed");
					mConnectionError = -3;
					updateConnectionState(ConnectionState.ConnectionFailed);
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * 检查CMS连接结果
	 * @param buffer
	 * @param length
	 * @return 检查结果
	 */
	private boolean checkCmsConnectionResponse(byte[] buffer, int length) {
		boolean res = false;
		
		// Success is byte 0x01 right after the three-byte header, so at least four bytes are
		// needed; shorter input fails.
		if (length >= HeaderSize + 1) {
			if (buffer[HeaderSize] == 0x01)  res = true;
		}
		return res;
	}
	
	private boolean checkChallengeResponse(byte[] buffer, int length) {
		boolean res = false;
		
		// Needs the header plus a four-byte int. The type byte at index 2 must be FRAME_CHALLENGE,
		// and the challenge is read from offset 3.
		if (length >= HeaderSize + 4) {
			if (buffer[2] == FRAME_CHALLENGE) {
				mChallenge = Helper.byteArrayToInt(buffer, HeaderSize + 0);
				res = true;
			}
		}
		
		return res;
	}
	
	private boolean checkAuthenticationResponse(byte[] buffer, int length) {
		boolean res = false;
		
		// Same rule as the CMS check: byte 3 must equal 0x01.
		if (length >= HeaderSize + 1) {
			if (buffer[HeaderSize] == 0x01)  res = true;
		}
		
		return res;
	}

	private boolean checkDisconnectionResponse(byte[] buffer, int length) {
		boolean res = false;
		
		// Same rule again: byte 3 equal to 0x01 means the server accepted the disconnect.
		if (length >= HeaderSize + 1) {
			if (buffer[HeaderSize] == 0x01)  res = true;
		}
		
		return res;
	}
	
	/*
	 * 发送CMS连接请求给服务器
	 */
	private void requestCmsConnection() {
		// The auth state is set before sending, so the reply is matched to this step.
		mAuthState = AuthenticationState.SetCMS;
		SendByte(FRAME_USECMS, (byte)0x01);
	}
	
	/*
	 * 发送认证连接请求给服务器
	 */
	private void requestChallenge() {
		mAuthState = AuthenticationState.RequestChallenge;
		// Only the low eight bits of the user id fit in this one-byte payload.
		SendByte(FRAME_CHALLENGE, (byte)mAddress.userId);
	}
	
	/**
	 * 断开连接
	 */
	private void requestDisconnect() {
		updateConnectionState(ConnectionState.Disconnecting);
		// A disconnect frame has no payload, so it is just the three header bytes.
		SendFrame(FRAME_DISCONNECT, null);
		// The UDP close is only requested here. The state moves to Disconnected when the server's
		// reply passes checkDisconnectionResponse.
		if (mProtocol == Globals.AudioTransmitConnectionTypeUDP) mUdpClient.requestClose();
	}
	
	/**
	 * 发送认证
	 * @param challenge 验证码
	 */
	private void sendAuthentication(int challenge) {
		//验证字符串组合
		String crypt = String.format("%02d%s%s%08x", mAddress.userId, mAddress.password, MD5CryptKey, challenge);
		// The hashed text is the user id as two digits, the password, the key, and the challenge
		// as eight hex digits. For example, userId 7 and challenge 255 give "07" + password + key
		// + "000000ff".
		mAuthState = AuthenticationState.SentAuthentication;
		//MD5加密
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// If MD5 is unavailable, nothing is sent and the handshake does not move on.
		if (md != null) {
			md.update(crypt.getBytes());
			byte[] data = md.digest(); 
			//组合成最终验证码
			String md5Key = Helper.byteArrayToHex(data);
			byte[] md5KeyData = md5Key.getBytes();
			// The hex digest goes out as its character bytes followed by one zero byte.
			byte[] md5data = new byte[md5KeyData.length + 1];
			System.arraycopy(md5KeyData, 0, md5data, 0, md5KeyData.length);
			md5data[md5KeyData.length] = 0x00;
			//发送验证帧
			SendFrame(FRAME_MD5_AUTH, md5data);
		}
	}
	
	/**
	 * 发送数据包
	 * @param frameType 帧类型
	 * @param data  发送数据
	 */
	private void SendByte(byte frameType, byte data) {
		byte[] frameData = new byte[1];
		frameData[0] = data;
		SendFrame(frameType, frameData);
	}
	
	/**
	 * Builds length, type, payload; a one-byte payload gives a length field of 4 and a four-byte
	 * frame.
	 */
	private void SendFrame(byte frameType, byte[] frameData) {
		int dataLength = HeaderSize;
		if (frameData != null)  dataLength += frameData.length;
		
		byte[] data = new byte[dataLength];
		int offset = 0;
		// The length field counts the three header bytes as well as the payload.
		System.arraycopy(Helper.shortToByteArray(dataLength), 0, data, offset, 2); offset += 2;
		data[offset] = frameType; offset++;
		if (frameData != null)  System.arraycopy(frameData, 0, data, offset, frameData.length);
		
		if (mProtocol == Globals.AudioTransmitConnectionTypeTCP) {
			ChannelBuffer buffer = ChannelBuffers.buffer(dataLength);
			buffer.writeBytes(data);
			// TCP writes are skipped until the channel is known.
			if (mTcpChannel != null)  mTcpChannel.write(buffer);
		} else if (mProtocol == Globals.AudioTransmitConnectionTypeUDP) {
			try {
				mUdpClient.send(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 发送音频数据
	 * @param audioData 音频数据
	 */
	public void SendAudioData(byte[] audioData) {
		// Audio is dropped unless the handshake has finished, and empty chunks are dropped as
		// well.
		if (mConnectionState == ConnectionState.Connected) {
			int audioDataLen = audioData.length;
			if (audioDataLen > 0) {
				int dataSize = audioDataLen + AudioHeaderSize;  //包长度
				byte[] sendData = new byte[dataSize]; //包数据
				//总数据可看作两部分，第一部分是音频头数据(包计数和时间戳两部分)，后面是音频数据
				//取得包计数和时间戳的值
				mTimestamp += AudioPacketDuration;
				mSequenceCounter++;
				// Wraps from 65535 back to 0.
				if (mSequenceCounter >= SequenceCounterMax) mSequenceCounter = 0;
				
				//分别插入包计数和时间戳两部分
				int offset = 0;
				// A 160-byte chunk becomes a 166-byte payload and a 169-byte frame.
				System.arraycopy(Helper.shortToByteArray(mSequenceCounter), 0, sendData, offset, 2); offset += 2;
				System.arraycopy(Helper.intToByteArray(mTimestamp), 0, sendData, offset, 4);  offset += 4;
				//插入音频数据
				System.arraycopy(audioData, 0, sendData, offset, audioDataLen);
				//发送包
				SendFrame(FRAME_SPEEX_DATA, sendData);
			}
		}
	}
	
	/**
	 * Tcp连接关闭操作
	 *
	 */
	private class CloseListener implements ChannelFutureListener {

		private HYAudioTransmitConnection mConnection = null;
		public CloseListener(HYAudioTransmitConnection connection) {
			mConnection = connection;
		}
		
		@Override
		public void operationComplete(ChannelFuture future) throws Exception {
			// 关闭完成后不做处理
		}
		
	}
	

}
