/*
 * A Table whose schema and prefix depend on one flag: when the flag is set it uses schema SDO with
 * the "O_" prefix, and otherwise schema DBO with no prefix.
 */
package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.UpdatingException;

import java.sql.Connection;

public final class OriginalTable extends Table {
	public static final String ORIGINAL_PREFIX = "O_";
	public static final String ORIGINAL_SCHEMA = "SDO";

	private boolean isOriginal = true;
	
	/**
	 * The flag starts true, so this constructor makes a table with schema SDO and the "O_" prefix.
	 */
	public OriginalTable(String name) {
		super(name, null);
	}
	
	public OriginalTable(boolean original, String name) {
		super(name, null);
		this.isOriginal = original;
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getSchema() {
		return this.isOriginal ? ORIGINAL_SCHEMA : "DBO";
	}
	
	@Override
	public String getPrefix() {
		return this.isOriginal ? ORIGINAL_PREFIX : "";
	}
	
	/**
	 * applyAfter and applyBefore return null, build returns 0 and setIdentity does nothing, so
	 * this table performs no SQL work of its own.
	 */
	@Override
	public Integer applyAfter(Connection con, Dialect dialect) {
		return null;
	}

	@Override
	public Integer applyBefore(Connection con, Dialect dialect) {
		return null;
	}

	@Override
	public int build(Connection con, Dialect dialect) {
		return 0;
	}
	
	@Override
	public void setIdentity(Connection con, Dialect dialect) throws UpdatingException {
		
	}
	
	public void setOriginal(boolean flag) {
		this.isOriginal = flag;
	}

}
