package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.SiteArchiveInformation;

import java.util.Properties;

/**
 * This interfaces describes an object capabale of dealing with the cached
 * local archive information for site archive connector
 */
public interface SiteArchiveInformationDao
{
	/**
	 * Get's the currently cached information of a SiteAccess site archive request
	 * 
	 * @param deviceId Id to select the CCTVerDevice
	 * @return The SiteArchiveInformation Object or null if not present
	 */
	public abstract SiteArchiveInformation getInformation(Properties deviceId);
}
