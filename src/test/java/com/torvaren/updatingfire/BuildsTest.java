package com.torvaren.updatingfire;

import static com.torvaren.updatingfire.Databases.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Builds made on a Derby or a Firebird server and applied on Derby clients.
 */
@RunWith(Parameterized.class)
public class BuildsTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> servers() {
		return Arrays.asList(new Object[][] {{"derby"}, {"server.fdb"}});
	}

	@Rule
	public final TestName test = new TestName();

	private final String database;
	private File dir;
	private File server;
	private String builds;
	private Connection con;
	private Connection builderConnection;
	private Builder builder;

	public BuildsTest(String database) {
		this.database = database;
	}

	/** A server with the tracked table WARES holding two rows. */
	@Before
	public void makeServer() throws Exception {
		dir = folder(test.getMethodName().replaceAll("\\W", "-"));
		server = new File(dir, database);
		builds = new File(dir, "builds").getPath();
		con = connect(server);
		StringBuilder markings = new StringBuilder();
		for (int i = 1; i <= 6; i++) {
			markings.append(", markingsValue").append(i).append(" VARCHAR(20)");
		}
		execute(con, "CREATE TABLE WARES (id BIGINT NOT NULL, name VARCHAR(40), updated TIMESTAMP" + markings
				+ ", CONSTRAINT PK_WARES PRIMARY KEY (id))", "CREATE UNIQUE INDEX WARES_NAME ON WARES (name)");
		UpdatingFactory.getMaker(connect(server)).makeServer();
		execute(con, "INSERT INTO TABLES (name, updated, isOn) VALUES ('WARES', CURRENT_TIMESTAMP, 1)",
				"INSERT INTO WARES (id, name, updated) VALUES (1, 'bolt', CURRENT_TIMESTAMP)",
				"INSERT INTO WARES (id, name, updated) VALUES (2, 'nut', CURRENT_TIMESTAMP)");
		builderConnection = connect(server);
		builder = UpdatingFactory.getBuilder(builderConnection, builds);
	}

	@After
	public void close() throws Exception {
		closeAll();
	}

	/** A time inside the next build: a build reaches 200 minutes beyond the clock. */
	private Timestamp next() throws InterruptedException {
		Thread.sleep(10);
		return new Timestamp(builder.getLatestBuild().getFinishDate().getTime() + 1);
	}

	/** Build 3: row 2 renamed, row 1 deleted, with the given corrections. */
	private void buildSecond(String... corrections) throws Exception {
		Timestamp next = next();
		update(con, "UPDATE WARES SET name = 'screw', markingsValue1 = 'M8', markingsValue2 = 'steel', updated = ? WHERE id = 2", next);
		update(con, "DELETE FROM WARES WHERE id = 1");
		update(con, "INSERT INTO DELETION (id, name, updated) VALUES (1, 'WARES', ?)", next);
		for (int i = 0; i < corrections.length; i++) {
			update(con, "INSERT INTO ACTIONS (id, correction, updated, tableName, before) VALUES (?, ?, ?, ?, 0)",
					i + 1, corrections[i], next, corrections[i].startsWith("UPDATE") ? "WARES" : null);
		}
		builder.createNewBuild("second");
	}

	private static List<List<String>> rows(String... values) {
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < values.length; i += 2) {
			rows.add(Arrays.asList(values[i], values[i + 1]));
		}
		return rows;
	}

	// -------------------------------------------------------------------------
	// the jobs
	// -------------------------------------------------------------------------

	@Test
	public void createNewBuildExportsTheChangedRowsAsTheNextVersion() throws Exception {
		Map<String, Integer> result = builder.createNewBuild("first");

		assertEquals(Integer.valueOf(2), result.get("WARES"));
		assertTrue(new File(builds, "2.zip").isFile());
		assertEquals(2, builder.getLatestBuild().getVersion());
		assertEquals("first", builder.getLatestBuild().getComment());
	}

	@Test
	public void createCurrentBuildExportsEveryTable() throws Exception {
		builder.createNewBuild("first");

		Map<String, Integer> result = builder.createCurrentBuild("full");

		assertTrue(new File(builds, "0-2.zip").isFile());
		assertEquals(Arrays.asList("ACTIONS", "DELETION", "TABLES", "VERSION", "WARES"), new ArrayList<>(new TreeMap<>(result).keySet()));
		assertEquals(Integer.valueOf(2), result.get("WARES"));
		assertEquals(2, builder.getLatestBuild().getVersion());
	}

	@Test
	public void createBuildExportsARangeOfVersions() throws Exception {
		builder.createNewBuild("first");
		buildSecond();

		Map<String, Integer> result = builder.createBuild(builder.getBuild(2), builder.getBuild(3), "range");

		assertTrue(new File(builds, "2-3.zip").isFile());
		assertEquals(Integer.valueOf(1), result.get("WARES"));
		assertEquals(Integer.valueOf(1), result.get("DELETION"));
		assertEquals(3, builder.getLatestBuild().getVersion());
	}

	@Test
	public void getAvailableVersionsListsWhatTheClientCanApply() throws Exception {
		builder.createNewBuild("first");
		buildSecond();
		Files.write(new File(builds, "notes.zip").toPath(), new byte[0]);
		File client = new File(dir, "client");

		assertEquals("{2=2, 3=3}", UpdatingFactory.getApplier(connect(client), builds).getAvailableVersions().toString());
		UpdatingFactory.getApplier(connect(client), builds).applyBuilds(2, 2);
		assertEquals("{3=3}", UpdatingFactory.getApplier(connect(client), builds).getAvailableVersions().toString());
	}

	@Test
	public void applyBuildsBringsTablesRowsDeletionsAndVersion() throws Exception {
		builder.createNewBuild("first");
		buildSecond();
		File client = new File(dir, "client");

		Map<String, Integer[]> result = UpdatingFactory.getApplier(connect(client), builds).applyBuilds();

		assertEquals("[2, 3]", Arrays.toString(result.get("WARES")));
		Connection check = connect(client);
		assertEquals(rows("2", "screw"), query(check, "SELECT id, name FROM WARES"));
		assertEquals(3, UpdatingFactory.getApplier(connect(client), builds).getLatestBuild().getVersion());
		List<String> indexes = new ArrayList<>();
		try (ResultSet r = check.getMetaData().getIndexInfo(null, "DBO", "WARES", true, false)) {
			while (r.next()) {
				indexes.add(r.getString("INDEX_NAME"));
			}
		}
		assertTrue(indexes.toString(), indexes.contains("WARES_NAME"));
		try (ResultSet r = check.getMetaData().getPrimaryKeys(null, "DBO", "WARES")) {
			assertTrue(r.next());
			assertEquals("PK_WARES", r.getString("PK_NAME"));
		}
	}

	@Test
	public void versifierAnswersFromVersion() throws Exception {
		builder.createNewBuild("first");
		buildSecond();
		Build[] all = builder.getBuilds();

		assertEquals(3, all.length);
		assertEquals("second", all[2].getComment());
		assertEquals(all[1].getFinishDate(), all[2].getStartDate());
		assertEquals("first", builder.getBuild(2).getComment());
		assertEquals(2, builder.getBuild(new Timestamp(all[1].getFinishDate().getTime() + 1)).getVersion());
		builder.close();
		assertTrue(builderConnection.isClosed());
	}

	// -------------------------------------------------------------------------
	// the rules they rest on
	// -------------------------------------------------------------------------

	@Test
	public void createNewBuildWithoutChangesIsRefused() throws Exception {
		builder.createNewBuild("first");
		try {
			builder.createNewBuild("nothing");
			fail();
		} catch (UpdatingException e) {
			assertEquals("There are not any changes in database.", e.getMessage());
		}
		assertEquals(2, builder.getLatestBuild().getVersion());
	}

	@Test
	public void correctionsRunOnTheClient() throws Exception {
		builder.createNewBuild("first");
		buildSecond("UPDATE WARES SET name = 'fixed' WHERE id = 2", "com.torvaren.updatingfire.action.MarkingAction");
		File client = new File(dir, "client");
		Connection check = connect(client);
		execute(check, "CREATE TABLE INSTANCE (id BIGINT GENERATED BY DEFAULT AS IDENTITY, class BIGINT, updated TIMESTAMP)",
				"CREATE TABLE MARKINGS (id BIGINT, ware BIGINT, name VARCHAR(20), sortIndex INTEGER, updated TIMESTAMP)");

		UpdatingFactory.getApplier(connect(client), builds).applyBuilds();

		assertEquals(rows("2", "fixed"), query(check, "SELECT id, name FROM WARES"));
		assertEquals(rows("M8", "0", "steel", "1"), query(check, "SELECT name, sortIndex FROM MARKINGS ORDER BY sortIndex"));
	}

	@Test
	public void aBuildTheClientHasIsRefused() throws Exception {
		builder.createNewBuild("first");
		File client = new File(dir, "client");
		UpdatingFactory.getApplier(connect(client), builds).applyBuilds();
		try {
			UpdatingFactory.getApplier(connect(client), builds).applyBuilds(2, 2);
			fail();
		} catch (UpdatingException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Latest build has greater version 2"));
		}
	}

	@Test
	public void aColumnAddedOnTheServerReachesTheClient() throws Exception {
		builder.createNewBuild("first");
		File client = new File(dir, "client");
		UpdatingFactory.getApplier(connect(client), builds).applyBuilds();
		execute(con, "ALTER TABLE WARES ADD price INTEGER");
		update(con, "UPDATE WARES SET price = 7, updated = ? WHERE id = 2", next());
		builder.createNewBuild("price");

		UpdatingFactory.getApplier(connect(client), builds).applyBuilds();

		assertEquals(rows("1", null, "2", "7"), query(connect(client), "SELECT id, price FROM WARES ORDER BY id"));
	}

	@Test
	public void aFullBuildGivesANewClientEveryTableAndRow() throws Exception {
		builder.createNewBuild("first");
		buildSecond();
		builder.createCurrentBuild("full");
		File full = new File(dir, "full");
		full.mkdirs();
		Files.move(new File(builds, "0-3.zip").toPath(), new File(full, "0-3.zip").toPath());
		File client = new File(dir, "client");

		UpdatingFactory.getApplier(connect(client), full.getPath()).applyBuilds();

		Connection check = connect(client);
		assertEquals(rows("2", "screw"), query(check, "SELECT id, name FROM WARES"));
		assertEquals(rows("WARES", "1"), query(check, "SELECT name, isOn FROM TABLES"));
		assertEquals(rows("1", "WARES"), query(check, "SELECT id, name FROM DELETION"));
		assertEquals(3, UpdatingFactory.getApplier(check, full.getPath()).getLatestBuild().getVersion());
	}
}
