/*
 * Time of day as hour, minute and second, plus the derived count of seconds since midnight.
 */
package com.ralretix.itrace.communication.data;

public class HYTime 
{
	/**
	 * 86399, the last second of a day, 23:59:59.
	 */
	public static final int MaxSeconds = 24*60*60 - 1;
	
	public int Hour;
	public int Minute;
	public int Second;
	public int TotalSeconds;
	
	public HYTime(byte h, byte m, byte s)
	{
		Hour = h;
		Minute = m;
		Second = s;
		
		// Computed once, so later field edits leave it stale; 01:02:03 gives 3723.
		TotalSeconds = Second + Minute*60 + Hour*3600;
	}
}
