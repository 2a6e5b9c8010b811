/*
 * Holds a selected string value with an optional list of allowed values, and encodes only the
 * value with an sl_ prefix.
 */
package com.ralretix.itrace.communication.data;

import java.util.List;

public class HYStringList 
{
	String mValue;
	List<String> mAllowedValues;
	
	public HYStringList(String value)
	{
		// The allowed list stays null when none is given.
		this(value, null);
	}
	
	public HYStringList(String value, List<String> allowedValues)
	{
		mValue = value;
		mAllowedValues = allowedValues;
	}
	
	public String AsProperty()
	{
		return "sl_" + mValue;
	}
	
	public List<String> getAllowedValues()
	{
		return mAllowedValues;
	}
}
