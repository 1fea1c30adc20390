package com.torvaren.updatingfire;

import java.util.Date;

/**
 * Describes common methods of updating component, such as versioning, comparisons and cleanings.
 */
public interface Versifier {

	Build getLatestBuild();

	/**
	 * Returns the first build after the given date.
	 * 
	 * @param date
	 * @return
	 */
	Build getBuild(Date date);

	Build getBuild(long build);

	/**
	 * Returns all builds available ordered lowest to highest.
	 * 
	 * @return
	 */
	Build[] getBuilds();

	/**
	 * Cleanup of components.
	 */
	void close();
}
