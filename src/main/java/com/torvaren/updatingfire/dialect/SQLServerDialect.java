/*
 * Adapts the shared DDL and metadata generation to SQL Server: the constructor overrides some of
 * the type and function registrations of the base constructor, and the metadata queries filter the
 * information schema and sys catalog views by schema and table name. Identity columns are used,
 * and sequences stay unsupported through the base defaults.
 */
package com.torvaren.updatingfire.dialect;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.database.model.Table;
import com.torvaren.updatingfire.dialect.function.NoArgSQLFunction;
import com.torvaren.updatingfire.dialect.function.StandardSQLFunction;

import java.sql.Connection;
import java.sql.Types;

/**
 * Microsoft SQL Server. An identity is an identity column.
 */
public class SQLServerDialect extends Dialect {

	/**
	 * TINYINT and the boolean types get native names here, replacing the smallint and boolean
	 * patterns from the base constructor, and the portable current timestamp renders through
	 * getdate.
	 */
	public SQLServerDialect() {
		registerColumnType(Types.LONGVARCHAR, "varchar(max)");
		registerColumnType(Types.TIMESTAMP, "datetime");
		registerColumnType(Types.TINYINT, "tinyint");
		registerColumnType(Types.BIT, "bit");
		registerColumnType(Types.BOOLEAN, "bit");
		registerColumnType(Types.BINARY, "binary($l)");
		registerColumnType(Types.VARBINARY, "varbinary($l)");
		registerColumnType(Types.LONGVARBINARY, "varbinary(max)");

		registerFunction("length", new StandardSQLFunction("len"));
		registerFunction(CURRENT_TIMESTAMP, new NoArgSQLFunction("getdate", true));
	}

	public String getJDBCName() {
		return "jdbc:sqlserver";
	}

	public String getChangeColumnTypeString() {
		return " ";
	}

	public String getIdentityColumnString() {
		return "identity";
	}

	public String getTablesMetaSQL(String schema) {
		return "SELECT table_name FROM information_schema.tables WHERE table_schema = '" + schema
				+ "' AND table_type = 'BASE TABLE'";
	}

	public String getIndexNamesMetaSQL(String schema, String table) {
		// Leaves out indexes behind primary keys and unique constraints, and rows without a name,
		// so only indexes made by users remain.
		return "SELECT c.name INDEX_NAME FROM sys.indexes c JOIN sys.tables t ON t.object_id = c.object_id"
				+ " JOIN sys.schemas s ON s.schema_id = t.schema_id WHERE s.name = '" + schema + "' AND t.name = '" + table
				+ "' AND c.is_primary_key = 0 AND c.is_unique_constraint = 0 AND c.name IS NOT NULL";
	}

	public String getCheckConstraintsMetaSQL(String schema, String table) {
		return "SELECT c.name CHECK_NAME, c.definition CHECK_DEF FROM sys.check_constraints c"
				+ " JOIN sys.tables t ON t.object_id = c.parent_object_id JOIN sys.schemas s ON s.schema_id = t.schema_id"
				+ " WHERE s.name = '" + schema + "' AND t.name = '" + table + "'";
	}

	public String getHibernateFunctionName(String expression) {
		// Only the exact text getdate() becomes the portable name before the base mapping.
		return super.getHibernateFunctionName("getdate()".equals(expression) ? CURRENT_TIMESTAMP : expression);
	}

	public void doOptimization(Connection con) {
		// sp_updatestats refreshes the statistics of the whole current database in one call.
		Table.executeDDL(con, "EXEC sp_updatestats");
	}
}
