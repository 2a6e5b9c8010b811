/*
 * Orders archive tracks by date, comparing year, then month, then day, so sorting with it puts the
 * earliest day first.
 */
package com.ralretix.itrace.communication.data;

import java.util.Comparator;

public  class HYAchiveTrackComparator implements Comparator<HYArchiveTrack>
{
	@Override
	public int compare(HYArchiveTrack lhs, HYArchiveTrack rhs) 
	{
		// Both tracks must carry a non-null date, since the date fields are read directly.
		HYDate d1 = lhs.getDate();
		HYDate d2 = rhs.getDate();
		
		if (d1.getYear() == d2.getYear())
		{
			if (d1.getMonth() == d2.getMonth())
			{
				return new Integer(d1.getDay()).compareTo(new Integer(d2.getDay()));
			} else
			{
				return new Integer(d1.getMonth()).compareTo(new Integer(d2.getMonth()));
			}
		} else
		{
			return new Integer(d1.getYear()).compareTo(new Integer(d2.getYear()));
		}
	}
}
