/*
 * Builds a list of archive events from Properties holding numofevents and 0-based reason_evtN and
 * timestamp_evtN entries.
 */
package de.fenlenex.itraceheitelcommlib.database.dao.webapi;

import de.fenlenex.itraceheitelcommlib.database.dao.SiteArchiveEventDao;
import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class WebApiSiteArchiveEventDaoImpl implements SiteArchiveEventDao {

	@Override
	public List<SiteArchiveEvent> getEvents(Properties properties) {
		List<SiteArchiveEvent> eventList = new LinkedList<SiteArchiveEvent>();
		// Indexes start at 0 here, unlike the 1-based camera and relay keys; a missing numofevents
		// throws NumberFormatException.
		for (int i = 0; i < Integer.parseInt(properties.getProperty("numofevents")); i++) {
			SiteArchiveEvent event = new SiteArchiveEvent();
			event.setReason(properties.getProperty("reason_evt" + i));
			event.setTimestamp(transformDate(properties.getProperty("timestamp_evt" + i)));
			eventList.add(event);
		}
		return eventList;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone; a null, empty or unparseable string
	 * yields the current time instead of failing.
	 */
	private Date transformDate(String strDate) {
		Date date = new Date();
		if (strDate != null && strDate.length() > 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				date = df.parse(strDate);
			} catch (ParseException e) {
				// ignore
			}
		}
		return date;
	}
}
