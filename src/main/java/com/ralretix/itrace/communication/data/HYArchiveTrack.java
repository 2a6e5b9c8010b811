/*
 * Holds one archive day: its date, plus a map of timeline interval lists keyed by integer that is
 * set after construction.
 */
package com.ralretix.itrace.communication.data;

import java.util.HashMap;
import java.util.List;

public class HYArchiveTrack
{
	/**
	 * Null until setTimelineData is called.
	 */
	private HashMap<Integer, List<HYTimelineData>> timelineData;
	private HYDate date;
	
	public HYArchiveTrack(HYDate dt)
	{
		date = dt;
	}
	
	public HYDate getDate()
	{
		return date;
	}
	
	public int getItemCount()
	{
		// Counts map keys, not the intervals inside the lists, and gives 0 before any data is set.
		return timelineData != null ? timelineData.size() : 0;
	}
	
	public HashMap<Integer, List<HYTimelineData>> getTimelineData()
	{
		return timelineData;
	}
	
	public void setTimelineData(HashMap<Integer, List<HYTimelineData>> data)
	{
		timelineData = data;
	}

	public String getDescription() 
	{
		return date != null ? date.getDescription() : "";
	}
}
