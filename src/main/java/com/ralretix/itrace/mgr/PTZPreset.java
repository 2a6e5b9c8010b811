/*
 * Plain data holder for one PTZ preset: id, name and home-position flag.
 */
package com.ralretix.itrace.mgr;

public class PTZPreset {

	public int mId;
	public String mName;
	public boolean mIsHomePosition;
	
	public PTZPreset(int Id, String Name, boolean isHome) {
		mId = Id;
		mName = Name;
		mIsHomePosition = isHome;
	}
}
