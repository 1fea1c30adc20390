/*
 * Connects to an embedded Firebird database file by extending AccessTableConnectionManager with a
 * Firebird dialect, a catalog query for table names and its own connection setup. The connection
 * is opened on the first getConnection call and then kept in the inherited conn field.
 */
package com.torvaren.updatingfire.manager;

import com.torvaren.updatingfire.dialect.FirebirdDialect;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public final class FBTableConnectionManager extends AccessTableConnectionManager {
	public FBTableConnectionManager(File fdbFile) {
		super(fdbFile.getAbsolutePath());
		this.dialect = new FirebirdDialect();
	}

	/**
	 * The filter on rdb$system_flag = 0 keeps user-defined relations and excludes Firebird's own
	 * system tables.
	 */
	private static String SQL_LOAD_TABLES = "SELECT rdb$relation_name FROM rdb$relations WHERE rdb$system_flag = 0";

	public String getLoadTablesSQL() {
		return SQL_LOAD_TABLES;
	}

	/**
	 * Later calls return the cached connection without loading the driver again, and failures are
	 * rethrown as unchecked exceptions.
	 */
	public Connection getConnection() {
		if (this.conn != null) {
			return this.conn;
		}
		try {
			Class.forName("org.firebirdsql.jdbc.FBDriver");
		} catch (ClassNotFoundException cnfe) {
			throw new RuntimeException("Could not find JDBC driver class.", cnfe);
		}
		Properties connectionProperties = new Properties();
		connectionProperties.put("user", "SYSDBA");
		connectionProperties.put("password", "masterkey");
		// The connection is set to use the WIN1251 character set.
		connectionProperties.put("encoding", "WIN1251");
		try {
			this.conn = DriverManager.getConnection("jdbc:firebirdsql:embedded:" + getURL(), connectionProperties);
		} catch (SQLException e) {
			throw new RuntimeException("Cannot create source connection.", e);
		}
		return this.conn;
	}
}
