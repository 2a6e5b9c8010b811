package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.UserPermissions;

import java.util.Properties;

/**
 * Read-only lookup. A null result means no cached permissions, so callers need a fallback.
 */
public interface UserPermissonsDao
{
	/**
	 * Get's the currently cached user permissions of a device
	 * 
	 * @param deviceId Id to select the CCTVerDevice
	 * @return The UserPermissions Object or null if not present
	 */
	public abstract UserPermissions getUserPermissions(Properties deviceId);
}
