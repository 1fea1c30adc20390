/*
 * Connects to SQL Server using the URL, user and password in the "settings" resource bundle, and
 * lists the user tables of the "sdo" schema, dropping names in the shared exception set. The
 * connection and the table list are each created once and then reused.
 */
package com.torvaren.updatingfire.manager;

import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.database.model.OriginalTable;
import com.torvaren.updatingfire.dialect.SQLServerDialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public final class SqlServerTableConnectionManager extends TableConnectionManager {
	private List<OriginalTable> tables = null;

	public SqlServerTableConnectionManager() {
		// No URL is passed. The dialect is set here, so getDialect returns it without the URL
		// prefix lookup, which would have no URL to read.
		super(null);
		dialect = new SQLServerDialect();
	}

	public Connection getConnection() {
		if (this.conn != null) {
			return this.conn;
		}
		try {
			// Loads the SQL Server JDBC driver class so that DriverManager can resolve the URL.
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		} catch (ClassNotFoundException cnfe) {
			throw new UpdatingException("Could not find JDBC-ODBC Bridge driver class.", cnfe);
		}
		try {
			// The bundle and its three keys must exist; otherwise ResourceBundle throws a
			// MissingResourceException.
			ResourceBundle settings = ResourceBundle.getBundle("settings");
			this.conn = DriverManager.getConnection(settings.getString("sqlserver.url"), settings.getString("sqlserver.user"), settings.getString("sqlserver.password"));
			return this.conn;
		} catch (SQLException e) {
			throw new UpdatingException("Cannot create source connection.", e);
		}
	}
	
	/**
	 * Joins tables to their schemas and keeps only type 'U' tables in schema 'sdo'.
	 */
	private static String SQL_LOAD_TABLES = "select t.name TABLE_NAME from SYS.TABLES t, SYS.SCHEMAS s where s.schema_id = t.schema_id and s.name = 'sdo' and t.type = 'U'";

	public String getLoadTablesSQL() {
		return SQL_LOAD_TABLES;
	}

	/**
	 * A failed query leaves the cache null, so a later call tries again.
	 */
	public final List<OriginalTable> getTables() {
		if (this.tables != null) {
			return this.tables;
		}
		
		List<OriginalTable> tables = new ArrayList<OriginalTable>();
		Statement ps = null;
		ResultSet rs = null;
		try {
			try {
				ps = getConnection().createStatement();
				rs = ps.executeQuery(getLoadTablesSQL());
				while (rs.next()) {
					String name = rs.getString(1);
					// Compares in trimmed upper-case form, the form in which the exception set
					// stores its entries.
					if (!EXCEPTIONS.contains(name.trim().toUpperCase())) {
						tables.add(new OriginalTable(name));
					}
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			}
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not read tables. ", getLoadTablesSQL());
		}
		this.tables = tables; /* kept once read in full */
		return this.tables;
	}

}
