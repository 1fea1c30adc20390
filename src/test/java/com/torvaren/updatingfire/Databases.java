package com.torvaren.updatingfire;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.firebirdsql.gds.impl.GDSType;
import org.firebirdsql.management.FBManager;

/**
 * Real Derby and Firebird databases for the tests, and SQL run on them.
 */
public final class Databases {

	/** Every connection opened here: Firebird embedded must see them closed before the JVM exits. */
	private static final List<Connection> OPENED = new ArrayList<>();

	private Databases() {
	}

	/** Closes every connection opened here. */
	public static void closeAll() throws SQLException {
		// Each open connection is rolled back first, since Derby will not close one with an active
		// transaction.
		for (Connection con : OPENED) {
			if (!con.isClosed()) {
				con.rollback();
				con.close();
			}
		}
		// Emptied so the next test starts with no connections listed.
		OPENED.clear();
	}

	/** An empty folder for one test under target/tests. */
	public static File folder(String name) {
		File dir = new File("target/tests", name);
		// Deleted first so files of an earlier run never reach the test.
		com.torvaren.updatingfire.database.FileHelper.deleteDir(dir);
		dir.mkdirs();
		return dir;
	}

	/** A Firebird database for a file ending in .fdb, else a Derby database. */
	public static Connection connect(File db) throws Exception {
		return db.getName().endsWith(".fdb") ? firebird(db) : derby(db);
	}

	/** A new or existing Derby database whose current schema is DBO. */
	public static Connection derby(File dir) throws SQLException {
		// Derby takes the user name DBO as the default schema, so unqualified tables land in DBO.
		Connection con = DriverManager.getConnection("jdbc:derby:" + dir.getAbsolutePath() + ";create=true;user=DBO");
		con.setAutoCommit(false);
		OPENED.add(con);
		return con;
	}

	/** A connection to a Firebird database, created embedded when it is missing. */
	public static Connection firebird(File file) throws Exception {
		if (!file.exists()) {
			// Only a missing file is created; an existing one is opened as it is.
			try (FBManager manager = new FBManager(GDSType.getType("EMBEDDED"))) {
				manager.start();
				manager.createDatabase(file.getAbsolutePath(), "SYSDBA", "masterkey");
			}
		}
		Properties properties = new Properties();
		properties.put("user", "SYSDBA");
		properties.put("password", "masterkey");
		properties.put("encoding", "UTF8");
		Connection con = DriverManager.getConnection("jdbc:firebirdsql:embedded:" + file.getAbsolutePath(), properties);
		con.setAutoCommit(false);
		OPENED.add(con);
		return con;
	}

	/** Runs the statements and commits. */
	public static void execute(Connection con, String... statements) throws SQLException {
		try (Statement s = con.createStatement()) {
			for (String sql : statements) {
				s.execute(sql);
				// A commit after each statement lets later statements use tables created by
				// earlier ones, which Firebird needs.
				con.commit();
			}
		}
	}

	/** Runs one statement with parameters and commits. */
	public static void update(Connection con, String sql, Object... args) throws SQLException {
		try (java.sql.PreparedStatement s = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				s.setObject(i + 1, args[i]);
			}
			s.executeUpdate();
		}
		con.commit();
	}

	/** The rows of a query, each a list of column values as strings. */
	public static List<List<String>> query(Connection con, String sql) throws SQLException {
		List<List<String>> rows = new ArrayList<>();
		try (Statement s = con.createStatement(); ResultSet r = s.executeQuery(sql)) {
			while (r.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
					String value = r.getString(i);
					// Trimmed because CHAR values come back blank-padded; null stays null.
					row.add(value == null ? null : value.trim());
				}
				rows.add(row);
			}
		}
		con.commit();
		return rows;
	}
}
