package com.ralretix.itrace.communication;

import com.ralretix.itrace.util.Logger;

public class HYConnectionAddress {
	public String host;			// host name
    public String user;			// user name
    public String password;		// password
    public int 	  controlPort;	// control port
    public int 	  rtspPort;		// rtsp port
    /**
     * This is derived from user in the constructor and is not compared by IsEqualToAddress.
     */
    public int userId;
    
    public HYConnectionAddress(String Host, String User, String Password, int controlPort, int rtspPort)
    {
		// userId is the user name read as a decimal integer, so "42" gives 42. A name that is not
		// a plain integer, null included, gives -1 instead of failing construction.
		try {
			userId = Integer.parseInt(User);
		}
		catch (NumberFormatException nfe) {
			userId = -1;
		}
    	host = Host;
        user = User;
        password = Password;
        this.controlPort = controlPort;
        this.rtspPort = rtspPort;
        Logger.LOGD("HYCA", "Connection address:"+host+":"+controlPort);
    }
    
    // Compare two address objects and determine if they effectively describe the same address and
    // user credentials.
    public boolean IsEqualToAddress(HYConnectionAddress address)
    {
    	// Compare all the items
    	return 	   (host.equals(address.host) &&
			 	    user.equals(address.user) &&
			 	    password.equals(address.password) &&
			 	    controlPort == address.controlPort &&
			 	    rtspPort == address.rtspPort);
    }

    @Override
    public String toString() {
    	return "HOST:"+host+" USR:"+user + " PW:"+password +" CTRL:"+controlPort +" RTSP:"+rtspPort;
    }
}
