/*
 * Base for managers that list a source's tables and iterate over them. Shared state built once per
 * class load holds the table names to skip, read from the keys of the "exceptions" bundle, and the
 * known dialects. A connection is opened through the ODBC bridge on first use and cached.
 * getConnectionManager picks a subclass from a file's extension or from whether it is a directory.
 * Iteration runs over getTables() and starts with iterator().
 */
package com.torvaren.updatingfire.manager;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.database.model.OriginalTable;
import com.torvaren.updatingfire.dialect.DerbyDialect;
import com.torvaren.updatingfire.dialect.FirebirdDialect;
import com.torvaren.updatingfire.dialect.SQLServerDialect;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

public abstract class TableConnectionManager extends ConnectionManager implements Iterator<OriginalTable>, Iterable<OriginalTable> {
	/**
	 * Order matters: getDialect takes the first dialect whose JDBC name prefixes the URL.
	 */
	protected static final List<Dialect> DIALECTS = new ArrayList<Dialect>(3);

	protected static final Set<String> EXCEPTIONS = new HashSet<String>();
	static {
		ResourceBundle rb = ResourceBundle.getBundle("exceptions");
		Enumeration<String> names = rb.getKeys();
		while(names.hasMoreElements()){
			// Keys are stored trimmed and upper-cased, so subclasses must normalise table names
			// the same way before testing them.
			EXCEPTIONS.add(names.nextElement().trim().toUpperCase());
		}
		DIALECTS.add(new FirebirdDialect());
		DIALECTS.add(new SQLServerDialect());
		DIALECTS.add(new DerbyDialect());
	}
	private final String url;
	private Iterator<OriginalTable> iterator = null;
	
	public TableConnectionManager(String odbcURL) {
		url = odbcURL;
	}

	public Connection getConnection() {
		// Only this method stores the connection; the two-argument overload just returns it or
		// opens one.
		if (this.conn != null) {
			return this.conn;
		}
		this.conn = getConnection(null, null);
		return this.conn;
	}

	public Dialect getDialect() {
		if (this.dialect != null) {
			return this.dialect;
		}
		// Leaves the dialect null when no JDBC name prefixes the URL, so the next call searches
		// again.
		for (Dialect d : DIALECTS) {
			if (getURL().startsWith(d.getJDBCName())) {
				this.dialect = d;
				break;
			}
		}
		return this.dialect;
	}

	public final String getURL() {
		return url;
	}

	public String toString() {
		return getURL();
	}

	public static TableConnectionManager getConnectionManager(File file) {
		String name = file.getName().toLowerCase();
		// Tests the suffix of the lower-cased name, so "DATA.MDB" maps to Access. A directory maps
		// to dBase; anything else gives null, and the consolidated manager skips it.
		if (name.endsWith("mdb")) {
			return new AccessTableConnectionManager(file);
		} else if (name.endsWith("fdb")) {
			return new FBTableConnectionManager(file);
		} else if (file.isDirectory()) {
			return new DBFTableConnectionManager(file);
		} else {
			return null;
		}
	}
	
	public Connection getConnection(String userName, String password) {
		// Returns the cached connection when there is one; otherwise it opens a new one without
		// caching it here.
		if (this.conn != null) {
			return this.conn;
		}
		try {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
		} catch (ClassNotFoundException cnfe) {
			throw new UpdatingException("Could not find JDBC-ODBC Bridge driver class.", cnfe);
		}
		try {
			// If either credential is null, both are ignored and the URL alone is used.
			if ((userName == null) || (password == null)) {
				return DriverManager.getConnection(url);
			}
			return DriverManager.getConnection(url, userName, password);
		} catch (SQLException e) {
			throw new UpdatingException("Cannot create source connection.", e);
		}
	}

	public abstract List<OriginalTable> getTables();
	
	public boolean hasNext() {
		// iterator() must be called first, because the cursor is null until then.
		return this.iterator.hasNext();
	}
	
	public OriginalTable next() {
		return this.iterator.next();
	}
	
	/**
	 * Does nothing; tables cannot be removed through the iterator.
	 */
	public final void remove() {
		
	}
	
	/**
	 * Resets the cursor and returns this manager, so each manager holds one pass at a time and
	 * for-each loops restart it.
	 */
	public TableConnectionManager iterator() {
		this.iterator = getTables().iterator();
		return this;
	}
	
}
