/*
 * Netty channel handler that forwards TCP events to the connection it was built with. Received
 * messages, connects and closes go to the matching connection methods before the default handling
 * runs. Exceptions are sorted by cause: connect timeouts, pipeline errors and closed-channel
 * errors are reported and the channel is closed. Any other cause is reported as a general failure,
 * and the channel is left open here.
 */
package com.ralretix.itrace.communication.audio;

import com.ralretix.itrace.util.Logger;

import java.nio.channels.ClosedChannelException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ConnectTimeoutException;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * 音频传输连接处理类
 */
public class HYAudioTransmitConnectionHandler extends SimpleChannelHandler {
	private static final String TAG = "HYATCH";
	
	HYAudioTransmitConnection mConnection = null;
	public HYAudioTransmitConnectionHandler(HYAudioTransmitConnection connection) {
		mConnection = connection;
	}
	
	/**
	 * 接收消息数据后处理
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// The connection reads the whole buffer before the superclass passes the event on.
		if (mConnection != null)  mConnection.OnMessageReceived(ctx, e);
		super.messageReceived(ctx, e);
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		Logger.LOGD(TAG, "HYConnectionHandler Channel connected");
		if (mConnection != null)  mConnection.onPhysicalConnected(ctx, e);
		super.channelConnected(ctx, e);
	}
	
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)  throws Exception {
		Logger.LOGD(TAG, "HYConnectionHandler Channel closed");
		// This drives the connection's TCP teardown, whether or not the close was requested.
		if (mConnection !=null)  mConnection.onPhysicalDisconnected();
		super.channelClosed(ctx, e);
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		Logger.LOGE(TAG, "HYConnectionHandler exception caught:" + e.toString());
		if (e.getCause() instanceof ConnectTimeoutException) {
			mConnection.onPhysicalConnectionTimedOut();
			// Closing the channel triggers channelClosed, so onPhysicalDisconnected follows the
			// failure report.
			ctx.getChannel().close();
		} else if (e.getCause() instanceof ChannelPipelineException) {
			mConnection.onPhysicalConnectionError();
			ctx.getChannel().close();
		} else if (e.getCause() instanceof ClosedChannelException) {
			mConnection.onPhysicalConnectionError();
			ctx.getChannel().close();
		} else {
			e.getCause().printStackTrace();
			mConnection.onPhysicalConnectionException(e.getCause());
		}
	}
	
}
