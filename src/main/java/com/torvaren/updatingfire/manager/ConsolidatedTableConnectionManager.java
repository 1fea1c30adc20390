/*
 * Merges the tables of every database file in a directory into one manager. Files are visited in a
 * fixed order, and the first one to provide a table name owns it. After next() returns a table,
 * getConnection, getDialect and toString go to that table's own manager, so callers must call
 * next() before using them.
 */
package com.torvaren.updatingfire.manager;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.database.model.OriginalTable;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ConsolidatedTableConnectionManager extends
		TableConnectionManager {
	private List<TableConnectionManager> bases = new ArrayList<TableConnectionManager>();
	private List<OriginalTable> tables = new ArrayList<OriginalTable>();
	protected Set<String> names = new HashSet<String>();
	private List<Object[]> currents = new ArrayList<Object[]>();
	private int index = 0;

	public ConsolidatedTableConnectionManager(File dir) {
		super(null);
		File[] files = dir.listFiles();
		// Orders names by length, then alphabetically: "b.mdb" (5 chars) comes before "a10.mdb"
		// (7), and "a1.mdb" before "a2.mdb".
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File o1, File o2) {
				String f1 = o1.getName();
				String f2 = o2.getName();
				if (f1.length() == f2.length()) {
					return f1.compareTo(f2);
				} else {
					return f1.length() - f2.length();
				}
			}
		});
		// Walks from the end, so longer and alphabetically later names are read first and win
		// duplicate table names.
		for (int i = files.length - 1; i > -1; i--) {
			TableConnectionManager base = TableConnectionManager
					.getConnectionManager(files[i]);
			if (base != null) {
				List<OriginalTable> list = base.getTables();
				// A file with no tables is not kept, so close() never touches it.
				if (list.size() == 0) {
					continue;
				}
				this.bases.add(base);
				for (OriginalTable table : list) {
					// A table name already taken by an earlier file is skipped, and its own copy
					// is never visited.
					if (!this.names.contains(table.getName())) {
						this.names.add(table.getName());
						this.tables.add(table);
						this.currents.add(new Object[] { table, base });
					}
				}
			}
		}
	}

	private TableConnectionManager getCurrentManager() {
		// Reads the entry last returned by next(); before the first next(), index is 0 and the
		// lookup fails.
		return (TableConnectionManager) currents.get(index - 1)[1];
	}

	private OriginalTable getCurrentTable() {
		return (OriginalTable) currents.get(index - 1)[0];
	}

	public String toString() {
		return getCurrentManager().toString() + " : " + getCurrentTable();
	}

	public Connection getConnection() {
		return getCurrentManager().getConnection();
	}

	public Dialect getDialect() {
		return getCurrentManager().getDialect();
	}

	public List<OriginalTable> getTables() {
		return this.tables;
	}

	public boolean hasNext() {
		if (this.index < this.currents.size()) {
			return true;
		}
		return false;
	}

	public OriginalTable next() {
		// Post-increment: returns entry index and moves on, so getCurrentManager reads the same
		// entry at index - 1.
		return (OriginalTable) this.currents.get(this.index ++)[0];
	}

	public TableConnectionManager iterator() {
		this.index = 0;
		return this;
	}

	public Connection getConnection(String userName, String password) {
		return getConnection();
	}

	public void close() {
		for (TableConnectionManager manager : this.bases) {
			manager.close();
		}
	}
}
