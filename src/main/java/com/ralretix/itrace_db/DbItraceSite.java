/*
 * Holds a site's id, name and layout configuration string as a plain data record. Each constructor
 * sets the layout to an empty string. The id defaults to -1, meaning not yet valid, unless one is
 * passed in.
 */
package com.ralretix.itrace_db;

public class DbItraceSite 
{
	private long   mId       ; //Unique id of the site
	private String mName;      //Name of the site

	private String layoutConfig;
	
	public DbItraceSite()
	{
		mName = ""; //default
		mId = -1;    //default is invalid
		this.layoutConfig = "";
	}
	
	public DbItraceSite(String aName)
	{
		mName = aName;
		mId   = -1;    //default is invalid
		this.layoutConfig = "";
	}
	
	/**
	 * Used when the site's id is already known, so the -1 default does not apply.
	 */
	public DbItraceSite(String aName, long aId)
	{
		mName = aName;
		mId   = aId;   
		this.layoutConfig = "";
	}
	
	public long getId() {
		return mId;
	}
	public void setId(long mId) {
		this.mId = mId;
	}
	
	public void setName(String aName) {
		mName = aName;
	}
	public String getName() {
		return mName;
	}
	
	public String getLayoutConfig() {
		return layoutConfig;
	}

	public void setLayoutConfig(String layoutConfig) {
		this.layoutConfig = layoutConfig;
	}
}
