package com.torvaren.updatingfire;

import org.configurator.Type;

/**
 * Transfers builds between the local system and the version server.
 */
public interface Loader {

	/**
	 * Checks if a given build type can be uploaded.
	 * <p/>
	 * This requires network access. Configure exports to enable a system to upload to the version server the parts
	 * necessary.
	 * @param type
	 * @return
	 */
	boolean isUploadable(final Type type);

	/**
	 * Uploads a given type to the version server.
	 *
	 * @param type
	 * @return Build number uploaded or -1 if not uploadable.
	 * @throws UpdatingException
	 */
	int upload(final Type type) throws UpdatingException;

	/**
	 * Uploads a file in working directory to the version server.
	 *
	 * @param filename
	 * @return Build number uploaded.
	 * @throws UpdatingException
	 */
	int upload(final String filename) throws UpdatingException;

	/**
	 * Retrieves newest build from update server.
	 *
	 * @throws UpdatingException
	 */
	int download() throws UpdatingException;
}
