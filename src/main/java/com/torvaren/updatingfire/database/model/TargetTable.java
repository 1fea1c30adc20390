/*
 * Brings an existing target table in line with its source definition and then loads the source
 * rows into it. After readMetaSchema has filled the chain of ancestor tables, applyBefore runs
 * isDelta once to sort the differences into the removed, added, changed and unchanged lists. It
 * then runs the drop and alter DDL and deletes the target rows that are about to be replaced.
 * applyAfter creates the new indexes, constraints and foreign keys and inserts the data. The check
 * methods compare source columns, sizes and constraints against this table and its ancestors, and
 * throw UpdatingException on any mismatch.
 */
package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.UpdatingFactory;
import com.torvaren.updatingfire.database.DataBuild;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class TargetTable extends UpdatableTable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Target columns with no same-named source column; doDeltaBefore drops only the non-nullable
	 * ones and leaves nullable ones in place.
	 */
	private final List<Column> removedColumns = new ArrayList<Column>();
	private final List<Column> addedColumns = new ArrayList<Column>();
	/**
	 * Each entry is a pair of source column at index 0 and target column at index 1, kept only
	 * when the two are not equal.
	 */
	private final List<Column[]> changedColumns = new ArrayList<Column[]>();

	private Index removedPK = null;
	private Index addedPK = null;
	
	private final List<Index> removedIndexes = new ArrayList<Index>();
	private final List<Index> addedIndexes = new ArrayList<Index>();
	/**
	 * Holds the primary key when it is unchanged, plus indexes that are equal on both sides;
	 * deleteDelta uses its unique entries to clear matching rows.
	 */
	private final List<Index> unchangedIndexes = new ArrayList<Index>();
	
	private final List<ForeignKey> removedFKs = new ArrayList<ForeignKey>();
	private final List<ForeignKey> addedFKs = new ArrayList<ForeignKey>();
	
	private final List<Constraint> removedConstraints = new ArrayList<Constraint>();
	private final List<Constraint> addedConstraints = new ArrayList<Constraint>();
	
	/**
	 * Ancestor tables reached through upperName, with the most distant ancestor first and the
	 * direct parent last.
	 */
	protected final LinkedList<Table> uppers = new LinkedList<Table>();
	
	/**
	 * Keys are trimmed and upper-cased at load so they match the upper-cased source name looked up
	 * in toDeleteByPeriodString and doConstarintsCheck.
	 */
	protected static final Set<String> EXCEPTIONS_DOFF = new HashSet<String>();
	protected static final Set<String> EXCEPTIONS_DOFF_TARIFF = new HashSet<String>();
	protected static final Set<String> EXCEPTIONS_DOFF_CURRENT_DATE = new HashSet<String>();
	protected static final Set<String> EXCEPTIONS_DOFF_NONE = new HashSet<String>();
	
	static{
		// ResourceBundle.getBundle throws MissingResourceException when a bundle is absent, and
		// that fails initialisation of the whole class.
		ResourceBundle rb = ResourceBundle.getBundle("don_doff_exceptions");
		Enumeration<String> keys = rb.getKeys();
		while (keys.hasMoreElements()) {
			EXCEPTIONS_DOFF.add(keys.nextElement().trim().toUpperCase());
		}
		
		rb = ResourceBundle.getBundle("don_doff_tariff_exceptions");
		keys = rb.getKeys();
		while (keys.hasMoreElements()) {
			EXCEPTIONS_DOFF_TARIFF.add(keys.nextElement().trim().toUpperCase());
		}

		rb = ResourceBundle.getBundle("doff_current_exceptions");
		keys = rb.getKeys();
		while (keys.hasMoreElements()) {
			EXCEPTIONS_DOFF_CURRENT_DATE.add(keys.nextElement().trim().toUpperCase());
		}
		
		rb = ResourceBundle.getBundle("doff_exceptions");
		keys = rb.getKeys();
		while (keys.hasMoreElements()) {
			EXCEPTIONS_DOFF_NONE.add(keys.nextElement().trim().toUpperCase());
		}
	}

	public TargetTable(SourceTable table, DataBuild build) {
		super(table, build);
		setTarget(true);
	}

	public void doColumnNameCheck() {
		List<Column> incorrect = new ArrayList<Column>();
		// Column names from this table and every ancestor are pooled, so a source column that is
		// stored in a parent table still counts as mapped.
		Set<String> set = new HashSet<String>(columns.keySet());
		for(Table t:uppers){
			set.addAll(t.columns.keySet());
		}
		for (Map.Entry<String, Column> c : source.getColumns().entrySet()) {
			// Dummy source columns are never reported.
			if (!set.contains(c.getKey())&&!c.getValue().isDummy()) {
				incorrect.add(c.getValue());
			}
		}
		if (incorrect.size() > 0) {
			UpdatingException ue = new UpdatingException("Some source columns are not found in mapping table: "
					+ toString());
			ue.setIncorrectColumns(incorrect);
			throw ue;
		}
	}
	
	public void doConstarintsCheck(Connection con, Dialect dialect){
		for(Constraint c:getConstraints().values()){
			// Each count is the number of source rows for which the constraint's definition is
			// false; a single bad row aborts the check.
			int rows = checkConstraints(con, dialect, c.getDefinition());
			if(rows>0){
				throw new UpdatingException("There are "+rows+" incorrect rows insufficient with constraint '"+c.getName()+"' in mapping table: "
						+ toString());
			}
		}
		
		// Expired rows are purged only when the table has an OFFDATE column and its source name is
		// absent from the none-exception set.
		if(columns.containsKey("OFFDATE")&&!EXCEPTIONS_DOFF_NONE.contains(getSourceName(dialect).toUpperCase())){
			executeSQL(con, toDeleteByPeriodString(dialect));
		}
	}
	
	private String toDeleteByPeriodString(Dialect dialect){
		StringBuilder b = new StringBuilder("DELETE FROM ").append(getSourceName(dialect));
		// The first matching set wins, in the order fixed cutoff, tariff cutoff, current
		// timestamp, then the default. For a name in no set the result is "DELETE FROM name WHERE
		// offDate IS NOT NULL AND offDate + 365 < " followed by the dialect's current-timestamp
		// function.
		if(EXCEPTIONS_DOFF.contains(getSourceName(dialect).toUpperCase())){
			b.append(" WHERE offDate IS NOT NULL AND offDate < cast('01-01-2012' as timestamp)");
		}else if(EXCEPTIONS_DOFF_TARIFF.contains(getSourceName(dialect).toUpperCase())){
			b.append(" WHERE offDate IS NOT NULL AND offDate < cast('01-01-2011' as timestamp)");
		}else if(EXCEPTIONS_DOFF_CURRENT_DATE.contains(getSourceName(dialect).toUpperCase())){
			b.append(" WHERE offDate IS NOT NULL AND offDate < ").append(dialect.getCurrentTimestampSQLFunctionName());
		}else{
			b.append(" WHERE offDate IS NOT NULL AND offDate + 365 < ").append(dialect.getCurrentTimestampSQLFunctionName());
		}
		// With a PR_RB column, only rows where that flag is 1 are deleted; a null flag counts as
		// 0.
		if(columns.containsKey("PR_RB")){
			b.append(" AND COALESCE(PR_RB,0)=1");
		}
		return b.toString();
	}

	public void doColumnSizeCheck() {
		List<Column> incorrect = new ArrayList<Column>();
		Map<String, Column> set = new HashMap<String, Column>(columns);
		for(Table t:uppers){
			// putAll runs after this table's own columns and in ancestor order, so for a shared
			// name the direct parent's definition overrides the others.
			set.putAll(t.columns);
		}
		for (Map.Entry<String, Column> c : source.getColumns().entrySet()) {
			if (c.getValue().isDummy()){
				continue;
			}
			Column item = set.get(c.getKey());
			// For example, a source VARCHAR of size 100 mapped onto a target column of size 50 is
			// reported, and so is a column that exists on neither this table nor an ancestor.
			if (item == null || item.getSize() < c.getValue().getSize()) {
				incorrect.add(c.getValue());
			}
		}
		if (incorrect.size() > 0) {
			UpdatingException ue = new UpdatingException(
					"Some source columns size are not correspond to mapping table: " + toString());
			ue.setIncorrectColumns(incorrect);
			throw ue;
		}
	}

	private boolean isDelta() {
		// Only an existing table with a build is diffed; a new table, or any table without a
		// build, takes the source definition wholesale in the else branch.
		if (build != null && !isNew) {
			// primary key
			if (source.getPrimaryKey() == null && getPrimaryKey() != null) {
				removedPK = getPrimaryKey();
			} else if (source.getPrimaryKey() != null && getPrimaryKey() == null) {
				addedPK = source.getPrimaryKey();
			} else if (source.getPrimaryKey() != getPrimaryKey() && !getPrimaryKey().equals(source.getPrimaryKey())) {
				addedPK = source.getPrimaryKey();
				removedPK = getPrimaryKey();
			}else if (getPrimaryKey() != null) {
				unchangedIndexes.add(getPrimaryKey());
			}
			// columns
			Map<String, Column> targetColumns = new HashMap<String, Column>(getColumns());
			// Matched names are removed from the copy, so whatever remains afterwards exists only
			// in the target and becomes removedColumns.
			for (Map.Entry<String, Column> sc : source.getColumns().entrySet()) {
				Column item = targetColumns.get(sc.getKey());
				if (item == null) {
					addedColumns.add(sc.getValue());
				} else {
					targetColumns.remove(sc.getKey());
					if (!item.equals(sc.getValue())) {
						changedColumns.add(new Column[] { sc.getValue(), item });
					}
				}
			}
			removedColumns.addAll(targetColumns.values());
			// indexes
			Map<String, Index> targetIndexes = new HashMap<String, Index>(getIndexes());
			for (Map.Entry<String, Index> sc : source.getIndexes().entrySet()) {
				Index item = targetIndexes.get(sc.getKey());
				if (item == null) {
					addedIndexes.add(sc.getValue());
				} else {
					targetIndexes.remove(sc.getKey());
					// A changed index, foreign key or constraint is never altered in place; the
					// old one goes to the removed list and the new one to the added list.
					if (!item.equals(sc.getValue())) {
						addedIndexes.add(sc.getValue());
						removedIndexes.add(item);
					}else{
						unchangedIndexes.add(sc.getValue());
					}
				}
			}
			removedIndexes.addAll(targetIndexes.values());
			// foreign keys
			Map<String, ForeignKey> targetKeys = new HashMap<String, ForeignKey>(getForeignKeys());
			for (Map.Entry<String, ForeignKey> sc : source.getForeignKeys().entrySet()) {
				ForeignKey item = targetKeys.get(sc.getKey());
				if (item == null) {
					addedFKs.add(sc.getValue());
				} else {
					targetKeys.remove(sc.getKey());
					if (!item.equals(sc.getValue())) {
						addedFKs.add(sc.getValue());
						removedFKs.add(item);
					}
				}
			}
			removedFKs.addAll(targetKeys.values());
			// constraints
			Map<String, Constraint> targetConstraints = new HashMap<String, Constraint>(getConstraints());
			for (Map.Entry<String, Constraint> sc : source.getConstraints().entrySet()) {
				Constraint item = targetConstraints.get(sc.getKey());
				if (item == null) {
					addedConstraints.add(sc.getValue());
				} else {
					targetConstraints.remove(sc.getKey());
					if (!item.equals(sc.getValue())) {
						addedConstraints.add(sc.getValue());
						removedConstraints.add(item);
					}
				}
			}
			removedConstraints.addAll(targetConstraints.values());

			return true;
		} else {
			// Here this table's own definition is filled from the source. With a build everything
			// is queued for creation; without one, the key and indexes count as unchanged so
			// deleteDelta can use them.
			primaryKey = source.getPrimaryKey();
			indexes.putAll(source.getIndexes());
			columns.putAll(source.getColumns());
			constraints.putAll(source.getConstraints());
			foreignKeys.putAll(source.getForeignKeys());
			if (build != null) {
				addedPK = source.getPrimaryKey();
				addedIndexes.addAll(indexes.values());
				addedFKs.addAll(foreignKeys.values());
				addedConstraints.addAll(constraints.values());
			}else{
				unchangedIndexes.add(primaryKey);
				unchangedIndexes.addAll(indexes.values());
			}
			if(build==null){
				return true;
			}
			// The return value is false only for a new table with a build; applyBefore ignores it.
			return false;
		}
	}

	public void doDeltaBefore(Connection con, Dialect dialect) {
		if (build == null)
			return;

		// Keys, indexes, constraints and foreign keys are dropped before any column change, so no
		// dropped or altered column is still referenced by one of them.
		if (removedPK != null) {
			executeDDL(con, toDropPimaryKeyString(dialect, removedPK));
		}
		for (Index item : removedIndexes) {
			executeDDL(con, item.toDropString());
		}
		for (Constraint item : removedConstraints) {
			executeDDL(con, toDropConstraintString(dialect, item));
		}
		for (ForeignKey item : removedFKs) {
			executeDDL(con, toDropForeignKeyString(dialect, item));
		}
		for (Column item : removedColumns) {
			if (!item.isNullable()) {
				executeDDL(con, toAlterRemoveColumn(dialect, item));
			}
		}
		for (Column[] item : changedColumns) {
			Column src = item[0];
			Column trg = item[1];
			if (trg.isNullable() != src.isNullable()) {
				executeDDL(con, toAlterColumnNullability(dialect, src));
			}
			if (src.getType() != trg.getType()) {
				// The type checks run after any nullability change for the same column, so that
				// DDL has already been executed when the exception is thrown.
				if (!dialect.isCompatible(src.getType(), trg.getType())) {
					throw new UnsupportedOperationException(
							"Incompatible column type changing is not supported. " + getName() + " " + src.getName(dialect) + " "
									+ src.getType() + " - " + trg.getName(dialect) + " " + trg.getType());
				} else if (!dialect.isCastable(src.getType(), trg.getType())) {
					throw new UnsupportedOperationException("Uncastable column type changing is not supported.");
				}
			}

			if (src.getType() != trg.getType()) {
				executeDDL(con, toAlterColumnType(dialect, src));
			}
			// Size is only ever widened, and only for VARCHAR target columns; a smaller source
			// size is ignored.
			if (trg.getSize() < src.getSize() && trg.getType() == Types.VARCHAR) {
				executeDDL(con, toAlterColumnSize(dialect, src));
			}

			if (src.getDefaultFunction() != null && !src.getDefaultFunction().equals(trg.getDefaultFunction())) {
				executeDDL(con, toAlterColumnDefault(dialect, src));
			}
			// A default that exists only on the target is dropped, and a differing source default
			// replaces the target's.
			if (src.getDefaultFunction() == null && trg.getDefaultFunction() != null) {
				executeDDL(con, toDropColumnDefault(dialect, src));
			}
		}
		for (Column item : addedColumns) {
			executeDDL(con, toAlterAddColumn(dialect, item));
		}
		// The primary key is added last, after all added columns exist.
		if (addedPK != null) {
			executeDDL(con, toAlterAddPrimaryKey(dialect, addedPK));
		}
	}

	public void doDeltaAfter(Connection con, Dialect dialect) {
		if (build == null)
			return;
		// Indexes, constraints and foreign keys are created only after the data is loaded, so the
		// insert is not checked against them.
		for (Index item : addedIndexes) {
			executeDDL(con, toCreateIndex(dialect, item));
		}
		for (Constraint item : addedConstraints) {
			executeDDL(con, toAlterAddConstraint(dialect, item));
		}
		for (ForeignKey item : addedFKs) {
			executeDDL(con, toAlterAddForeignKey(dialect, item));
		}
	}

	@Override
	public Integer applyBefore(Connection con, Dialect dialect) {
		// isDelta must run first because every later step reads the lists it fills.
		isDelta();
		if (isNew) {
			create(con, dialect);
			doDeltaBefore(con, dialect);
			return 0;
		}

		doDeltaBefore(con, dialect);
		// With an empty source, only explicitly deleted ids are removed, and the rows keyed by the
		// unique indexes are kept.
		if (source.getRowsCount() == 0) {
			return deleteDeleted(con, dialect);
		} else {
			return deleteDeleted(con, dialect) + deleteDelta(con, dialect);
		}
	}

	private int deleteDeleted(Connection con, Dialect dialect) {
		StringBuilder sql = new StringBuilder("DELETE FROM ");
		sql.append(getTargetName(dialect)).append(" WHERE id IN (SELECT id FROM ");
		// The deletion table's prefix depends on whether the dialect supports schemas; rows are
		// matched by this table's toString value bound as the single parameter.
		sql.append(dialect.isSchemaSupported() ? "XDO." : "X_");
		sql.append("DELETION WHERE name = ?)");
		int result = 0;
		PreparedStatement ps = null;
		try {
			UpdatingFactory.LOG.debug(sql.toString());
			ps = con.prepareStatement(sql.toString());
			try {
				ps.setString(1, toString());
				result += ps.executeUpdate();
			} finally {
				ps.close();
			}
			// The commit happens here, after the delete and before deleteDelta runs.
			con.commit();
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not execute SQL.", sql.toString());
		}
		return result;
	}

	@Override
	public Integer applyAfter(Connection con, Dialect dialect) {
		doDeltaAfter(con, dialect);
		// This calls the inherited insert overload with a boolean flag, not either private
		// overload below.
		return source.getRowsCount() == 0 ? 0 : insert(con, dialect, false);
	}

	private int deleteDuplication(Connection con, Dialect dialect, List<String> tuple) {
		StringBuilder sql = new StringBuilder("DELETE FROM ");
		// Deletes every row that shares the tuple values with another row whose id is smaller,
		// keeping the lowest id of each group. For example, with ids 5 and 8 sharing (A, B), row 8
		// is deleted.
		sql.append(getTargetName(dialect)).append(" WHERE EXISTS (SELECT 0 FROM ");
		StringBuilder group = new StringBuilder();
		StringBuilder where = new StringBuilder();
		boolean started = false;
		for (String col : tuple) {
			if (started) {
				group.append(", ");
				where.append(" AND ");
			}
			started = true;
			group.append(col);
			where.append(getName()).append('.').append(col).append(" = D.").append(col);
		}
		sql.append(getTargetName(dialect)).append(" D WHERE ").append(where);
		sql.append(" GROUP BY ").append(group).append(" HAVING count(*) > 1 " + "AND min(D.id) <> ");
		sql.append(getName()).append(".id)");
		return executeSQL(con, sql.toString());
	}

	public int checkConstraints(Connection con, Dialect dialect, String constraint) {
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM ");
		// The constraint text goes after NOT unchanged, so its definition must be a complete SQL
		// condition.
		sql.append(source.getSourceName(dialect)).append(" WHERE NOT ").append(constraint);
		Statement s = null;
		int rows = 0;
		try {
			s = con.createStatement();
			try {
				ResultSet rs = s.executeQuery(sql.toString());
				// With no result row the count stays 0.
				if (rs.next()) {
					rows = rs.getInt(1);
				}
				rs.close();
			} finally {
				s.close();
			}
			return rows;
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not check constraints.", sql.toString());
		}
	}

	public int checkDuplication(Connection con, Dialect dialect, Index index) {
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM ");
		sql.append(source.getSourceName(dialect));
		// Only the first returned group is read, so the result is the size of one duplicated
		// group, or 0 when the index has no duplicates in the source.
		sql.append(" GROUP BY ").append(index.toTupleString()).append(" HAVING count(*) > 1");
		Statement s = null;
		int rows = 0;
		try {
			s = con.createStatement();
			try {
				ResultSet rs = s.executeQuery(sql.toString());
				if (rs.next()) {
					rows = rs.getInt(1);
				}
				rs.close();
			} finally {
				s.close();
			}
			return rows;
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not check duplication.", sql.toString());
		}
	}

	private int deleteDelta(Connection con, Dialect dialect) {
		int rows = 0;
		for (Index index : unchangedIndexes) {
			// Non-unique indexes do not identify rows, so they never drive deletions.
			if(index.isNonUnique()){
				continue;
			}
			rows += deleteAllExisted(con, dialect, index);
		}
		for (Index index : addedIndexes) {
			if(index.isNonUnique()){
				continue;
			}
			List<String> addedCols = new LinkedList<String>();
			List<String> removedCols = new LinkedList<String>();
			List<String> existedCols = new LinkedList<String>();
			for (String colName : index.getColumns()) {
				boolean found = false;
				for (Column item : addedColumns) {
					// Added columns are compared by their dialect name, while removed columns are
					// compared by their raw name field.
					if (colName.equals(item.getName(dialect))) {
						addedCols.add(colName);
						found = true;
						break;
					}
				}
				if (!found) {
					for (Column item : removedColumns) {
						if (colName.equals(item.name)) {
							removedCols.add(colName);
							found = true;
							break;
						}
					}
				}
				if (!found) {
					existedCols.add(colName);
				}
			}
			if (addedCols.size() == 0 && removedCols.size() == 0) {
				rows += deleteAllExisted(con, dialect, index);
			} else {
				// An index that touches added or removed columns is cut down to its surviving
				// columns. For index (A, B) with B newly added, rows are cleared through
				// Index([A]), and duplicates over A are then removed.
				rows += deleteAllExisted(con, dialect, new Index(existedCols));
				rows += deleteDuplication(con, dialect, existedCols);
			}
		}
		return rows;
	}

	@Override
	public void readMetaSchema(Connection con, Dialect dialect) {
		super.readMetaSchema(con, dialect);
		// The upperName chain is walked from the direct parent upwards; addFirst leaves the result
		// ordered farthest first. For this -> P -> G, uppers becomes [G, P].
		for(String upper=upperName;upper!=null;){
			Table upperTable = TABLES.get(upper);
			uppers.addFirst(upperTable);
			upper=upperTable.upperName;
		}
	}
	
	public int insertForAll(Connection con, Dialect dialect, boolean isServerUpdate) {
		int count = 0;
		// Ancestors are inserted before this table, so a parent's rows exist before the child's.
		List<Table> list = new ArrayList<Table>(uppers);
		list.add(this);
		for(Table table:list){
			// A table without natural indexes gets one plain copy; otherwise one guarded insert
			// runs per natural index.
			if(table.naturals.size()==0){
				count += insert(con, dialect, table);
			}else{
				for (Index natural : table.naturals){
					count += insert(con, dialect, table, natural, isServerUpdate);
				}
			}
		}
		return count;
	}

	private int insert(Connection con, Dialect dialect, Table targetTable) {
		StringBuilder sql = new StringBuilder(256);
		// The column list comes from source.differColumns for the given table and is used for both
		// the INSERT list and the SELECT list.
		String tuple = tuple2String(source.differColumns(targetTable.columns), dialect);
		sql.append("INSERT INTO ").append(targetTable.getName());
		sql.append(" (").append(tuple).append(") SELECT ").append(tuple)
				.append(" FROM ");
		sql.append(getSourceName(dialect));
		return executeSQL(con, sql.toString());
	}

	private int insert(Connection con, Dialect dialect, Table targetTable, Index natural, boolean isServerUpdate) {
		StringBuilder sql = new StringBuilder(256);
		String tuple = tuple2String(source.differColumns(targetTable.columns), dialect);
		sql.append("INSERT INTO ").append(targetTable.getName());
		// New ids come from gen_id named after the target table, with a step of 1 for a server
		// update and -1 otherwise.
		sql.append(" (ID, ").append(tuple).append(") SELECT gen_id(").append(targetTable.getName()).append(", ").append(isServerUpdate?"1":"-1").append("), ").append(tuple).append(" FROM ");
		sql.append(getSourceName(dialect)).append(" S WHERE NOT EXISTS (SELECT 0 FROM ")
				.append(targetTable.getName()).append(" N WHERE ");
		boolean started = false;
		for (String columnName : natural.getColumns()) {
			if (started) {
				sql.append(" AND ");
			}
			started = true;
			Column column = targetTable.columns.get(columnName);
			// A nullable key column also matches when both sides are null, for example "(N.CODE =
			// S.CODE OR (N.CODE IS NULL AND S.CODE IS NULL))", so null keys are not inserted
			// twice.
			if (column.isNullable()) {
				sql.append("(");
			}
			sql.append("N.").append(columnName).append(" = S.").append(columnName);
			if (column.isNullable()) {
				sql.append(" OR (N.").append(columnName).append(" IS NULL AND S.").append(columnName).append(" IS NULL))");
			}
		}
		sql.append(")");
		return executeSQL(con, sql.toString());
	}

	/**
	 * Does no work and always reports 0 rows.
	 */
	public int build(Connection con) {
		return 0;
	}
}
