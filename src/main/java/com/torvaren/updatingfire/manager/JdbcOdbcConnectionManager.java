/*
 * Exposes an ODBC bridge connection as a DataSource, either to a fixed data source (server mode)
 * or to a directory of dBase files (client mode). One connection is opened on demand and reused
 * until close(). Server mode lists tables by querying the source, and client mode lists the .DBF
 * files in the directory. Most DataSource methods beyond the connection ones return fixed values.
 */
package com.torvaren.updatingfire.manager;

import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.database.model.OriginalTable;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class JdbcOdbcConnectionManager implements DataSource {

	private final File dir;
	private final String url;
	private final boolean server;
	private Connection conn = null;

	public JdbcOdbcConnectionManager(File workingDir, boolean isServer) {
		dir = workingDir;
		server = isServer;
		// Server mode always uses the literal source name "Source"; client mode points the dBase
		// driver at the directory's absolute path.
		url = "jdbc:odbc:" + (isServer ? "Source" : "Driver={Microsoft dBase Driver (*.dbf)};DBQ=" + dir.getAbsolutePath());
	}
	
	/**
	 * Reuses the stored connection without checking whether it has been closed; only close()
	 * clears it.
	 */
	public Connection getConnection() {
		if (this.conn != null) {
			return this.conn;
		}
		this.conn = getJdbcOdbcConnection(this.url, null, null);
		return this.conn;
	}

	public List<OriginalTable> getTables() {
		return this.server ? getServerTables() : getClientTables();
	}

	private static String SQL_LOAD_TABLES = "SELECT name FROM MSysTables WHERE isExcepted = False";

	private List<OriginalTable> getServerTables() {
		List<OriginalTable> list = new ArrayList<OriginalTable>();
		try {
			Statement ps = null;
			ResultSet rs = null;
			try {
				ps = getConnection().createStatement();
				// Every row is kept; unlike the table managers, no exception names are dropped
				// here.
				rs = ps.executeQuery(SQL_LOAD_TABLES);
				while (rs.next()) {
					list.add(new OriginalTable(rs.getString(1)));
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
			throw ExceptionHelper.exception(e, "Could not read tables. ", SQL_LOAD_TABLES);
		}
		return list;
	}

	private List<OriginalTable> getClientTables() {
		// A missing directory gives null rather than an empty list, so callers must check for
		// null.
		if (!this.dir.exists()) {
			return null;
		}
		String name;
		List<OriginalTable> list = new ArrayList<OriginalTable>();
		try {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				// Upper-casing lets ".dbf" and ".DBF" both match, and the table name is upper-case
				// too: "orders.dbf" becomes "ORDERS".
				name = files[i].getName().toUpperCase();
				if (name.endsWith(".DBF")) {
					list.add(new OriginalTable(name.substring(0, name.length() - 4)));
				}
			}
		} catch (Exception e) {
			// Any failure while listing files, a runtime one included, is wrapped as an
			// UpdatingException.
			throw new UpdatingException("Could not read tables. ", e);
		}
		return list;
	}

	private static Connection getJdbcOdbcConnection(String driver, String user,
			String password) {
		try {
			// Loads the bridge driver on every call so that DriverManager can resolve the
			// jdbc:odbc URL.
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
		} catch (ClassNotFoundException cnfe) {
			throw new UpdatingException("Could not find JDBC-ODBC Bridge driver class.", cnfe);
		}
		try {
			// If either credential is null, both are ignored and only the URL is used.
			if ((user == null) || (password == null)) {
				return DriverManager.getConnection(driver);
			}
			return DriverManager.getConnection(driver, user, password);
		} catch (SQLException e) {
			throw new UpdatingException("Cannot create source connection.", e);
		}
	}

	/**
	 * Errors while closing are swallowed, so closing never throws.
	 */
	public void closeConnection(Connection con) {
		try {
			if ((con != null) && (!con.isClosed())) {
				con.close();
			}
		} catch (SQLException e) {
		}
	}

	public void close() {
		closeConnection(this.conn);
		// Clearing the field lets the next getConnection() open a new connection.
		this.conn = null;
	}

	public DataSource getDataSource() {
		return null;
	}

	public String getURL() {
		return this.url;
	}

	/**
	 * Opens a fresh connection each time; it is neither stored nor closed by close().
	 */
	public Connection getConnection(String userName, String password) throws SQLException {
		return getJdbcOdbcConnection(this.url, userName, password);
	}

	public boolean supportsAggressiveRelease() {
		return false;
	}

	/**
	 * Zero is the DataSource convention for no login timeout; the setters below ignore their
	 * input.
	 */
	public int getLoginTimeout() throws SQLException {
		return 0;
	}

	public PrintWriter getLogWriter() throws SQLException {
		return null;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}
}
