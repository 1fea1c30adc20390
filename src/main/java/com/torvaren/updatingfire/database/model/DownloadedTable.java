/*
 * Copies a source table into its target by clearing rows with positive ids, running delete, and
 * then inserting.
 */
package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Dialect;

import java.sql.Connection;

public class DownloadedTable extends UpdatableTable {
	public DownloadedTable(SourceTable table) {
		super(table);
		setTarget(false);
	}

	public int download(Connection con, Dialect dialect) {
		executeSQL(con, "DELETE FROM " + getTargetName(dialect) + " WHERE id > 0");
		this.delete(con, dialect);
		// The returned count is whatever insert reports when it is called with true.
		return this.insert(con, dialect, true);
	}

}
