package com.torvaren.updatingfire;

import java.util.Map;

/**
 * Create Build files. Compares existing working directory build files with the current database state.
 * <p />
 * The builder is able to process different format versions of an export.
 */
public interface Builder extends Versifier {

	/**
	 * Creates a version file based on an empty database.
	 * 
	 * @return Descriptor of new file.
	 * @throws UpdatingException
	 */
	Map<String, Integer> createNewBuild(final String comment) throws UpdatingException;

	/**
	 * Creates a version file based on the current database state.
	 * 
	 * @return Descriptor of new file.
	 * @throws UpdatingException
	 */
	Map<String, Integer> createCurrentBuild(final String comment) throws UpdatingException;

	/**
	 * Creates a new version file based on the differences between an old build and new.
	 * 
	 * @param newBuild
	 * @param oldBuild
	 * @return Descriptor of new file.
	 * @throws UpdatingException
	 */
	Map<String, Integer> createBuild(final Build newBuild,
									 final Build oldBuild,
									 final String comment) throws UpdatingException;
}
