package com.torvaren.updatingfire;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Marks an action to complete any process that cannot be done in pure sql. E.g.
 * data migration.
 */
public interface Action extends Serializable {

	/**
	 * Executes the behaviour.
	 * 
	 * @param connection
	 * @throws UpdatingException
	 */
	void execute(final Connection connection) throws UpdatingException;
}
