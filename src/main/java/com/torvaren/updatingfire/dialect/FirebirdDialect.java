/*
 * Adapts the shared DDL and metadata generation to Firebird: the constructor overrides some of the
 * type patterns and functions set by the base constructor, and the metadata queries read the rdb$
 * system tables. The schema arguments are ignored because schemas are reported as unsupported.
 * Column defaults read back from the metadata lose a Firebird prefix before the base mapping.
 */
package com.torvaren.updatingfire.dialect;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.dialect.function.StandardSQLFunction;

import java.sql.Connection;
import java.sql.Types;

/**
 * Firebird 3. It has no schemas: tables are told apart by prefix, and an identity is kept in a generator named as its
 * table.
 */
public class FirebirdDialect extends Dialect {

	/**
	 * Runs after the base constructor, so REAL here replaces the standard real pattern, and the
	 * binary types reuse the character patterns with the octets character set.
	 */
	public FirebirdDialect() {
		registerColumnType(Types.LONGVARCHAR, "blob sub_type text");
		registerColumnType(Types.REAL, "float");
		registerColumnType(Types.BINARY, "char($l) character set octets");
		registerColumnType(Types.VARBINARY, "varchar($l) character set octets");
		registerColumnType(Types.LONGVARBINARY, "blob sub_type binary");

		registerFunction("length", new StandardSQLFunction("char_length"));
	}

	public String getJDBCName() {
		return "jdbc:firebirdsql";
	}

	public boolean isSchemaSupported() {
		return false;
	}

	public int getMaxNameLength() {
		return 31;
	}

	public String getChangeColumnTypeString() {
		return " TYPE ";
	}

	public boolean supportsSequences() {
		return true;
	}

	public String getAddSequence(String name, int start) {
		return "CREATE SEQUENCE " + name + " START WITH " + start;
	}

	public String getCreateSequenceString(String name) {
		return "CREATE SEQUENCE " + name;
	}

	public String getDropSequenceString(String name) {
		return "DROP SEQUENCE " + name;
	}

	public String getTablesMetaSQL(String schema) {
		// The ESCAPE clause makes the underscore literal, so only names starting with X_ or O_ are
		// left out, not every name with X or O followed by any character; trim removes the blank
		// padding of the system name column.
		return "SELECT trim(rdb$relation_name) table_name FROM rdb$relations WHERE rdb$system_flag = 0"
				+ " AND rdb$view_blr IS NULL AND rdb$relation_name NOT LIKE 'X!_%' ESCAPE '!'"
				+ " AND rdb$relation_name NOT LIKE 'O!_%' ESCAPE '!'";
	}

	public String getIndexNamesMetaSQL(String schema, String table) {
		// Leaves out system indexes, counting a null flag as a user index, and every index that
		// backs a constraint such as a primary or foreign key.
		return "SELECT trim(i.rdb$index_name) INDEX_NAME FROM rdb$indices i WHERE i.rdb$relation_name = '" + table
				+ "' AND coalesce(i.rdb$system_flag, 0) = 0 AND NOT EXISTS (SELECT 0 FROM rdb$relation_constraints c"
				+ " WHERE c.rdb$index_name = i.rdb$index_name)";
	}

	public String getCheckConstraintsMetaSQL(String schema, String table) {
		return "SELECT trim(c.rdb$constraint_name) CHECK_NAME, t.rdb$trigger_source CHECK_DEF"
				+ " FROM rdb$relation_constraints c JOIN rdb$check_constraints k ON k.rdb$constraint_name = c.rdb$constraint_name"
				+ " JOIN rdb$triggers t ON t.rdb$trigger_name = k.rdb$trigger_name"
				+ " WHERE c.rdb$relation_name = '" + table + "' AND c.rdb$constraint_type = 'CHECK' AND t.rdb$trigger_type = 1";
	}

	public String getSequencesSQL() {
		return "SELECT rdb$generator_name FROM rdb$generators WHERE coalesce(rdb$system_flag, 0) = 0";
	}

	public String getHibernateFunctionName(String expression) {
		// Strips the eight characters of "default " first, so "default current_timestamp" becomes
		// current_timestamp, which the base method then maps to the portable name.
		return super.getHibernateFunctionName(expression.startsWith("default ") ? expression.substring(8).trim() : expression);
	}

	public void doOptimization(Connection con) {
		executeForEach(con, "SELECT rdb$index_name FROM rdb$indices WHERE coalesce(rdb$system_flag, 0) = 0",
				"SET STATISTICS INDEX %s");
	}
}
