/*
 * Manages a JDBC connection that is either handed in already open or opened from Properties
 * holding a "url" key. The dialect comes from the first known JDBC name that prefixes the URL.
 * getConnection reopens with the stored properties whenever the connection is missing or closed.
 * Changing credentials closes the current connection first.
 */
package com.torvaren.updatingfire.manager;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.dialect.DerbyDialect;
import com.torvaren.updatingfire.dialect.FirebirdDialect;
import com.torvaren.updatingfire.dialect.SQLServerDialect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WrappedConnectionManager extends ConnectionManager {
	/**
	 * Order matters: findDialect returns the first match.
	 */
	protected static final List<Dialect> DIALECTS = new ArrayList<Dialect>(3);
	public static final String USERNAME = "user";
	public static final String PASSWORD = "password";
	
	static {
		DIALECTS.add(new FirebirdDialect());
		DIALECTS.add(new SQLServerDialect());
		DIALECTS.add(new DerbyDialect());
	}

	public static final String URL = "url";
	private String url;
	private final Properties properties = new Properties();
	
	/**
	 * Constructor for an already obtained connection.
	 */
	public WrappedConnectionManager(Connection newConn) {
		this.conn = newConn;
		try {
			DatabaseMetaData meta = this.conn.getMetaData();
			this.url = meta.getURL();
			this.dialect = findDialect(this.url);
			// Stores the connection's user name so that a later getConnection(user, password) with
			// the same credentials can keep this connection.
			if (meta.getUserName() != null) {
				this.properties.put(USERNAME, meta.getUserName());
			}
		} catch (SQLException e) {
			throw new UpdatingException("Cannot get connection.", e);
		}
	}

	/**
	 * Throws unless the properties contain "url".
	 */
	public WrappedConnectionManager(Properties newProps) {
		configure(newProps);
	}

	public void setURL(String string) {
		// Only the URL changes; the dialect found earlier stays.
		this.url = string;
	}

	public void configure(Properties props) {
		this.url = props.getProperty(URL);
		if (this.url == null) {
			throw new UpdatingException("JDBC URL was not specified by property.");
		}
		this.dialect = findDialect(this.url);
		// All given properties, the URL included, are passed to DriverManager, so driver options
		// can ride along.
		this.properties.putAll(props);
	}

	/**
	 * @return the dialect whose JDBC URLs begin as the URL does, or null
	 */
	private static Dialect findDialect(String url) {
		for (Dialect d : DIALECTS) {
			if (url.startsWith(d.getJDBCName())) {
				return d;
			}
		}
		return null;
	}

	public Connection getConnection() {
		try {
			if ((this.conn == null) || (this.conn.isClosed())) {
				this.conn = DriverManager.getConnection(this.url, this.properties);
				// Auto-commit is off for each connection opened here, so callers must commit their
				// own work.
				this.conn.setAutoCommit(false);
			}
		} catch (SQLException e) {
			throw new UpdatingException("Could not obtain JDBC connection.", e);
		}
		return this.conn;
	}

	public Connection getConnection(String userName, String password)
			throws SQLException {
		// Neither argument may be null, since equals is called on each. A mismatch with either
		// stored value closes the current connection.
		if (!userName.equals(this.properties.getProperty(USERNAME)) || !password.equals(this.properties.getProperty(PASSWORD))) {
			close(); /* the open connection has other credentials */
		}
		this.properties.setProperty(USERNAME, userName);
		this.properties.setProperty(PASSWORD, password);
		return getConnection();
	}

	public Dialect getDialect() {
		return this.dialect;
	}

	/**
	 * Closes the connection when the object is garbage-collected, if it has not been closed
	 * already.
	 */
	protected void finalize() {
		close();
	}

	public String getURL() {
		return this.url;
	}
}
