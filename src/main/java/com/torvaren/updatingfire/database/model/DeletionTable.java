/*
 * Manages a source table fixed to the name DELETION: applyBefore creates it and imports data from
 * the build's directory, applyAfter runs the table's drop statement, and both return 0.
 */
package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.database.DataBuild;

import java.sql.Connection;

public final class DeletionTable extends SourceTable {
	private static final long serialVersionUID = 1L;

	public static final String DELETION_NAME = "DELETION";
	
	public DeletionTable(DataBuild build) {
		super(DELETION_NAME, build);
	}

	@Override
	public Integer applyBefore(Connection con, Dialect dialect) {
		setTarget(false);

		// The creation path depends on the dialect's runtime simple class name, so any class named
		// with the DerbyDialect prefix takes the primary-key path.
		String className = dialect.getClass().getSimpleName();
		if (className.startsWith("DerbyDialect")) {
			createWithPrimaryKey(con, dialect);
		} else {
			createWithConstraints(con, dialect);
		}
		importData(con, dialect, build.getDir());
		return 0;
	}
	
	@Override
	public Integer applyAfter(Connection con, Dialect dialect) {
		executeDDL(con, toDropString(dialect));
		return 0;
	}

}
