package com.torvaren.updatingfire;

/**
 * Creates the build version system. This means clearing all version information out of the database and writing new
 * version 1.0 into the <code>Version</code> table.
 */
public interface Maker {

	/**
	 * Tags the actual setup as nulled version 1.0. This prepares the database to be tracked with updating.
	 */
	void makeServer();
}
