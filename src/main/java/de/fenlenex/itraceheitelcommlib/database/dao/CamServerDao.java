/*
 * Adds whole-collection access to CamServer records over GenericDao: fetch all, count, and sort.
 */
package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.CamServer;

public interface CamServerDao extends GenericDao<CamServer> {

	public abstract CamServer[] getAllCamServers();

	public abstract int getCamServerCount();
	
	public abstract void sort();

}
