package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.PTZInformation;

import java.util.Properties;

/**
 * Read-only lookup by device id. Callers must handle a null result.
 */
public interface PTZInformationDao
{
	/**
	 * Returns the ptz information block for a CCTVer device
	 * 
	 * @param deviceId Unique ID of the CCTVer deviec
	 * @return the PTZInformation object or null if none exists for provided device id
	 */
	public abstract PTZInformation getInformation(Properties deviceId);
}
