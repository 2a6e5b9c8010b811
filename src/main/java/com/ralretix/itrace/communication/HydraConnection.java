/*
 * Tracks the state of one client on a shared physical connection and turns state changes into
 * calls on the events receiver. Connect gets the physical connection for the address from
 * HYPhysicalConnection and registers this client with it; Disconnect and PerformCommand go through
 * that same object, and commands are passed on only while this client's own state is Connected.
 * mState is volatile because updateConnectionState writes it from network threads while callers
 * read it on theirs. The device getters delegate to mPhysical, so they need Connect to have run.
 */
package com.ralretix.itrace.communication;

import com.ralretix.itrace.communication.Globals.ConnectionState;
import com.ralretix.itrace.communication.commandhandlers.HYCommandHandler;

/**
 * One client's handle on a Hydra device; several of them can share one HYPhysicalConnection.
 * Events reach the receiver on network threads.
 */
public class HydraConnection {
	private final HYConnectionAddress mAddress;
	private final HydraConnectionEvents mReceiver;
	HYPhysicalConnection mPhysical;
	volatile ConnectionState mState = ConnectionState.Disconnected;

	public HydraConnection(HYConnectionAddress addr, HydraConnectionEvents receiver) {
		mAddress = addr;
		mReceiver = receiver;
	}

	public void Connect() {
		mPhysical = HYPhysicalConnection.ConnectionWithAddress(mAddress);
		mPhysical.Connect(this);
	}

	public void Disconnect() {
		if (mPhysical != null)
			mPhysical.Disconnect(this);
	}

	public boolean isConnected() {
		return mState == ConnectionState.Connected;
	}

	public boolean isInterrupted() {
		return mState == ConnectionState.ConnectionInterrupted;
	}

	public boolean isPhysicalConnected() {
		if (mPhysical == null)
			return false;
		ConnectionState s = mPhysical.getConnectionState();
		// Treats the shared link as up in every state except these three, so this can be true
		// while this client itself is not Connected.
		return s != ConnectionState.Disconnected && s != ConnectionState.Disconnecting && s != ConnectionState.TimedOut;
	}

	// DEBUG: act as if the network went down
	public void simulateNetowkrError() {
		updateConnectionState(ConnectionState.ConnectionInterrupted);
	}

	// The physical connection's address carries the user id translated at login
	public HYConnectionAddress getAddress() {
		return mPhysical != null ? mPhysical.address : mAddress;
	}

	public String getDeviceName() { return mPhysical.getDeviceName(); }
	public String getDeviceVersion() { return mPhysical.getDeviceVersion(); }
	public boolean getCmsPriorityActive() { return mPhysical.getCmsPriorityActive(); }
	public HYUserConfig getUserConfig() { return mPhysical.getUserConfig(); }
	public int getActiveConfig() { return mPhysical.getActiveConfig(); }

	public int connectionError() {
		int error = mPhysical != null ? mPhysical.connectionError() : 0;
		// Without an error code from the physical connection, a failed or timed-out client still
		// reports the generic failure, so such a failure never yields 0.
		if (error == 0 && (mState == ConnectionState.ConnectionFailed || mState == ConnectionState.TimedOut))
			error = Globals.ConnectionFailureReasonConnectionFailed;
		return error;
	}

	// Devices before V02.02 use the old PTZ configuration keys
	public boolean isLegacy() {
		// Compares the first six characters as text, e.g. "V02.01" sorts before "V02.02" and
		// counts as legacy, which holds only for the fixed-width version form.
		return getDeviceVersion().substring(0, 6).compareTo("V02.02") < 0;
	}

	public void PerformCommand(HYCommandHandler h) {
		// When not connected the command is not handed on, and the handler's receiver, if any,
		// gets OnCommandFailed with the generic reason.
		if (isConnected())
			mPhysical.PerformCommand(h);
		else if (h.eventReceiver != null)
			h.eventReceiver.OnCommandFailed(h, Globals.ConnectionFailureReasonConnectionFailed);
	}

	public void updateConnectionState(ConnectionState s) {
		// A reestablished connection is stored as Connected so isConnected and PerformCommand work
		// again, while the receiver still gets the distinct reestablished event.
		mState = s == ConnectionState.ConnectionReestablished ? ConnectionState.Connected : s;
		switch (s) {
			case Connected:
				mReceiver.OnConnected(this);
				break;
			case Disconnected:
				mReceiver.OnDisconnected(this);
				break;
			case ConnectionInterrupted:
				mReceiver.OnConnectionInterrupted(this);
				break;
			case ConnectionReestablished:
				mReceiver.OnConnectionReestablished(this);
				break;
			case ConnectionFailed:
			case TimedOut:
			// Three failure states share one callback; states not listed, such as Disconnecting,
			// change mState without any callback.
			case ConnectionRefused:
				mReceiver.OnConnectionFailed(this);
				break;
			case CommunicationError:
				mReceiver.OnCommunicationError(this);
				break;
			default:
				break;
		}
	}

	public void notificationReceived(int type, byte[] data) {
		mReceiver.OnNotificationReceived(type, data);
	}

	public void onExecptionOccurred(Throwable t) {
		mReceiver.OnExceptionOccurred(t);
	}
}
