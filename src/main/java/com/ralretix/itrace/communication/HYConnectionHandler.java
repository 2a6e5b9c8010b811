/*
 * Forwards events from one Netty 3 channel to an HYPhysicalConnection. Received messages and
 * connect and close events go to the connection first and then to the superclass, so the event
 * still travels on through the pipeline. Exceptions are sorted by their cause into a timeout, a
 * connection error, or a general communication error.
 */
package com.ralretix.itrace.communication;

import com.ralretix.itrace.util.Logger;

import java.net.ConnectException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ConnectTimeoutException;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class HYConnectionHandler extends SimpleChannelHandler {

	/**
	 * Set once in the constructor. The message, connect and close callbacks skip the forwarding
	 * step when it is null.
	 */
	HYPhysicalConnection mConnection = null;

	public HYConnectionHandler(HYPhysicalConnection connection) {
		this.mConnection = connection;
	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		if (null != mConnection) {
			mConnection.OnMessageReceived(ctx, e);
		}
		// Passing the event to the superclass lets later handlers in the pipeline still receive it
		// after the connection has seen it.
		super.messageReceived(ctx, e);
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		Logger.LOGD("HYCH", "HYConnectionHandler Channel connected");
		
		if(mConnection != null)
			mConnection.onPhysicalConnected(ctx, e);
	
		super.channelConnected(ctx, e);
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		Logger.LOGD("HYCH", "HYConnectionHandler Channel closed");

		if(mConnection != null)
			mConnection.onPhysicalDisconnected();
		
		super.channelClosed(ctx, e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
		Logger.LOGE("HYCH", "HYConnectionHandler exception caught:" + e.toString());

		// For a timeout or either kind of connection failure, the channel is closed right after
		// the connection is told. For any other cause, the channel stays open, and the connection
		// gets a communication-error call and then the Throwable itself.
		if (e.getCause() instanceof ConnectTimeoutException) {
			mConnection.onPhysicalConnectionTimedOut();
			ctx.getChannel().close();
		} else if (e.getCause() instanceof ChannelPipelineException) {
			mConnection.onPhysicalConnectionError();
			ctx.getChannel().close();
		} else if (e.getCause() instanceof ConnectException) {
			mConnection.onPhysicalConnectionError();
			ctx.getChannel().close();
		} else {
			mConnection.onPhysicalCommunicationError();
			e.getCause().printStackTrace();
			mConnection.onPhysicalConnectionException(e.getCause());
		}
	}

}
