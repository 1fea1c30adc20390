package com.torvaren.updatingfire;

import java.util.Map;

/**
 * Creates a build delivery.
 */
public interface Updater extends Versifier {

	/**
	 * Creates a new differential build as formatted string in the charset UTF-8.
	 * 
	 * @param restrictingTables if <code>true</code> only tables defined in the objects schema are stored.
	 * @return The exported builds overall statistics (alloc's, free's, errors).
	 */
	public Map<String, Integer[]> update(final boolean restrictingTables) throws UpdatingException;
}
