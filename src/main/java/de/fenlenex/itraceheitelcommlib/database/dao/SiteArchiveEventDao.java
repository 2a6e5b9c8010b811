package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveEvent;

import java.util.List;
import java.util.Properties;

/**
 * This interfaces describes an object capabale of dealing with the cached
 * local archive event requests for site archive connector
 */
public interface SiteArchiveEventDao
{

	/**
	 * Retrieves site archive events based on the filter provided
	 */
	List<SiteArchiveEvent> getEvents(Properties filter);
}
