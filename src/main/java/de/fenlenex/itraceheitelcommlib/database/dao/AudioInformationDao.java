package de.fenlenex.itraceheitelcommlib.database.dao;

import java.util.Properties;

/**
 * Like the other device lookups here, the id is passed as a Properties set.
 */
public interface AudioInformationDao
{
	/**
	 * Returns if the live audio interface is available on the SiteAccess
	 * 
	 * @param objectId The unique ID of the SiteAccess server.
	 * @return true if live audio is available
	 */
	public boolean isLiveAudioAvailable(Properties objectId);

}
