package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.Relay;

import java.util.List;
import java.util.Properties;

/**
 * A null result means no cached data, so treat it apart from an empty list.
 */
public interface RelayDao
{
	/**
	 * Get information of all cached relays on a specific CCTVer Device
	 *  
	 * @param deviceId Unique Id of the CCTVer Device 
	 * @return A List with Relay objects or {@code null} if no cached data exists
	 */
	public List<Relay> getAllRelays(Properties deviceId);
}
