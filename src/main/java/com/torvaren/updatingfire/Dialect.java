package com.torvaren.updatingfire;

import com.torvaren.updatingfire.database.model.Table;
import com.torvaren.updatingfire.dialect.function.NoArgSQLFunction;
import com.torvaren.updatingfire.dialect.function.SQLFunction;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates the DDL and reads the metadata of one database platform.
 * <p />
 * The column types are registered by the subclasses as patterns: <code>$l</code> stands for the length,
 * <code>$p</code> for the precision and <code>$s</code> for the scale. A type without any of them is not sized.
 */
public abstract class Dialect {

	/** Portable name of the current timestamp function, used for column defaults. */
	public static final String CURRENT_TIMESTAMP = "current_timestamp";

	/** Type families: a type may change to another type of its own family only. */
	private static final List<List<Integer>> FAMILIES = Arrays.asList(
			Arrays.asList(Types.BIT, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
					Types.NUMERIC, Types.DECIMAL, Types.REAL, Types.FLOAT, Types.DOUBLE),
			Arrays.asList(Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR),
			Arrays.asList(Types.DATE, Types.TIMESTAMP),
			Arrays.asList(Types.TIME),
			Arrays.asList(Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY));

	private final Map<Integer, String> types = new HashMap<Integer, String>();

	private final Map<String, SQLFunction> functions = new HashMap<String, SQLFunction>();

	/**
	 * Registers the standard SQL types and functions: a subclass registers what its database names otherwise.
	 */
	protected Dialect() {
		registerColumnType(Types.CHAR, "char($l)");
		registerColumnType(Types.VARCHAR, "varchar($l)");
		registerColumnType(Types.DATE, "date");
		registerColumnType(Types.TIME, "time");
		registerColumnType(Types.TIMESTAMP, "timestamp");
		registerColumnType(Types.INTEGER, "integer");
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.SMALLINT, "smallint");
		registerColumnType(Types.TINYINT, "smallint");
		registerColumnType(Types.FLOAT, "float");
		registerColumnType(Types.REAL, "real");
		registerColumnType(Types.DOUBLE, "double precision");
		registerColumnType(Types.DECIMAL, "decimal($p,$s)");
		registerColumnType(Types.NUMERIC, "numeric($p,$s)");
		registerColumnType(Types.BIT, "boolean");
		registerColumnType(Types.BOOLEAN, "boolean");

