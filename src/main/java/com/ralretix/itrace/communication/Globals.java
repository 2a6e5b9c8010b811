package com.ralretix.itrace.communication;

public class Globals {
	public enum ConnectionState {
    	Disconnected,
    	Connecting,
    	Authenticating,
    	Connected,
    	Disconnecting,
    	ConnectionFailed,
    	TimedOut,
    	CommunicationError,
    	ConnectionInterrupted,
    	ConnectionRefused,
    	ConnectionReestablished
    };
    
    /**
     * Zero means no failure and every reason is negative. The values do not follow the listed
     * order: an unknown user is -2 and a blocked user -1. Compare against the names, never the
     * position.
     */
    public static final int ConnectionFailureNone						= 0;    	// no connection failure
    public static final int ConnectionFailureReasonUnknownUser			= -2;    	// Unknown user
    public static final int ConnectionFailureReasonUserBlocked			= -1;    	// User is blocked
    public static final int ConnectionFailureReasonBadPassword			= -3;    	// bad password
    public static final int ConnectionFailureReasonConnectionFailed		= -4;		// connection failed
    public static final int ConnectionFailureReasonInvalidUserRights	= -5;		// Invalid user rights
    
    public static final int MaxCamerasToRequest = 32;        // Default number of cameras to expect
    
    public static final int AudioTransmitConnectionTypeTCP = 0;			// Audio is transmitted on the control channel (callback)
    public static final int AudioTransmitConnectionTypeUDP = 1;       	// Audio is transmitted on a separate UDP channel
}
