package com.ralretix.itrace_db;

public class DbItraceDevice 
{
	public static final int FT2_DEFAULT_CTRL_PORT   = 2000;
	public static final int CAMDISK_DEFAULT_CTRL_PORT = 80;

	/**
	 * List positions come from getIdxOfDeviceType and getDeviceTypeOfIdx, not from ordinal(), so
	 * reordering constants does not shift them.
	 */
	public static enum eTraceDeviceType
	{
		DEVICE_TYPE_UNKNOWN,
		DEVICE_TYPE_FASTTRACE_2,
		DEVICE_TYPE_CAMDISK,
		//Add new devices above and adjust static functions below when implementing them!
	}
	
	//General data
	private long   mId       ; //Unique id of the device, used as reference in the DB
	private String mName = ""; //Name of the device
	//Network specific Data
	private String mAddress = ""; //either IP-Adress or Host name
	private int    mControlPort;  //Port used for control data
	private int	   mRtspPort;	   //Port on which the stream(s) from this device are created
	private eTraceDeviceType mDeviceType;
	//Site the device belongs to
	private long   mSiteId   ;

	
	private String mUsername;
	private String mPassword;
	
	private String mArchivePassword1;
	private String mArchivePassword2;

	//Display name of a device type for the given OEM version
	public static String getDeviceTypeName(eTraceDeviceType aDeviceType, String aOemVersion)
	{
		String result;
		switch(aDeviceType)
		{
			case DEVICE_TYPE_FASTTRACE_2:
				if(aOemVersion.compareTo("WCCTV") == 0)
					result = "FT2";
				else
					result = "FastTrace 2";
				break;
				
			case DEVICE_TYPE_CAMDISK:
				if(aOemVersion.compareTo("DRARIRIX") == 0)
					result = "DrariRix VideoGateway";
				else if(aOemVersion.compareTo("WCCTV") == 0)
					result = "WCCTV Gateway";
				else
					result = "VideoGateway";
				break;

			//Add new devices above and adjust variables below when implementing them!
			case DEVICE_TYPE_UNKNOWN: //fall-thru
			default:
					result = "Unknown";
				break;
		}
		return result;
	}
	
	/**
	 * Must stay the inverse of getDeviceTypeOfIdx: FASTTRACE_2 is 0, CAMDISK is 1, and anything
	 * else is -1. A new type needs a new index in both methods.
	 */
	public int getIdxOfDeviceType(eTraceDeviceType aType)
	{
		int result = -1; //default is -1 (illegal device type in generic lists)
		
		switch(aType)
		{
			case DEVICE_TYPE_FASTTRACE_2:
				result = 0;
				break;

			case DEVICE_TYPE_CAMDISK:
				result = 1;
				break;

			//Add new devices above and adjust variables below when implementing them!
			case DEVICE_TYPE_UNKNOWN:
			default:
				break;
		}
		
		return result;
	}
	
	/**
	 * -1 or any unmapped index gives DEVICE_TYPE_UNKNOWN, so an UNKNOWN device round-trips through
	 * index -1 and back.
	 */
	public eTraceDeviceType getDeviceTypeOfIdx(int aIdx)
	{
		eTraceDeviceType result = eTraceDeviceType.DEVICE_TYPE_UNKNOWN; //UNKNOWN for indices without a device type
		
		switch(aIdx)
		{
			case 0:
				result = eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2;
				break;
				
			case 1:
				result = eTraceDeviceType.DEVICE_TYPE_CAMDISK;
				break;
			
			//Add new devices above and adjust variables below when implementing them!
			default:
				break;
		}
		
		return result;
	}

	public String getArchivePassword1() {
		return mArchivePassword1;
	}

	public void setArchivePassword1(String mArchivePassword1) {
		this.mArchivePassword1 = mArchivePassword1;
	}

	public String getArchivePassword2() {
		return mArchivePassword2;
	}

	public void setArchivePassword2(String mArchivePassword2) {
		this.mArchivePassword2 = mArchivePassword2;
	}

	/**
	 * Defaults to a FastTrace 2 on control port 2000 and RTSP port 554, with id and site id -1.
	 * Name and address are "", and archive passwords are null.
	 */
	public DbItraceDevice()
	{
		mControlPort = FT2_DEFAULT_CTRL_PORT;
		mRtspPort    = 554;
		mDeviceType  = eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2;
		mUsername    = "";
		mPassword    = "";
		mId          = -1;
		setSiteId(-1);
	}

	/**
	 * Every type other than FASTTRACE_2, UNKNOWN included, gets control port 80.
	 */
	public DbItraceDevice(eTraceDeviceType aDeviceType)
	{
		mRtspPort = 554;
		
		if(aDeviceType == eTraceDeviceType.DEVICE_TYPE_FASTTRACE_2)
			mControlPort = FT2_DEFAULT_CTRL_PORT;
		else
			mControlPort = CAMDISK_DEFAULT_CTRL_PORT;

		mDeviceType = aDeviceType;
		mUsername   = "";
		mPassword   = "";
		mId         = -1;
		setSiteId(-1);
	}

	public long getId() {
		return mId;
	}

	public void setId(long mId) {
		this.mId = mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String adress) {
		mAddress = adress;
	}

	public eTraceDeviceType getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(eTraceDeviceType deviceType) {
		mDeviceType = deviceType;
	}
	
	public int getDeviceTypeIdx() {
		return getIdxOfDeviceType(mDeviceType);
	}

	public void setDeviceTypeIdx(int aIdx) {
		mDeviceType = getDeviceTypeOfIdx(aIdx);
	}

	public int getControlPort() {
		return mControlPort;
	}

	public void setControlPort(int controlPort) {
		mControlPort = controlPort;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public int getRtspPort() {
		return mRtspPort;
	}

	public void setRtspPort(int rtspPort) {
		mRtspPort = rtspPort;
	}

	public long getSiteId() {
		return mSiteId;
	}

	public void setSiteId(long mSiteId) {
		this.mSiteId = mSiteId;
	}
	
	
}
