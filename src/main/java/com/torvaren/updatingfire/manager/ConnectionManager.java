package com.torvaren.updatingfire.manager;

import com.torvaren.updatingfire.Dialect;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Holds the connection to a database and the dialect it is spoken in.
 */
public abstract class ConnectionManager {
	protected Connection conn = null;
	protected Dialect dialect = null;

	public abstract Connection getConnection();

	public abstract Connection getConnection(String userName, String password) throws SQLException;

	public Dialect getDialect() {
		return this.dialect;
	}

	public void closeConnection(Connection con) {
		try {
			if ((con != null) && (!con.isClosed())) {
				if (!con.getAutoCommit()) {
					con.rollback(); /* an open transaction keeps Derby from closing */
				}
				con.close();
			}
		} catch (SQLException e) {
		}
	}

	public void close() {
		closeConnection(this.conn);
	}
}
