/*
 * Converts the compact date and time types into a java.util.Date in the default time zone.
 */
package com.ralretix.itrace.communication.data;

import java.util.Calendar;
import java.util.Date;

public class HYDateTimeHelper 
{
	public static Date getDate(HYDate date, HYTime time)
	{
		Calendar cal = Calendar.getInstance();
		// The year is stored as an offset from 2000 and the month as 1 to 12, so 24 and 3 become
		// 2024 and Calendar month 2.
		cal.set(Calendar.YEAR, date.getYear() + 2000);
		cal.set(Calendar.MONTH, date.getMonth() - 1);
		cal.set(Calendar.DAY_OF_MONTH, date.getDay());
		cal.set(Calendar.HOUR_OF_DAY, time.Hour);
		cal.set(Calendar.MINUTE, time.Minute);
		cal.set(Calendar.SECOND, time.Second);
		// MILLISECOND is never set, so it keeps the value from the moment getInstance was called.
		return cal.getTime();
	}
}
