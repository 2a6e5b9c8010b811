package de.fenlenex.itraceheitelcommlib.viewer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates of the web API, "yyyy-MM-dd HH:mm:ss" in device time
 */
public class DateHelper {

	/**
	 * @return the date, or new Date(0) if the text is missing or no date
	 */
	public static Date strToDate(String strDate) {
		if (strDate != null) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strDate);
			} catch (ParseException e) {
				// fall through
			}
		}
		// Epoch 0 is the marker for a date that is missing or unreadable.
		return new Date(0);
	}

	public static Date addSeconds(Date date, int seconds) {
		// Multiplying by 1000L widens to long. Counts above about 2,147,483 seconds would overflow
		// int milliseconds.
		return new Date(date.getTime() + seconds * 1000L);
	}
}
