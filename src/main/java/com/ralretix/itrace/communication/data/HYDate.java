package com.ralretix.itrace.communication.data;

import java.util.Locale;

// A calendar day as the device sends it: 2-digit year, month 1-12, day 1-31
public class HYDate
{
	private final int mYear, mMonth, mDay;

	public HYDate(int year, int month, int day)
	{
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	public int getYear() { return mYear; }
	public int getMonth() { return mMonth; }
	public int getDay() { return mDay; }

	public String getDescription()
	{
		// For example, (24, 3, 7) gives "07.03.2024". Locale.US keeps ASCII digits.
		return String.format(Locale.US, "%02d.%02d.%04d", mDay, mMonth, mYear + 2000);
	}
}
