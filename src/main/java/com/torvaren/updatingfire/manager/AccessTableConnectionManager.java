/*
 * Lists the user tables of an Access .mdb file through the ODBC bridge, dropping names in the
 * shared exception set. The list is read once and cached.
 */
package com.torvaren.updatingfire.manager;

import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.database.model.OriginalTable;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class AccessTableConnectionManager extends TableConnectionManager {
	private List<OriginalTable> tables = null;
	
	public AccessTableConnectionManager(File mdbFile) {
		// Builds a DSN-less ODBC URL from the file's absolute path, so the connection does not
		// depend on the working directory.
		super("jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=" + mdbFile.getAbsolutePath());
	}

	protected AccessTableConnectionManager(String url) {
		super(url);
	}
	
	/**
	 * Only rows whose isExcepted flag is False are read from the Access system table.
	 */
	private static String SQL_LOAD_TABLES = "SELECT name FROM MSysTables WHERE isExcepted = False";

	public String getLoadTablesSQL() {
		return SQL_LOAD_TABLES;
	}

	/**
	 * Final, so subclasses change the query only through getLoadTablesSQL(). A failed read leaves
	 * the cache null, so the next call queries again.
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
					// Names are trimmed and upper-cased to match the form in which the exception
					// set stores its entries.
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
