/*
 * Plain mutable record of a control command's camera mask, point, flags and text, with no
 * behaviour.
 */
package com.ralretix.itrace.communication.data;

public class HYControlCommand 
{
	public int cameraMask;
	public int point;
	public boolean isOn;
	public boolean isAllowed;
	public boolean isArmDisarm;
	public String commandText;
}
