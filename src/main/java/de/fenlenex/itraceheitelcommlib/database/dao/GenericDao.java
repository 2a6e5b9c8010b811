package de.fenlenex.itraceheitelcommlib.database.dao;

/**
 * Objects are keyed by a long id. store covers both insert and update, so callers need not check
 * for an existing row first.
 */
public interface GenericDao<DomainObject> {
	/**
	 * Inserts or updates a domain object to the database
	 * 
	 * @param object The domain object to add to the database
	 */
	public void store(DomainObject object);
	
	/** Deletes a specific domain object from the database
	 * 
	 * @param id The ID of the object to delete
	 */
	public void delete(long id);
	
	/**
	 * Retrieves a specific domain object from the database
	 * 
	 * @param id The ID of the object to retrieve
	 *  @returns The domain object identified by <code>id</code> or <code>null</code>
	 */
	public DomainObject findById(long id);
}
