package com.torvaren.updatingfire;

import com.torvaren.updatingfire.database.model.Table;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Describes a build file that was found in working directory.
 */
public interface Build extends Serializable {

	/**
	 * A unique number identification of that build. By convention, builds start with 1 and are numbered increasingly by
	 * factor 1.
	 * 
	 * @return
	 */
	long getVersion();

	/**
	 * Optional note to build version.
	 * 
	 * @return
	 */
	String getComment();

	/**
	 * A date describing when the build ends, everything that has happened before this moment was part of this build.
	 * This <u>can</u> (but usually not), be after the moment where even a new build starts.
	 * <p />
	 * Warning: If the creation of the build may be source for errors, because the database may still change state until
	 * the export was not finished.
	 * 
	 * @return
	 */
	Timestamp getFinishDate();

	/**
	 * Start of the period this build covers. Together with getFinishDate it bounds the changes in
	 * the build, and the period may overlap the next build's start.
	 */
	Timestamp getStartDate();

	/**
	 * Collection of table definitions with rows containing primary keys only.
	 * 
	 * @return
	 */
	Table[] getTables();
}
