package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.MessageInputInformation;

import java.util.Properties;

/**
 * Only a lookup is offered here. Callers must handle a null result.
 */
public interface MessageInputInformationDao
{
	/**
	 * Returns ther MessageInputInformation for a CctverDevice to a given Cctver device
	 * 
	 * @param deviceId The uniqueId of the cctver device
	 * @return The MessageInputInformation or null if none exists
	 */
	public abstract MessageInputInformation getInformation(Properties deviceId);
}
