package com.torvaren.updatingfire;

import java.util.Map;

/**
 * Informs about the current available builds on the local system, and provides methods to apply a build to a database.
 */
public interface Applier extends Versifier {

	/**
	 * Returns all available (in working directory) builds. This is the local infos of available builds.
	 * 
	 * @return List of a versions with status information.
	 */
	Map<Integer, Integer> getAvailableVersions();

	/**
	 * Start the build. This uses the most current local build.
	 * 
	 * @return
	 * @throws UpdatingException
	 */
	Map<String, Integer[]> applyBuilds() throws UpdatingException;

	/**
	 * Applies builds that are within an given range.
	 * 
	 * @param fromVersion the lower limit of builds that can be processed, inclusive the value.
	 * @param toVersion the upper limit of builds that can be processed, inclusive the value.
	 */
	Map<String, Integer[]> applyBuilds(final long fromVersion, final long toVersion) throws UpdatingException;
}
