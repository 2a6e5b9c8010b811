package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.DeviceInformation;

import java.util.Properties;

/**
 * Read-only access. Storing device information is not part of this interface.
 */
public interface DeviceInformationDao
{
	/**
	 * Get's the currently cached information of a CctverDevice
	 * 
	 * @param objectId Id to select the CCTVerDevice
	 * @return The DeviceInformation Object or null if not present
	 */
	public abstract DeviceInformation getInformation(Properties objectId);
}
