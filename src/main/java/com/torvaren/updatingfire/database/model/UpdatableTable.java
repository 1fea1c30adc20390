package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.database.DataBuild;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This class is a subclass of Table that contain the main processing.
 *
 */
public abstract class UpdatableTable extends SourceTable {

	/** Source table. */
	protected final SourceTable source;

	/**
	 * Target table names whose deletes are limited by offDate; filled once when the class loads.
	 */
	protected static final Set<String> EXCEPTIONS_DOFF_TARIFF = new HashSet<String>();

	static {
		// A missing bundle throws MissingResourceException and fails class initialisation.
		ResourceBundle rb = ResourceBundle.getBundle("don_doff_tariff_exceptions");
		Enumeration<String> names = rb.getKeys();

		while (names.hasMoreElements()) {
			// Keys are trimmed and upper-cased, then their first two characters dropped: " xyTABLE
			// " becomes "TABLE". Keys of two characters or fewer are ignored.
			String str = names.nextElement().trim().toUpperCase();

			if (str.length() > 2)
				EXCEPTIONS_DOFF_TARIFF.add(str.substring(2));
		}
	}

	/**
	 * Constructor.
	 *
	 * @param table - source table
	 */
	public UpdatableTable(SourceTable table) {

		// Copies the source's columns, natural keys and primary key, so deletes can run without a
		// data build.
		super(table.name, null);

		source = table;
		incrementColumn = source.incrementColumn;

		columns.putAll(table.columns);
		naturals.addAll(source.naturals);
		primaryKey = source.primaryKey;

	}

	/**
	 * Constructor.
	 *
	 * @param table - source table
	 * @param build - data build
	 */
	public UpdatableTable(SourceTable table, DataBuild build) {

		// Unlike the other constructor, columns, natural keys and primary key are not copied from
		// the source here.
		super(table.name, build);

		source = table;
		incrementColumn = source.incrementColumn;

	}

	/**
	 * Constructs comma separated string from the collection of column name.
	 *
	 * @param tuple - collection of column names
	 * @return comma separated string
	 */
	static protected String tuple2String(Collection<Column> tuple, Dialect dialect) {

		StringBuilder fields = new StringBuilder();

		// Despite its name, the flag is false only before the first written column, so no leading
		// separator is produced.
		boolean isFirst = false;

		for (Column col : tuple) {

			// Dummy columns never reach the SQL column list.
			if (col.isDummy())
				continue;

			if (isFirst)
				fields.append(", ");

			isFirst = true;

			fields.append(col.getName(dialect));

		}

		return fields.toString();
	}

	/**
	 * Inserts data from source table to target table.
	 *
	 * @param con - connection
	 * @param dialect
	 * @return - number of inserted records
	 */
	protected int insert(Connection con, Dialect dialect, boolean isAll) {

		String tupleString = tuple2String(source.getColumns().values(), dialect);

		// records with non-negative ids
		StringBuilder sql = new StringBuilder("INSERT INTO ");

		sql.append(getTargetName(dialect)).append(" (").append(tupleString);
		sql.append(") SELECT ").append(tupleString).append(" FROM ").append(getSourceName(dialect));

		// Without an increment column, all rows are copied in one statement and the sequence is
		// left untouched.
		if (incrementColumn == null)
			return executeSQL(con, sql.toString());

		// Rows are split on the hard-coded id column so that negative ids can be skipped.
		sql.append(" WHERE id >= 0");

		int result = executeSQL(con, sql.toString());

		// records with negative ids
		if (isAll || build == null || build.getStartDate().getTime() <= 0) {

			sql = new StringBuilder("INSERT INTO ");

			sql.append(getTargetName(dialect)).append(" (").append(tupleString);
			sql.append(") SELECT ").append(tupleString).append(" FROM ").append(getSourceName(dialect));
			sql.append(" WHERE id < 0");

			result += executeSQL(con, sql.toString());
		}

		// Runs after both inserts so the maximum id includes every row just copied.
		if (dialect.supportsSequences())
			updateSequence(con, dialect);

		return result;
	}

