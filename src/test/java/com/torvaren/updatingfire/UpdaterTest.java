/*
 * Runs the updater on a working directory of original databases and mapping scripts, then checks
 * what lands in a Firebird target. The originals are taken into the target as O_ tables, except
 * those that MSysTables marks as excepted, and each TABLE.sql mapping fills the target table of
 * that name from them. The updater returns a map from each table to a pair of counts; the tests
 * check these counts, the ids given, the rows replaced or kept, and the errors raised for bad
 * mappings.
 */
package com.torvaren.updatingfire;

import static com.torvaren.updatingfire.Databases.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;
import com.torvaren.updatingfire.database.model.DownloadedTable;
import com.torvaren.updatingfire.database.model.SourceTable;
import com.torvaren.updatingfire.dialect.FirebirdDialect;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Original databases (Access, Firebird, dBase) taken into a Firebird target and mapped into its tables.
 */
public class UpdaterTest {

	@Rule
	public final TestName test = new TestName();

	private File dir;
	private File work;
	private File target;
	private Connection con;

	/** The working directory: WARES in an Access file, UNITS in a Firebird file, PRICES in a dBase folder. */
	@Before
	public void makeOriginals() throws Exception {
		dir = folder("updater-" + test.getMethodName());
		work = new File(dir, "work");
		work.mkdirs();
		try (Connection mdb = DriverManager.getConnection("jdbc:ucanaccess://" + new File(work, "shop.mdb").getAbsolutePath()
				+ ";newDatabaseVersion=V2000")) {
			execute(mdb, "CREATE TABLE MSysTables (name TEXT(64), isExcepted YESNO)",
					"INSERT INTO MSysTables VALUES ('WARES', False)", "INSERT INTO MSysTables VALUES ('DRAFTS', True)",
					"CREATE TABLE WARES (code TEXT(20), name TEXT(60))", "CREATE TABLE DRAFTS (code TEXT(20))",
					"INSERT INTO WARES VALUES ('B1', 'bolt')", "INSERT INTO WARES VALUES ('N1', 'nut')");
		}
		execute(firebird(new File(work, "units.fdb")), "CREATE TABLE UNITS (code VARCHAR(10), name VARCHAR(40))",
				"INSERT INTO UNITS VALUES ('PC', 'piece')");
		File prices = new File(work, "prices");
		prices.mkdirs();
		try (DBFWriter writer = new DBFWriter(new FileOutputStream(new File(prices, "PRICES.DBF")))) {
			writer.setFields(new DBFField[] {new DBFField("WARE", DBFDataType.CHARACTER, 20), new DBFField("PRICE", DBFDataType.NUMERIC, 10, 2)});
			writer.addRecord(new Object[] {"B1", new BigDecimal("1.50")});
		}
		// Mappings name the originals with an O_ prefix; N1 has no PRICES row, so the left join
		// gives it a null price.
		map("WARES", "SELECT w.code, w.name, p.price FROM O_WARES w LEFT JOIN O_PRICES p ON p.ware = w.code");
		map("UNITS", "SELECT code, name FROM O_UNITS");
		target = new File(dir, "target.fdb");
		con = firebird(target);
		// Each target table is keyed on id, with a unique index on code and a sequence of its own
		// name; the tests expect positive ids when the server tables exist and negative ids when
		// they do not.
		execute(con, "CREATE TABLE WARES (id BIGINT NOT NULL PRIMARY KEY, code VARCHAR(20) NOT NULL, name VARCHAR(60), price NUMERIC(10,2))",
				"CREATE UNIQUE INDEX WARES_CODE ON WARES (code)", "CREATE SEQUENCE WARES",
				"CREATE TABLE UNITS (id BIGINT NOT NULL PRIMARY KEY, code VARCHAR(10) NOT NULL, name VARCHAR(40))",
				"CREATE UNIQUE INDEX UNITS_CODE ON UNITS (code)", "CREATE SEQUENCE UNITS");
	}

	@After
	public void close() throws Exception {
		closeAll();
	}

