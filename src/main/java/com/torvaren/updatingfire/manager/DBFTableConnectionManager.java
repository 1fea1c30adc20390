/*
 * Lists the dBase tables in a directory by scanning it for files ending in .DBF. The superclass
 * gets an ODBC dBase connection URL that points at the directory's absolute path.
 */
package com.torvaren.updatingfire.manager;

import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.database.model.OriginalTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DBFTableConnectionManager extends TableConnectionManager {
	private final File dir;
	
	public DBFTableConnectionManager(File dbfDir) {
		super("jdbc:odbc:Driver={Microsoft dBase Driver (*.dbf)};DBQ="
				+ dbfDir.getAbsolutePath());
		dir = dbfDir;
	}

	/**
	 * Returns null, not an empty list, when the directory does not exist.
	 */
	public final List<OriginalTable> getTables() {
		if (!dir.exists()) {
			return null;
		}
		String name;
		List<OriginalTable> list = new ArrayList<OriginalTable>();
		try {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				// Uppercasing first makes the extension check case-insensitive and yields
				// uppercase table names, so orders.dbf becomes ORDERS.
				name = files[i].getName().toUpperCase();
				if (name.endsWith(".DBF")) {
					list.add(new OriginalTable(name.substring(0, name.length() - 4)));
				}
			}
		} catch (Exception e) {
			// If the path is a plain file, listFiles returns null and the resulting exception is
			// wrapped here.
			throw new UpdatingException("Could not read tables. ", e);
		}
		return list;
	}
	
}
