/*
 * Treats the results of a list of mapping SQL statements as a source table, while its references,
 * indexes, primary key and foreign keys all come from a TargetTable built around itself. init
 * reads columns from every mapping, reads the target's schema, and throws UpdatingException if the
 * target is new. update creates the table, loads it through the mappings, validates it, and then
 * returns the target's delete and insert counts.
 */
package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.UpdatingException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MappedTable extends SourceTable {
	private final List<String> mappings;

	public MappedTable(String name, List<String> mappingSQL) {
		super(name, null);
		this.mappings = mappingSQL;
		this.target = new TargetTable(this, null);
	}

	public void init(Connection con, Dialect dialect) {
		this.readColumns(con, dialect);
		this.target.readMetaSchema(con, dialect);
		if (this.target.isNew) {
			throw new UpdatingException("Target table "+this.target.getTargetName(dialect)+" is not existed.");
		}
		this.target.doColumnNameCheck();
	}
	
	@Override
	public Set<String> getReferences() {
		return this.target.getReferences();
	}

	@Override
	public Map<String, Index> getIndexes() {
		return this.target.getIndexes();
	}

	@Override
	public Index getPrimaryKey() {
		return this.target.getPrimaryKey();
	}

	@Override
	public Map<String, ForeignKey> getForeignKeys() {
		return this.target.foreignKeys;
	}
	
	@Override
	public void readColumns(Connection con, Dialect dialect) {
		for (String mapping : this.mappings) {
			this.readColumns(con, dialect, mapping);
		}
	}

	/**
	 * Each natural index is first created as non-unique under the suffix X, so it builds even over
	 * duplicate rows; its unique flag is then restored before duplicates are counted, and any
	 * count above 0 aborts.
	 */
	private void checkValidity(Connection con, Dialect dialect) {
		for (Index u : target.naturals) {
			u.setNonUnique(true);
			executeDDL(con, toCreateIndex(dialect, u, "X"));
			u.setNonUnique(false);
			int num = target.checkDuplication(con, dialect, u);
			if (num > 0) {
				throw new UpdatingException("There are "+num+" duplicated rows in mapping table: " + this.toString());
			}
		}
		this.setColumnsMaxSize(con, dialect);
		this.target.doColumnSizeCheck();
		this.target.doConstarintsCheck(con, dialect);
		setIdentity(con, dialect);
	}
	
	private int moveData(Connection con, Dialect dialect) {
		StringBuilder sb = new StringBuilder("INSERT INTO ");
		sb.append(getSourceName(dialect)).append(" ");
		List<String> sqls = new ArrayList<String>(mappings.size());
		for (String sql : mappings) {
			// Only statements starting with "SELECT " are prefixed, so "SELECT a FROM t" becomes
			// "INSERT INTO <source name> SELECT a FROM t"; every other statement runs unchanged.
			if (sql.startsWith("SELECT ")) {
				sqls.add(sb + sql);
			} else {
				sqls.add(sql);
			}
		}
		return execute(con, sqls);
	}

	final public Integer[] update(Connection con, Dialect dialect, boolean isServerUpdate) throws UpdatingException {
		setTarget(false);
		create(con, dialect);
		moveData(con, dialect);
		checkValidity(con, dialect);

		// Slot 0 holds the target's delete result and slot 1 holds its insert result.
		Integer[] result = new Integer[2];
		result[0] = target.delete(con, dialect, isServerUpdate);
		result[1] = target.insertForAll(con, dialect, isServerUpdate);
		return result;
	}
	
	public List<String> getMappings() {
		return this.mappings;
	}

}