		registerFunction(CURRENT_TIMESTAMP, new NoArgSQLFunction(CURRENT_TIMESTAMP));
	}

	protected final void registerColumnType(final int type, final String pattern) {
		types.put(type, pattern);
	}

	protected final void registerFunction(final String name, final SQLFunction function) {
		functions.put(name, function);
	}

	/**
	 * @return prefix of the JDBC URLs of this database
	 */
	public abstract String getJDBCName();

	public boolean isSchemaSupported() {
		return true;
	}

	public int getMaxNameLength() {
		return 128;
	}

	public String getTypeName(final int type, final int size) {
		return getTypeName(type, size, size, 0);
	}

	public String getTypeName(final int type, final int length, final int precision, final int scale) {
		final String pattern = types.get(type);
		if (pattern == null) {
			throw new UpdatingException("Type is not supported: " + type);
		}
		return pattern.replace("$l", Integer.toString(length)).replace("$p", Integer.toString(precision))
				.replace("$s", Integer.toString(scale));
	}

	public boolean isTypeNonSized(final int type) {
		final String pattern = types.get(type);
		return pattern == null || pattern.indexOf('$') < 0;
	}

	/**
	 * @return true if both types hold the same kind of values
	 */
	public boolean isCompatible(final int from, final int to) {
		for (final List<Integer> family : FAMILIES) {
			if (family.contains(from)) {
				return family.contains(to);
			}
		}
		return false;
	}

	/**
	 * @return true if the database converts a column of type <code>to</code> into type <code>from</code>
	 *         without losing values: a type may only grow within its family.
	 */
	public boolean isCastable(final int from, final int to) {
		for (final List<Integer> family : FAMILIES) {
			if (family.contains(from) && family.contains(to)) {
				return family.indexOf(from) >= family.indexOf(to);
			}
		}
		return false;
	}

	// -------------------------------------------------------------------------
	// DDL
	// -------------------------------------------------------------------------

	public String getAddColumnString() {
		return "ADD";
	}

	public abstract String getChangeColumnTypeString();

	public String getIdentityColumnString() {
		return "";
	}

	public String getDeleteRuleString(final short rule) {
		switch (rule) {
			case DatabaseMetaData.importedKeyCascade:
				return " ON DELETE CASCADE";
			case DatabaseMetaData.importedKeySetNull:
				return " ON DELETE SET NULL";
			default:
				return "";
		}
	}

	public String getUpdateRuleString(final short rule) {
		return rule == DatabaseMetaData.importedKeyCascade ? " ON UPDATE CASCADE" : "";
	}

	public boolean supportsSequences() {
		return false;
	}

	public String getAddSequence(final String name, final int start) {
		return null;
	}

	public String getCreateSequenceString(final String name) {
		return null;
	}

	public String getDropSequenceString(final String name) {
		return null;
	}

	// -------------------------------------------------------------------------
	// METADATA
	// -------------------------------------------------------------------------

	/**
	 * @return SQL that lists the user tables of the schema in the column <code>table_name</code>
	 */
	public abstract String getTablesMetaSQL(final String schema);

	/**
	 * @return SQL that lists the indexes made by users in the column <code>INDEX_NAME</code>, or null
	 */
	public abstract String getIndexNamesMetaSQL(final String schema, final String table);

	/**
	 * @return SQL that lists the check constraints in the columns <code>CHECK_NAME</code> and
	 *         <code>CHECK_DEF</code>, or null
	 */
	public abstract String getCheckConstraintsMetaSQL(final String schema, final String table);

	/**
	 * @return SQL that lists the generators named <code>TABLE</code> or <code>TABLE$COLUMN</code>, or null
	 */
	public String getSequencesSQL() {
		return null;
	}

	// -------------------------------------------------------------------------
	// FUNCTIONS
	// -------------------------------------------------------------------------

	public Map<String, SQLFunction> getFunctions() {
		return functions;
	}

	/**
	 * Turns a column default read from the metadata into a portable function name.
	 */
	public String getHibernateFunctionName(final String expression) {
		return expression.startsWith(CURRENT_TIMESTAMP) ? CURRENT_TIMESTAMP : expression;
	}

	/**
	 * @return the function without arguments that renders the portable name on this database, or null
	 */
	public SQLFunction getHibernateFunction(final String name) {
		final SQLFunction function = functions.get(name);
		return function instanceof NoArgSQLFunction ? function : null;
	}

	public String getCurrentTimestampSQLFunctionName() {
		return ((NoArgSQLFunction) functions.get(CURRENT_TIMESTAMP)).render();
	}

	/**
	 * Refreshes the statistics the database plans its queries with.
	 */
	public abstract void doOptimization(final Connection con);

	/**
	 * Executes the statement for every name that the query lists.
	 *
	 * @param statement pattern, where <code>%s</code> stands for the name
	 */
	protected static void executeForEach(final Connection con, final String query, final String statement) {
		final List<String> names = new ArrayList<String>();
		try {
			Statement s = null;
			ResultSet r = null;
			try {
				s = con.createStatement();
				r = s.executeQuery(query);
				while (r.next()) {
					names.add(r.getString(1).trim());
				}
			} finally {
				if (r != null) {
					r.close();
				}
				if (s != null) {
					s.close();
				}
			}
		} catch (final SQLException ex) {
			throw ExceptionHelper.exception(ex, "Could not read names. ", query);
		}
		for (final String name : names) {
			Table.executeDDL(con, String.format(statement, name));
		}
	}
}
