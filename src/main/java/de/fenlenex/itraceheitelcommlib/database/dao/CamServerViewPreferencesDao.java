/*
 * Binds GenericDao's store, delete and find-by-id operations to CamServerViewPreferences, adding
 * nothing.
 */
package de.fenlenex.itraceheitelcommlib.database.dao;

import de.fenlenex.itraceheitelcommlib.domain.CamServerViewPreferences;

public interface CamServerViewPreferencesDao extends GenericDao<CamServerViewPreferences> {

}
