/*
 * Runs each test once on a Derby directory and once on an embedded Firebird file, because connect
 * picks the database by the .fdb ending. Each test sets up the version tables with makeServer and
 * checks them through the builder, raw SQL or the connection manager.
 */
package com.torvaren.updatingfire;

import static com.torvaren.updatingfire.Databases.*;
import static org.junit.Assert.assertEquals;

import com.torvaren.updatingfire.database.DataMaker;
import com.torvaren.updatingfire.manager.WrappedConnectionManager;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Parameterized.class)
public class MakerTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> databases() {
		// These names become file names: derby has no .fdb ending, so connect opens Derby, while
		// server.fdb opens Firebird.
		return Arrays.asList(new Object[][] {{"derby"}, {"server.fdb"}});
	}

	private final String database;

	public MakerTest(String database) {
		this.database = database;
	}

	@After
	public void close() throws Exception {
		closeAll();
	}

	@Test
	public void makeServerWritesVersionOne() throws Exception {
		File db = new File(folder("maker-" + database), database);
		UpdatingFactory.getMaker(connect(db)).makeServer();

		assertEquals(1, UpdatingFactory.getBuilder(connect(db), db.getParent() + "/builds").getLatestBuild().getVersion());
	}

	@Test
	public void makeServerAgainKeepsTablesAndLeavesOnlyVersionOne() throws Exception {
		File db = new File(folder("maker-again-" + database), database);
		UpdatingFactory.getMaker(connect(db)).makeServer();
		Connection con = connect(db);
		// A second version and a registered table, so the rerun shows which of the two it keeps.
		execute(con, "INSERT INTO TABLES (name, isOn) VALUES ('WARES', 1)",
				"INSERT INTO VERSION (id, comment) VALUES (2, 'second')");

		UpdatingFactory.getMaker(connect(db)).makeServer();

		assertEquals(Arrays.asList(Arrays.asList("1")), query(con, "SELECT id FROM VERSION"));
		assertEquals(Arrays.asList(Arrays.asList("WARES")), query(con, "SELECT name FROM TABLES"));
		List<List<String>> empty = Arrays.asList();
		assertEquals(empty, query(con, "SELECT id, correction, updated, tableName, before FROM ACTIONS"));
		assertEquals(empty, query(con, "SELECT id, name, updated FROM DELETION"));
	}

	@Test
	public void aManagerConfiguredByPropertiesSpeaksTheDialectOfItsURL() throws Exception {
		File db = new File(folder("maker-properties-" + database), database);
		// Opening and closing once creates the database, so the manager's URL, which carries no
		// create option, finds it.
		connect(db).close();
		boolean firebird = database.endsWith(".fdb");
		Properties properties = new Properties();
		properties.put(WrappedConnectionManager.URL, (firebird ? "jdbc:firebirdsql:embedded:" : "jdbc:derby:") + db.getAbsolutePath());
		// The user matches the one connect uses for each kind of database: DBO for Derby, whose
		// current schema follows the user, and SYSDBA for Firebird.
		properties.put(WrappedConnectionManager.USERNAME, firebird ? "SYSDBA" : "DBO");
		WrappedConnectionManager manager = new WrappedConnectionManager(properties);

		new DataMaker(manager).makeServer();

		// Closed before connect opens the same database again for the check.
		manager.close();
		assertEquals(1, UpdatingFactory.getBuilder(connect(db), db.getParent() + "/builds").getLatestBuild().getVersion());
	}

	@Test
	public void aConnectionAskedForWithOtherCredentialsIsOpenedForThem() throws Exception {
		File db = new File(folder("maker-credentials-" + database), database);
		// The manager starts from a connection opened as DBO or SYSDBA, yet a request with other
		// credentials must still return a connection in their name.
		WrappedConnectionManager manager = new WrappedConnectionManager(connect(db));

		Connection other = manager.getConnection("OTHER", "secret");

		assertEquals("OTHER", other.getMetaData().getUserName());
		manager.close();
	}
}
