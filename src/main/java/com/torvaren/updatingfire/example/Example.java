/*
 * Runs an end-to-end demo on embedded Derby. It creates a server database with one table, makes it
 * the version server, registers the table and fills three rows, exports a build into a new folder,
 * then applies that build to a new client database. Finally it prints the client's version, row
 * counts and rows. Every connection has auto-commit off, so execute commits each batch itself.
 */
package com.torvaren.updatingfire.example;

import com.torvaren.updatingfire.Applier;
import com.torvaren.updatingfire.Builder;
import com.torvaren.updatingfire.UpdatingFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Example: a Derby server database makes a build of its changes and a new Derby client database applies it.
 * Everything is written under target/example.
 */
public class Example {

	public static void main(String[] args) throws SQLException {
		File dir = new File("target/example");
		// The millisecond suffix gives each run new database and build folders, so create=true
		// starts with empty ones.
		File serverDb = new File(dir, "server-" + System.currentTimeMillis());
		Connection server = connect(serverDb);
		execute(server, "CREATE TABLE WARES (id BIGINT NOT NULL CONSTRAINT PK_WARES PRIMARY KEY, name VARCHAR(40), updated TIMESTAMP)");
		// each call takes a connection of its own: its manager closes it once closed or collected
		UpdatingFactory.getMaker(connect(serverDb)).makeServer();
		// The TABLES table exists only after makeServer has created it, so this insert must follow
		// that call.
		execute(server, "INSERT INTO TABLES (name, updated, isOn) VALUES ('WARES', CURRENT_TIMESTAMP, 1)",
				"INSERT INTO WARES VALUES (1, 'bolt', CURRENT_TIMESTAMP)",
				"INSERT INTO WARES VALUES (2, 'nut', CURRENT_TIMESTAMP)",
				"INSERT INTO WARES VALUES (3, 'washer', CURRENT_TIMESTAMP)");

		File builds = new File(dir, "builds-" + System.currentTimeMillis());
		Builder builder = UpdatingFactory.getBuilder(connect(serverDb), builds.getPath());
		// Prints the first entry that createNewBuild left in the new builds folder.
		System.out.println("Server exported " + builder.createNewBuild("example") + " into " + builds.list()[0]);

		File client = new File(dir, "client-" + System.currentTimeMillis());
		Applier applier = UpdatingFactory.getApplier(connect(client), builds.getPath());
		applier.applyBuilds();
		Connection check = connect(client);
		System.out.println("Client version: " + UpdatingFactory.getApplier(connect(client), builds.getPath()).getLatestBuild().getVersion());
		for (String table : new String[] {"WARES", "VERSION"}) {
			System.out.println("Client table " + table + ": " + count(check, table) + " rows");
		}
		try (Statement s = check.createStatement(); ResultSet r = s.executeQuery("SELECT id, name FROM WARES ORDER BY id")) {
			while (r.next()) {
				System.out.println("  " + r.getLong(1) + " " + r.getString(2));
			}
		}
		// Auto-commit is off, so the queries above left a transaction open; rolling it back lets
		// Derby close the connection.
		check.rollback();
		check.close();
		server.close();
	}

	private static Connection connect(File db) throws SQLException {
		// user=DBO also sets Derby's default schema, so unqualified names such as WARES resolve in
		// DBO.
		Connection con = DriverManager.getConnection("jdbc:derby:" + db.getAbsolutePath() + ";create=true;user=DBO");
		con.setAutoCommit(false);
		return con;
	}

	private static void execute(Connection con, String... statements) throws SQLException {
		try (Statement s = con.createStatement()) {
			for (String sql : statements) {
				s.execute(sql);
			}
		}
		con.commit();
	}

	private static int count(Connection con, String table) throws SQLException {
		try (Statement s = con.createStatement(); ResultSet r = s.executeQuery("SELECT count(*) FROM " + table)) {
			// A count(*) query yields one row, so the result of next() is not checked.
			r.next();
			return r.getInt(1);
		}
	}
}
