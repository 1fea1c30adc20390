/*
 * Checks each source manager against real files or an in-memory database: it must list the tables
 * it is expected to read and give a connection that reads their rows. The Access and dBase sources
 * go through JdbcOdbcDriver, which passes jdbc:odbc: URLs on to UCanAccess or to an HSQLDB
 * database loaded from DBF files.
 */
package com.torvaren.updatingfire;

import static com.torvaren.updatingfire.Databases.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;
import com.torvaren.updatingfire.dialect.SQLServerDialect;
import com.torvaren.updatingfire.manager.AccessTableConnectionManager;
import com.torvaren.updatingfire.manager.JdbcOdbcConnectionManager;
import com.torvaren.updatingfire.manager.SqlServerTableConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The source managers: the tables they list and the rows read through their connections.
 */
public class SourcesTest {

	@After
	public void close() throws Exception {
		closeAll();
	}

	@Test
	public void sqlServerManagerListsSchemaSdoLessTheExceptions() throws Exception {
		// Kept open until the end of the test, so the in-memory database and its tables are there
		// when the manager connects.
		try (Connection standIn = DriverManager.getConnection("jdbc:hsqldb:mem:sqlserver", "SA", "")) {
			// The script is split on semicolons, and each piece is run and committed on its own;
			// it has to provide the SDO schema that the next statements create tables in.
			execute(standIn, new String(Files.readAllBytes(new File("stubs/sqlserver.sql").toPath()), StandardCharsets.UTF_8).split(";"));
			// Only WARES must be listed: SYSDIAGRAMS is in SDO but is an exception, and OTHERS is
			// in another schema.
			execute(standIn, "CREATE TABLE SDO.WARES (code VARCHAR(20))", "CREATE TABLE SDO.SYSDIAGRAMS (name VARCHAR(20))",
					"CREATE TABLE PUBLIC.OTHERS (code VARCHAR(20))", "INSERT INTO SDO.WARES VALUES ('B1')");
			SqlServerTableConnectionManager manager = new SqlServerTableConnectionManager();

			assertEquals("[WARES]", manager.getTables().toString());
			assertTrue(manager.getDialect() instanceof SQLServerDialect);
			assertEquals("B1", query(manager.getConnection(), "SELECT code FROM SDO.WARES").get(0).get(0));
			manager.close();
		}
	}

	@Test
	public void jdbcOdbcServerModeOpensTheDataSource() throws Exception {
		File mdb = new File(folder("odbc-server"), "source.mdb");
		try (Connection con = DriverManager.getConnection("jdbc:ucanaccess://" + mdb.getAbsolutePath() + ";newDatabaseVersion=V2000")) {
			execute(con, "CREATE TABLE MSysTables (name TEXT(64), isExcepted YESNO)", "INSERT INTO MSysTables VALUES ('WARES', False)",
					"CREATE TABLE WARES (code TEXT(20))", "INSERT INTO WARES VALUES ('B1')");
		}
		// JdbcOdbcDriver looks up a data source name NAME in the system property odbc.NAME, so
		// this setting lets server mode open the data source Source, which the driver routes to
		// UCanAccess because of its Access driver.
		System.setProperty("odbc.Source", "Driver={Microsoft Access Driver (*.mdb)};DBQ=" + mdb.getAbsolutePath());
		JdbcOdbcConnectionManager manager = new JdbcOdbcConnectionManager(mdb.getParentFile(), true);

		assertEquals("[WARES]", manager.getTables().toString());
		assertEquals(Arrays.asList(Arrays.asList("B1")), query(manager.getConnection(), "SELECT code FROM WARES"));
		manager.close();
	}

	@Test
	public void jdbcOdbcClientModeReadsTheDBaseFolder() throws Exception {
		File dir = folder("odbc-client");
		try (DBFWriter writer = new DBFWriter(new FileOutputStream(new File(dir, "UNITS.DBF")))) {
			writer.setFields(new DBFField[] {new DBFField("CODE", DBFDataType.CHARACTER, 10), new DBFField("ISON", DBFDataType.LOGICAL)});
			writer.addRecord(new Object[] {"PC", Boolean.TRUE});
		}
		// Client mode reads the folder itself: the driver loads UNITS.DBF into HSQLDB, where the
		// LOGICAL field becomes BOOLEAN and reads back as TRUE.
		JdbcOdbcConnectionManager manager = new JdbcOdbcConnectionManager(dir, false);

		assertEquals("[UNITS]", manager.getTables().toString());
		assertEquals(Arrays.asList(Arrays.asList("PC", "TRUE")), query(manager.getConnection(), "SELECT code, ison FROM UNITS"));
		manager.close();
	}

	@Test
	public void accessManagerReadsTheTableListAgainAfterAFailure() throws Exception {
		File mdb = new File(folder("access-again"), "source.mdb");
		try (Connection con = DriverManager.getConnection("jdbc:ucanaccess://" + mdb.getAbsolutePath() + ";newDatabaseVersion=V2000")) {
			execute(con, "CREATE TABLE WARES (code TEXT(20))");
		}
		AccessTableConnectionManager manager = new AccessTableConnectionManager(mdb);
		try {
			// The file has no MSysTables yet, so this first reading fails.
			manager.getTables();
			fail();
		} catch (UpdatingException e) {
			assertEquals("Could not read tables. ", e.getMessage());
		}
		// Created through the manager's own connection; the second getTables must read the list
		// again rather than keep the earlier failure.
		execute(manager.getConnection(), "CREATE TABLE MSysTables (name TEXT(64), isExcepted YESNO)", "INSERT INTO MSysTables VALUES ('WARES', False)");

		assertEquals("[WARES]", manager.getTables().toString());
		manager.close();
	}
}
