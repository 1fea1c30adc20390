/*
 * Exercises the loader that moves numbered build zips between a Derby server's builds folder and
 * target/server, and from there down to a client's folder. Before each test, a fresh server
 * database gets version 1 from makeServer, then builds 2 and 3 from changes to WARES, plus a full
 * build, all under the test's own folder. Each test then checks the number the loader returns: the
 * version it sent or fetched, or -1 when nothing could go.
 */
package com.torvaren.updatingfire;

import static com.torvaren.updatingfire.Databases.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvaren.updatingfire.database.FileHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;

import org.configurator.Type;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Build files moved between working directories and the version server's folder (target/server in the tests'
 * settings).
 */
public class LoaderTest {

	@Rule
	public final TestName test = new TestName();

	private final File serverDir = new File("target/server");
	private File dir;
	private File server;
	private String builds;

	/** A Derby server with builds 2 and 3 in its working directory. */
	@Before
	public void makeBuilds() throws Exception {
		// Emptied before each test, so a test that expects no files on the server finds none left
		// over from another test.
		FileHelper.deleteDir(serverDir);
		serverDir.mkdirs();
		dir = folder("loader-" + test.getMethodName());
		server = new File(dir, "server");
		builds = new File(dir, "builds").getPath();
		// The file has no .fdb ending, so this opens Derby; each connect opens one more
		// connection, and closeAll closes them all after the test.
		Connection con = connect(server);
		execute(con, "CREATE TABLE WARES (id BIGINT NOT NULL CONSTRAINT PK_WARES PRIMARY KEY, name VARCHAR(40), updated TIMESTAMP)");
		UpdatingFactory.getMaker(connect(server)).makeServer();
		execute(con, "INSERT INTO TABLES (name, updated, isOn) VALUES ('WARES', CURRENT_TIMESTAMP, 1)",
				"INSERT INTO WARES VALUES (1, 'bolt', CURRENT_TIMESTAMP)");
		Builder builder = UpdatingFactory.getBuilder(connect(server), builds);
		builder.createNewBuild("first");
		Thread.sleep(10);
		// The time set is one millisecond past the first build's finish, so the changed row is
		// newer than build 2 and goes into build 3.
		update(con, "UPDATE WARES SET name = 'nut', updated = ?", new Timestamp(builder.getLatestBuild().getFinishDate().getTime() + 1));
		builder.createNewBuild("second");
		builder.createCurrentBuild("full");
	}

	@After
	public void close() throws Exception {
		closeAll();
	}

	@Test
	public void uploadSendsTheNewestBuildOfTheType() throws Exception {
		assertEquals(3, UpdatingFactory.getLoader(connect(server), builds).upload(Type.NEW));

		assertTrue(new File(serverDir, "3.zip").isFile());
	}

	@Test
	public void downloadBringsTheNewestBuildToTheClient() throws Exception {
		Loader loader = UpdatingFactory.getLoader(connect(server), builds);
		assertEquals(2, loader.upload("2.zip"));
		assertEquals(3, loader.upload("3.zip"));
		File client = new File(dir, "client");
		File clientBuilds = new File(dir, "client-builds");
		clientBuilds.mkdirs();
		java.nio.file.Files.copy(new File(builds, "2.zip").toPath(), new File(clientBuilds, "2.zip").toPath());
		// Build 2 is applied first, so the client sits one version behind the server and download
		// has build 3 to fetch.
		UpdatingFactory.getApplier(connect(client), clientBuilds.getPath()).applyBuilds();

		assertEquals(3, UpdatingFactory.getLoader(connect(client), clientBuilds.getPath()).download());

		UpdatingFactory.getApplier(connect(client), clientBuilds.getPath()).applyBuilds();
		Connection check = connect(client);
		assertEquals("nut", query(check, "SELECT name FROM WARES").get(0).get(0));
		assertEquals(3, UpdatingFactory.getApplier(check, clientBuilds.getPath()).getLatestBuild().getVersion());
	}

	@Test
	public void aTypeTheSettingDoesNotListOrAMissingServerIsNotUploadable() throws Exception {
		Loader loader = UpdatingFactory.getLoader(connect(server), builds);
		assertFalse(loader.isUploadable(Type.CURRENT));
		// Type.CURRENT is refused even though a full build exists, while Type.NEW is refused only
		// once the server folder is gone.
		assertEquals(-1, loader.upload(Type.CURRENT));

		FileHelper.deleteDir(serverDir);
		assertFalse(loader.isUploadable(Type.NEW));
		assertEquals(-1, loader.upload(Type.NEW));
	}

	@Test
	public void aMissingFileIsRefused() throws Exception {
		try {
			UpdatingFactory.getLoader(connect(server), builds).upload("9.zip");
			fail();
		} catch (UpdatingException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Build file is not found"));
		}
		// Nothing reached the server folder, which makeBuilds left empty.
		assertEquals(0, serverDir.list().length);
	}
}
