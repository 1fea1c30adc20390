/*
 * Static entry point that builds each updating component around a caller's JDBC connection. Every
 * call wraps the connection in a fresh WrappedConnectionManager and returns a new component, so
 * nothing is cached or shared between calls.
 */
package com.torvaren.updatingfire;

import com.torvaren.updatingfire.database.DataApplier;
import com.torvaren.updatingfire.database.DataBuilder;
import com.torvaren.updatingfire.database.DataLoader;
import com.torvaren.updatingfire.database.DataMaker;
import com.torvaren.updatingfire.database.DataUpdater;
import com.torvaren.updatingfire.manager.WrappedConnectionManager;

import java.io.File;
import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Factory for builds. Creates updaters and appliers for database state version upgrades.
 */
public abstract class UpdatingFactory {

	public static final Logger LOG = Logger.getLogger("Updater");

	/**
	 * Being both abstract and private-constructed, the class cannot be instantiated or subclassed
	 * from outside.
	 */
	private UpdatingFactory() {
		/* NOP */
	}

	/**
	 * Creating the File does not touch the file system, so a missing working directory only shows
	 * up when the updater uses it.
	 */
	public static Updater getUpdater(final Connection conn, final String workingDirPath) {
		return new DataUpdater(new WrappedConnectionManager(conn), new File(workingDirPath));
	}

	public static Applier getApplier(final Connection conn, final String workingDirPath) {
		return new DataApplier(new WrappedConnectionManager(conn), new File(workingDirPath));
	}

	public static Builder getBuilder(final Connection conn, final String workingDirPath) {
		return new DataBuilder(new WrappedConnectionManager(conn), new File(workingDirPath));
	}

	public static Loader getLoader(final Connection conn, final String workingDirPath) {
		return new DataLoader(new WrappedConnectionManager(conn), new File(workingDirPath));
	}

	/**
	 * Unlike the other components, the maker needs only the connection and no working directory.
	 */
	public static Maker getMaker(final Connection conn) {
		return new DataMaker(new WrappedConnectionManager(conn));
	}
}
