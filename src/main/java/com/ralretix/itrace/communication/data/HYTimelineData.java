/*
 * A recorded interval for one camera with a lock flag, event mask and record id. Its helpers
 * compare intervals by seconds since midnight to find the midpoint, test for a full day, and check
 * containment, overlap and merging.
 */
package com.ralretix.itrace.communication.data;

public class HYTimelineData 
{
	public HYTime Start;
	public HYTime End;
	
	public int Camera;
	public boolean Locked;
	public int EventMask;
	public long RecId;
	
	public HYTime getMidTime()
	{
		// Half the span is truncated, so 10:00:00 to 10:00:05 gives 10:00:02.
		int totalMidSeconds = Start.TotalSeconds + (End.TotalSeconds - Start.TotalSeconds) / 2;

		int hour = totalMidSeconds / 3600;
		int residualSeconds = totalMidSeconds - hour * 3600;

		int minutes = residualSeconds / 60;
		residualSeconds = residualSeconds - minutes * 60;
		
		return new HYTime((byte)hour, (byte)minutes, (byte)residualSeconds);
	}

	public boolean IsFullDay()
	{
		// A full day means exactly 00:00:00 through 23:59:59.
		return Start.TotalSeconds == 0 && End.TotalSeconds == HYTime.MaxSeconds;
	}

	public boolean Contains(HYTimelineData d) 
	{
		// Both ends are strict, so an interval sharing a start or end with this one is not
		// contained.
		return Start.TotalSeconds < d.Start.TotalSeconds && End.TotalSeconds > d.End.TotalSeconds;
	}

	public boolean Intersects(HYTimelineData d) 
	{
		// Tests only d's endpoints, inclusively, against this interval, so this 10 to 20 against d
		// 5 to 30 gives false.
		return (d.Start.TotalSeconds >= Start.TotalSeconds && d.Start.TotalSeconds <= End.TotalSeconds) ||
				(d.End.TotalSeconds >= Start.TotalSeconds && d.End.TotalSeconds <= End.TotalSeconds);
	}

	/**
	 * Widens this interval to cover d by sharing d's HYTime objects; the camera and other fields
	 * stay unchanged.
	 */
	public void MergeWith(HYTimelineData d) 
	{
		if (d.Start.TotalSeconds < Start.TotalSeconds)
		{
			Start = d.Start;
		}

		if (d.End.TotalSeconds > End.TotalSeconds)
		{
			End = d.End;
		}
	}
}