	/**
	 * Modify a sequence in database. It points out to the next
	 * value to generate.
	 *
	 * @param con - connection
	 * @param dialect
	 */
	private void updateSequence(Connection con, Dialect dialect) {

		Statement st = null;

		int index = 0;

		try {

			st = con.createStatement();

			ResultSet rs = st.executeQuery(new StringBuilder("SELECT MAX(ID) FROM ").append(
					getTargetName(dialect)).append(";").toString());

			if (rs.next())
				index = rs.getInt(1);

		} catch (Exception e) {
			throw ExceptionHelper.exception(e, "Could not read the maximum id.");
		} finally {

			try {
				if (st != null)
					st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// An empty or all-negative table restarts the sequence at 0.
		if (index < 0)
			index = 0;

		// The INSTANCE table never restarts below 10000.
		if ("INSTANCE".equals(getName()) && index < 10000)
			index = 10000;

		executeDDL(con, new StringBuilder("ALTER SEQUENCE ").append(getTargetName(dialect)).
				append(" RESTART WITH ").append(index).toString());
	}

	/**
	 * Deletes records from target table.
	 *
	 * @param con - connection
	 * @return - number of deleted records
	 */
	public int delete(Connection con, Dialect dialect) {

		int count = 0;

		// Natural keys are applied in turn. Rows removed by an earlier key are not counted again
		// by later ones.
		for (Index natural : naturals) {

			count += deleteAllExisted(con, dialect, natural);

		}

		return count;
	}

	/**
	 * Deletes records from target table (update).
	 *
	 * @param con - connection
	 * @param replace - also remove records missing in the source table
	 * @return - number of deleted records
	 */
	public int delete(Connection con, Dialect dialect, boolean replace) {

		int count = 0;

		for (Index natural : naturals) {

			// With replace, target rows absent from the source go first. Then rows whose non-key
			// columns differ are removed, so the insert can bring them back.
			if (replace)
				count += deleteAllNotExisted(con, dialect, natural);

			count += deleteDeltaExisted(con, dialect, natural);

		}

		return count;
	}

	/**
	 * Removes the records in the target table with the
	 * natural key that doesn't exist in the source table.
	 *
	 * @param con - connection
	 * @param index - unique natural key
	 */
	protected int deleteAllNotExisted(Connection con, Dialect dialect, Index index) {

		return delete(con, dialect, index, false, false);
	}

	/**
	 * Removes the delta records in the target table with the
	 * natural key that exist in the source table.
	 *
	 * @param con - connection
	 * @param index - unique natural key
	 */
	protected int deleteDeltaExisted(Connection con, Dialect dialect, Index index) {

		return delete(con, dialect, index, true, true);
	}

	/**
	 * Removes all records in the target table with the
	 * natural key that exist in the source table.
	 *
	 * @param con - connection
	 * @param index - unique natural key
	 */
	protected int deleteAllExisted(Connection con, Dialect dialect, Index index) {

		return delete(con, dialect, index, true, false);
	}

	/**
	 * Removes the records in the target table by a single key column.
	 *
	 * @param con - connection
	 * @param id - key column name
	 * @param isExisted - remove records whose key exists in the source table
	 * @return number of deleted records
	 */
	private int deleteByColumn(Connection con, Dialect dialect, String id,
			boolean isExisted) {

		StringBuilder sql = new StringBuilder("DELETE FROM ");

		sql.append(getTargetName(dialect)).append(" WHERE ");

		// Plain equality is used, so a NULL key never matches a source row.
		if (isExisted)
			sql.append(id + " IN").append(" (SELECT ").append(id).append(" FROM ").
					append(getSourceName(dialect)).append(")");
		else
			sql.append(" NOT EXISTS").append(" (SELECT ").append(id).append(" FROM ").
					append(getSourceName(dialect)).append(" S WHERE S.").append(id).append(" = ").
					append(getTargetName(dialect)).append(".").append(id).append(")");

		return executeSQL(con, sql.toString());
	}

	/**
	 * Removes the records in the target table matched by the
	 * natural key against the source table.
	 *
	 * @param con - connection
	 * @param natural - unique natural key
	 * @param isExisted - is record that exists
	 * @param isDelta - remove only records whose other columns differ
	 */
	private int delete(Connection con, Dialect dialect, Index natural, boolean isExisted, boolean isDelta) {

		// A single-column key without a delta check uses the simpler IN or NOT EXISTS form.
		if ((natural.getColumns().size() == 1) && !isDelta)
			return deleteByColumn(con, dialect, natural.getColumns().get(0), isExisted);

		StringBuilder sql = new StringBuilder(256);

		sql.append("DELETE FROM ").append(getTargetName(dialect));

		// Existing rows are matched by target id through a join with the source. Missing rows use
		// a correlated NOT EXISTS on alias T.
		if (isExisted)
			sql.append(" WHERE ").append("id IN").append("(SELECT T.id FROM ").
					append(getSourceName(dialect)).append(" S JOIN  ").append(getTargetName(dialect)).append(" T ON ");
		else
			sql.append(" T WHERE NOT EXISTS").append("(SELECT T.id FROM ").
					append(getSourceName(dialect)).append(" S WHERE ");

		boolean started = false;
		List<String> indexed = new LinkedList<String>();

		// process index columns
		for (String columnName : natural.getColumns()) {

			indexed.add(columnName);

			if (started)
				sql.append(" AND ");

			started = true;

			// Every key column must be in columns; a missing one throws NullPointerException.
			Column column = columns.get(columnName);

			// For nullable columns, two NULLs count as a match, e.g. T.code NULL and S.code NULL.
			if (column.isNullable()) sql.append("(");

			sql.append("T.").append(columnName).append(" = S.").append(columnName);

			if (column.isNullable()) sql.append(" OR (T.").append(columnName).append(" IS NULL AND S.").
						append(columnName).append(" IS NULL))");
		}

		// process columns not in index
		if (isDelta && source.getColumns().size() > indexed.size()) {

			sql.append(" AND (");
			started = false;

			for (Column column : source.getColumns().values()) {

				// Key columns are skipped by comparing getName(dialect) with the index names, so
				// both must be spelled alike.
				if (indexed.contains(column.getName(dialect))) continue;

				if (started)
					sql.append(" OR ");

				started = true;

				sql.append("T.").append(column.getName(dialect)).append(" <> S.").append(column.getName(dialect));

				// A plain <> yields unknown when one side is NULL, so a NULL against a non-NULL is
				// added as a difference.
				if (column.isNullable()) {
					sql.append(" OR (T.").append(column.getName(dialect)).append(" IS NULL AND S.").
						append(column.getName(dialect)).append(" IS NOT NULL");
					sql.append(" OR T.").append(column.getName(dialect)).append(" IS NOT NULL AND S.").
						append(column.getName(dialect)).append(" IS NULL)");
				}
			}

			sql.append(")");
		}

		// Closes the subquery opened by either the IN or the NOT EXISTS branch.
		sql.append(")");

		// Appended after the subquery, so the offDate cutoff applies to the target rows being
		// deleted.
		if (EXCEPTIONS_DOFF_TARIFF.contains(getTargetName(dialect)))
			sql.append(" and offDate >= cast('01-01-2012' as timestamp)");

		return executeSQL(con, sql.toString());

	}

}
