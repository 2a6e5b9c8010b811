package com.ralretix.itrace_db;

/**
 * Camera record. Id and device id start at -1, which marks them invalid until assigned. Index
 * starts at 0 and config data at null.
 */
public class DbItraceCamera 
{
	//General data
	private long   mId       ; //Unique id of the camera, used as reference in the DB
	//Camera specific data
	private long mDevId;
	private int mIndex;
	private boolean mAvaiable; //whether the camera was detected as accessible
	private String mConfigData;
	
	public DbItraceCamera()
	{
		setId(-1);
		setAvaiable(false); //default is camera not visible
		setDevId(-1); //default is Device Id invalid
	}
	
	public long getId() {
		return mId;
	}
	public void setId(long mId) {
		this.mId = mId;
	}	
	
	public String getConfigData() {
		return mConfigData;
	}
	public void setConfigData(String mConfigData) {
		this.mConfigData = mConfigData;
	}
	
	public boolean isAvaiable() {
		return mAvaiable;
	}
	public void setAvaiable(boolean mAvaiable) {
		this.mAvaiable = mAvaiable;
	}
	public long getDevId() {
		return mDevId;
	}
	public void setDevId(long mDevId) {
		this.mDevId = mDevId;
	}
	public int getIndex() {
		return mIndex;
	}
	public void setIndex(int mIndex) {
		this.mIndex = mIndex;
	}	
}
