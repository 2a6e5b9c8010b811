package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveTrackInformation;

import java.util.Properties;

/**
 * This interfaces describes an object capabale of dealing with the cached
 * local archive information for site archive connector
 */
public interface SiteArchiveTrackInformationDao
{
	/**
	 * Get's the currently cached track information of a SiteAccess site archive request
	 * 
	 * @param deviceId Id to select the CCTVerDevice
	 * @param trackNumber The track to select
	 * @return The SiteArchiveTrackInformation Object or null if not present
	 */
	public abstract SiteArchiveTrackInformation getInformation(Properties deviceId, String trackNumber);
}