	private void map(String table, String statements) throws Exception {
		Files.write(new File(work, table + ".sql").toPath(), statements.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Each call opens a fresh connection; the TreeMap orders tables by name and Arrays.toString
	 * prints each pair, so a result compares as one string such as {UNITS=[0, 1], WARES=[0, 2]}.
	 */
	private Map<String, String> update(boolean restrictingTables) throws Exception {
		Map<String, String> result = new TreeMap<>();
		for (Map.Entry<String, Integer[]> entry : UpdatingFactory.getUpdater(firebird(target), work.getPath()).update(restrictingTables).entrySet()) {
			result.put(entry.getKey(), Arrays.toString(entry.getValue()));
		}
		return result;
	}

	/**
	 * Each string is one row split on spaces, so no value can hold a space; the hex nut test
	 * spells out its rows instead.
	 */
	private static List<List<String>> rows(String... rows) {
		List<List<String>> list = new java.util.ArrayList<>();
		for (String row : rows) {
			list.add(Arrays.asList(row.split(" ")));
		}
		return list;
	}

	// -------------------------------------------------------------------------
	// the jobs
	// -------------------------------------------------------------------------

	@Test
	public void updateTakesTheOriginalsInAndFillsTheTargetTables() throws Exception {
		// makeServer runs first, so the update acts as the server and gives the positive ids 1 and
		// 2.
		UpdatingFactory.getMaker(firebird(target)).makeServer();

		assertEquals("{UNITS=[0, 1], WARES=[0, 2]}", update(false).toString());

		assertEquals(rows("1 B1 bolt 1.50", "2 N1 nut null"), query(con, "SELECT id, code, name, coalesce(price, 'null') FROM WARES ORDER BY id"));
		assertEquals(rows("1 PC piece"), query(con, "SELECT id, code, name FROM UNITS"));
		// The dBase original stays in the target as O_PRICES, while DRAFTS, excepted in
		// MSysTables, is never taken in.
		assertEquals(rows("B1 1.50"), query(con, "SELECT ware, price FROM O_PRICES"));
		assertEquals(rows("0"), query(con, "SELECT count(*) FROM rdb$relations WHERE rdb$relation_name = 'O_DRAFTS'"));
	}

	@Test
	public void downloadReplacesTheServerRowsAndKeepsTheLocalOnes() throws Exception {
		UpdatingFactory.getMaker(firebird(target)).makeServer();
		update(false);
		// After the update, this adds a local row with a negative id, removes N1 from X_WARES, and
		// adds a trigger that draws ids from the WARES sequence for rows inserted without one.
		execute(con, "INSERT INTO WARES VALUES (-1, 'L1', 'local', NULL)", "DELETE FROM X_WARES WHERE code = 'N1'",
				"CREATE TRIGGER WARES_ID FOR WARES BEFORE INSERT AS BEGIN IF (NEW.ID IS NULL) THEN NEW.ID = GEN_ID(WARES, 1); END");
		Connection connection = firebird(target);
		SourceTable staged = new SourceTable("WARES");
		staged.setTarget(false);
		staged.readMetaSchema(connection, new FirebirdDialect());

		// One row comes down: the local -1 row stays, N1 is gone because X_WARES no longer holds
		// it, and B1 returns with id 3, the sequence value after the update's 1 and 2.
		assertEquals(1, new DownloadedTable(staged).download(connection, new FirebirdDialect()));

		assertEquals(rows("-1 L1", "3 B1"), query(con, "SELECT id, code FROM WARES ORDER BY id"));
	}

	// -------------------------------------------------------------------------
	// the rules they rest on
	// -------------------------------------------------------------------------

	@Test
	public void aSecondUpdateReplacesTheChangedRow() throws Exception {
		UpdatingFactory.getMaker(firebird(target)).makeServer();
		update(false);
		try (Connection mdb = DriverManager.getConnection("jdbc:ucanaccess://" + new File(work, "shop.mdb").getAbsolutePath())) {
			execute(mdb, "UPDATE WARES SET name = 'hex nut' WHERE code = 'N1'");
		}

		// After the change only WARES differs, with [1, 1] for the one replaced row against [0, 2]
		// on the first run; UNITS has nothing to do.
		assertEquals("{UNITS=[0, 0], WARES=[1, 1]}", update(false).toString());

		// The replaced N1 row gets a new id, 3, while B1 keeps 1.
		assertEquals(Arrays.asList(Arrays.asList("1", "bolt"), Arrays.asList("3", "hex nut")), query(con, "SELECT id, name FROM WARES ORDER BY id"));
	}

	@Test
	public void aClientUpdateGivesNegativeIds() throws Exception {
		// With no makeServer, the update acts as a client and counts ids down: B1 gets -1 and N1
		// gets -2.
		update(false);

		assertEquals(rows("-2 N1", "-1 B1"), query(con, "SELECT id, code FROM WARES ORDER BY id"));
	}

	@Test
	public void aMappingWithoutItsTargetTableIsLeftOutOrReported() throws Exception {
		map("ZONES", "SELECT code FROM O_UNITS");
		Updater updater = UpdatingFactory.getUpdater(firebird(target), work.getPath());
		try {
			updater.update(false);
			fail();
		} catch (UpdatingException e) {
			assertEquals(Arrays.asList("ZONES"), e.getUndeclaredTables());
		}
		updater.close();
		// The failed update leaves no O_ tables behind.
		assertEquals(rows("0"), query(con, "SELECT count(*) FROM rdb$relations WHERE rdb$relation_name STARTING WITH 'O_'"));

		// With restricting tables on, ZONES is left out and the other two tables are filled as
		// before.
		assertEquals("{UNITS=[0, 1], WARES=[0, 2]}", update(true).toString());
	}

	@Test
	public void duplicatedRowsAreRefused() throws Exception {
		// Two selects of the same rows make the single unit appear twice, which the message counts
		// as 2 duplicated rows.
		map("UNITS", "SELECT code, name FROM O_UNITS; SELECT code, name FROM O_UNITS");
		try {
			update(false);
			fail();
		} catch (UpdatingException e) {
			assertEquals("There are 2 duplicated rows in mapping table: UNITS", e.getMessage());
		}
	}

	@Test
	public void aSourceColumnMissingFromTheTargetIsRefused() throws Exception {
		// UNITS has no TITLE column; the error lists the column in upper case.
		map("UNITS", "SELECT code, name, name AS title FROM O_UNITS");
		try {
			update(false);
			fail();
		} catch (UpdatingException e) {
			assertEquals("[TITLE]", e.getIncorrectColumns().toString());
		}
	}

	@Test
	public void mappingsIntoATableWithAnUpperTableOrOfUnsizedColumnsAreTaken() throws Exception {
		execute(con, "CREATE TABLE ITEMS (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(60))",
				"CREATE TABLE TOOLS (id BIGINT NOT NULL PRIMARY KEY, code VARCHAR(20), CONSTRAINT TOOLS_ITEM FOREIGN KEY (id) REFERENCES ITEMS (id))",
				"CREATE TABLE STOCKS (id BIGINT NOT NULL PRIMARY KEY, qty INTEGER NOT NULL)", "CREATE UNIQUE INDEX STOCKS_QTY ON STOCKS (qty)",
				"CREATE SEQUENCE STOCKS");
		// TOOLS holds code and shares its id with ITEMS through a foreign key, so the name from
		// this mapping has to land in ITEMS.
		map("TOOLS", "SELECT code, name FROM O_WARES");
		// qty is a computed column with no declared size; for PC it is 2.
		map("STOCKS", "SELECT char_length(code) AS qty FROM O_UNITS");
		UpdatingFactory.getMaker(firebird(target)).makeServer();

		Map<String, String> result = update(false);

		// The test expects 4 for the two wares, as many rows as TOOLS and ITEMS gain together.
		assertEquals("[0, 4]", result.get("TOOLS"));
		assertEquals(rows("B1 bolt", "N1 nut"), query(con, "SELECT t.code, i.name FROM TOOLS t JOIN ITEMS i ON i.id = t.id ORDER BY t.code"));
		assertEquals(rows("100000 100001"), query(con, "SELECT min(id), max(id) FROM ITEMS"));
		assertEquals("[0, 1]", result.get("STOCKS"));
		assertEquals(rows("1 2"), query(con, "SELECT id, qty FROM STOCKS"));
	}
}
