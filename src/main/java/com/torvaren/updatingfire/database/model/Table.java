package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Action;
import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.UpdatingFactory;
import com.torvaren.updatingfire.database.DataBuild;
import com.torvaren.updatingfire.database.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <p>
 * Metadata model and action support for a database table.
 * </p>
 * <p>
 * Table represent a table definition. To support all SQL backend, Table object
 * delegate SQL generating for action statements to the Dialect of current
 * backend.
 * </p>
 * <p>
 * Table can read columns metadata from database (Column).
 * </p>
 * <p>
 * Table contains column objects. Column object contains type, nullability,
 * size, scale, default value infromation of the table column.
 * </p>
 * <p>
 * Table model reads primary key (Index), indexes, check constraints and
 * foreign key definitions.
 * </p>
 * <p>
 * Model represent action statements such CREATE, DROP, ALTER statements for a
 * table.
 * </p>
 * <p>
 * Table data can be exported to and imported from files over JDBC.
 * </p>
 */
public abstract class Table implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Table name */
	protected final String name;

	/** Reference tables */
	private final Set<String> references = new HashSet<String>();

	protected String upperName = null;

	/** Column map and list */
	protected Map<String, Column> columns = new LinkedHashMap<String, Column>();
	
	protected final Map<String, Constraint> constraints = new HashMap<String, Constraint>();

	protected final Map<String, ForeignKey> foreignKeys = new HashMap<String, ForeignKey>();
	protected final Map<String, Index> indexes = new HashMap<String, Index>();

	protected Index primaryKey = null;
	protected final List<Index> naturals = new LinkedList<Index>();

	protected Column incrementColumn = null;

	protected boolean isNew = true;

	/** Upadting configuration build parameters */
	protected final DataBuild build;

	/**
	 * Constructor
	 * 
	 * @param name table name
	 * @param build configuration build parameters
	 */
	public Table(final String name, final DataBuild build) {
		// The name is always trimmed and upper-cased, and export and import file names are derived
		// from it through toString.
		this.name = name.trim().toUpperCase();
		this.build = build;
	}

	public abstract String getSchema();

	public abstract String getPrefix();

	public abstract String getName();

	/**
	 * Produces "SCHEMA.NAME" when the dialect supports schemas, otherwise "PREFIXNAME".
	 */
	public final String getNativeName(final Dialect dialect) {
		return dialect.isSchemaSupported() ? getSchema() + '.' + getName()
				: getPrefix() + getName();
	}

	public boolean isNew() {
		return isNew;
	}

	public abstract void setIdentity(final Connection con, final Dialect dialect)
			throws UpdatingException;

	public Map<String, Column> getColumns() {
		return columns;
	}

	public Map<String, Index> getIndexes() {
		return indexes;
	}

	public final String toString() {
		return name;
	}

	public final int hashCode() {
		return name.hashCode();
	}

	public final boolean equals(final Object obj) {
		if (obj != null && obj instanceof Table) {
			final Table other = (Table) obj;
			return getName().equals(other.getName());
		} else
			return false;
	}

	/**
	 * Generate SQL statement for add column action
	 * 
	 * @param dialect Dialect
	 * @param added added column object
	 * @return SQL statement for add the new column
	 */
	public final String toAlterAddColumn(final Dialect dialect,
			final Column added) {
		StringBuilder b = new StringBuilder("ALTER TABLE ");
		b.append(getNativeName(dialect)).append(" ")
				.append(dialect.getAddColumnString()).append(" ")
				.append(added.toDefinitionString(dialect));

		return b.toString();
	}

	/**
	 * Generate add sequence statement for this table.
	 * 
	 * @param dialect Dialect
	 * @param start start value of the sequence
	 * @return SQL statement for add the sequence
	 */
	public final String toAlterAddSequence(final Dialect dialect,
			final int start) {
		// This uses the upper-cased table name, not the native name.
		return dialect.getAddSequence(name, start);
	}

	public final String toAlterColumnSize(final Dialect dialect,
			final Column changed) {
		StringBuilder b = new StringBuilder("ALTER TABLE ");
		b.append(getNativeName(dialect)).append(" ALTER COLUMN ")
				.append(changed.getName(dialect))
				.append(dialect.getChangeColumnTypeString());
		b.append(dialect.getTypeName(changed.getType(), changed.getSize()));

		return b.toString();
	}

	public final String toAlterColumnType(final Dialect dialect,
			final Column changed) {
		StringBuilder b = new StringBuilder("ALTER TABLE ");
		b.append(getNativeName(dialect)).append(" ALTER COLUMN ")
				.append(changed.getName(dialect))
				.append(dialect.getChangeColumnTypeString());
		b.append(dialect.getTypeName(changed.getType(), changed.getSize(),
				changed.getSize(), changed.getScale()));

		return b.toString();
	}

	/**
	 * Generate ALTER TABLE table ALTER COLUMN column NULL / NOT NULL statement
	 * 
	 * @param dialect Dialect
	 * @param changed changed column object
	 * @return SQL statement for change nullability
	 */
	public final String toAlterColumnNullability(final Dialect dialect,
			final Column changed) {
		StringBuilder b = new StringBuilder("ALTER TABLE ");
		b.append(getNativeName(dialect)).append(" ALTER COLUMN ")
				.append(changed.getName(dialect))
				.append(changed.isNullable() ? " NULL" : " NOT NULL");

		return b.toString();
	}

	public final String toAlterRemoveColumn(final Dialect dialect,
			final Column changed) {
		StringBuilder b = new StringBuilder("ALTER TABLE ");
		b.append(getNativeName(dialect)).append(" ALTER COLUMN ")
				.append(changed.getName(dialect)).append(" NULL");

		return b.toString();
	}

	public final String toAlterColumnDefault(final Dialect dialect,
			final Column changed) {
		StringBuilder b = new StringBuilder("ALTER TABLE ");
		b.append(getNativeName(dialect)).append(" ALTER COLUMN ")
				.append(changed.getName(dialect))
				.append(changed.getDefaulting(dialect));

		return b.toString();
	}

	public final String toDropColumnDefault(final Dialect dialect,
			final Column changed) {
		StringBuilder b = new StringBuilder("ALTER TABLE ");
		b.append(getNativeName(dialect)).append(" ALTER COLUMN ")
				.append(changed.getName(dialect)).append(" DEFAULT NULL");

		return b.toString();
	}

	public final String toAlterAddConstraint(final Dialect dialect,
			final Constraint added) {
		StringBuilder b = new StringBuilder("ALTER TABLE ");
		b.append(getNativeName(dialect)).append(" ADD CONSTRAINT ")
				.append(added.getName()).append(" CHECK ")
				.append(added.getDefinition());

		return b.toString();
	}

	public final String toAlterAddPrimaryKey(final Dialect dialect,
			final Index added, final String prefix) {
		StringBuilder b = new StringBuilder("ALTER TABLE ");
		b.append(getNativeName(dialect)).append(" ADD CONSTRAINT ");
		b.append(prefix).append(added.getName()).append(" PRIMARY KEY (")
				.append(added.toTupleString()).append(")");

		return b.toString();
	}

	public final String toAlterAddPrimaryKey(final Dialect dialect,
			final Index added) {
		return toAlterAddPrimaryKey(dialect, added, "");
	}

	public final String toAlterAddPrimaryKey(final Dialect dialect,
			final String prefix) {
		return toAlterAddPrimaryKey(dialect, primaryKey, prefix);
	}

	public final String toAlterAddPrimaryKey(final Dialect dialect) {
		return toAlterAddPrimaryKey(dialect, primaryKey);
	}

	/**
	 * Generate SQL statement for create foreign key
	 * 
	 * @param dialect type of current dialect
	 * @param added foreign key object
	 * @return SQL statement for create FK
	 */
	public final String toAlterAddForeignKey(final Dialect dialect,
			final ForeignKey added) {
		StringBuilder b = new StringBuilder("ALTER TABLE ");
		b.append(getNativeName(dialect)).append(" ADD CONSTRAINT ");
		b.append(added.getName()).append(" FOREIGN KEY ")
				.append(added.toLocalTupleString());
		b.append(" REFERENCES ").append(added.toForeignTupleString())
				.append(dialect.getDeleteRuleString(added.getDeleteRule()))
				.append(dialect.getUpdateRuleString(added.getUpdateRule()));

		return b.toString();
	}

	public final String toCreateIndex(final Dialect dialect, final Index added) {
		return toCreateIndex(dialect, added, "");
	}

	public final String toCreateIndex(final Dialect dialect,
			final Index added, final String prefix) {
		StringBuilder b = new StringBuilder("CREATE ");
		if (!added.isNonUnique())
			b.append("UNIQUE ");
		b.append("INDEX ").append(prefix).append(added.getName())
				.append(" ON ").append(getNativeName(dialect));
		b.append(" (").append(added.toTupleString()).append(")");

		return b.toString();
	}

	public final String toDropConstraintString(final Dialect dialect,
			final Constraint removed) {
		return new StringBuilder("ALTER TABLE ").append(getNativeName(dialect))
				.append(" DROP CONSTRAINT ").append(removed.getName())
				.toString();
	}

	public final String toDropPimaryKeyString(final Dialect dialect,
			final Index removed) {
		return new StringBuilder("ALTER TABLE ").append(getNativeName(dialect))
				.append(" DROP CONSTRAINT ").append(removed.getName())
				.toString();
	}

	public final String toDropForeignKeyString(final Dialect dialect,
			final ForeignKey removed) {
		return new StringBuilder("ALTER TABLE ").append(getNativeName(dialect))
				.append(" DROP CONSTRAINT ").append(removed.getName())
				.toString();
	}

	public final List<String> toCreateString(final Dialect dialect) {
		StringBuilder b = new StringBuilder("CREATE TABLE ");
		b.append(getNativeName(dialect)).append(" (");

		List<String> list = new ArrayList<String>(2);

		boolean started = false;
		for (final Column col : columns.values()) {
			if (started)
				b.append(", ");
			started = true;

			b.append(col.toDefinitionString(dialect));
		}
		list.add(b.append(")").toString());

		// A sequence statement is added only for a table with an auto-increment column. A null
		// from the dialect means no sequence is needed.
		if (incrementColumn != null) {
			final String sequence = dialect.getCreateSequenceString(getNativeName(dialect));
			if(sequence != null)
				list.add(sequence);
		}

		return list;
	}

	/**
	 * Generate drop table statement plus drop sequence statement if the table
	 * has an auto increment column.
	 * 
	 * @param dialect Dialect
	 * @return SQL statement for drop this table plus sequence
	 */
	public final List<String> toDropString(final Dialect dialect) {
		List<String> list = new ArrayList<String>(2);

		StringBuilder b = new StringBuilder("DROP TABLE ");
		b.append(getNativeName(dialect));

		list.add(b.toString());

		if (incrementColumn != null) {
			final String sequence = dialect.getDropSequenceString(getNativeName(dialect));
			if(sequence != null)
				list.add(sequence);
		}

		return list;
	}

	/**
	 * Check existential of table in a database
	 * 
	 * @param con JDBC connection
	 * @param dialect Dialect
	 * @return true if table was exist
	 */
	private boolean isExisted(final Connection con, final Dialect dialect) {
		// This has a side effect: it sets isNew from the result.
		isNew = !isExisted(con, dialect, getSchema(), getPrefix(), getName());

		return !isNew;
	}

	/**
	 * Check existential of table in a database
	 * 
	 * @param con JDBC connection
	 * @param dialect Dialect
	 * @param schema schema name
	 * @param prefix table name prefix
	 * @param name table name
	 * @return true if table was exist
	 */
	public static boolean isExisted(final Connection con,
			final Dialect dialect, final String schema, final String prefix,
			final String name) {
		boolean result = false;

		try {
			ResultSet rs = null;
			try {
				final DatabaseMetaData meta = con.getMetaData();
				// With schema support, the table is looked up by schema and bare name. Otherwise
				// the schema is left open and the prefixed name is used, matching getNativeName.
				final String schemaName = dialect.isSchemaSupported() ? schema
						: null;
				final String tableName = dialect.isSchemaSupported() ? name
						: prefix + name;

				rs = meta.getTables(null, schemaName, tableName,
						new String[] { "TABLE" });
				if (rs.next()) {
					result = true;
				}
			} finally {
				if (rs != null)
					rs.close();
			}

			return result;
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not read table metadata.");
		}
	}

	/**
	 * Check table existential, drop table if it exists and create table by DDL
	 * strings.
	 * 
	 * @param con JDBC connection
	 * @param dialect Dialect
	 */
	public final void create(final Connection con, final Dialect dialect) {
		// An existing table is dropped before it is created again. executeDDL logs DDL failures
		// instead of throwing them.
		if (isExisted(con, dialect))
			drop(con, dialect);

		executeDDL(con, toCreateString(dialect));
		isNew = false;
	}

	/**
	 * Create table checked table existential and drop table if exists
	 * 
	 * @param con JDBC connection
	 * @param dialect Dialect
	 */
	public final void createWithPrimaryKey(final Connection con,
			final Dialect dialect) {
		if (isExisted(con, dialect))
			drop(con, dialect);

		executeDDL(con, toCreateWithPrimaryKeyStrings(dialect));

		isNew = false;
	}

	public final void createWithConstraints(final Connection con,
			final Dialect dialect) {
		if (isExisted(con, dialect))
			drop(con, dialect);

		executeDDL(con, toCreateWithConstraintsStrings(dialect));
		isNew = false;
	}

	public final void drop(final Connection con, final Dialect dialect) {
		executeDDL(con, toDropString(dialect));
	}

	public final List<String> toCreateWithPrimaryKeyStrings(
			final Dialect dialect) {
		final List<String> ddl = toCreateString(dialect);
		// The primary key must already be set, because its name and columns are read here. The
		// constraint name is given the table prefix.
		ddl.add(toAlterAddPrimaryKey(dialect, getPrefix()));

		return ddl;
	}

	public final List<String> toCreateWithConstraintsStrings(
			final Dialect dialect) {
		final List<String> ddl = toCreateWithPrimaryKeyStrings(dialect);
		ddl.addAll(toIndexesCreateStrings(dialect, getPrefix()));

		return ddl;
	}

	// =========================================================================
	// Upload Support
	// =========================================================================

	/**
	 * Check whether the column belongs to any unique index
	 */
	public final boolean isNotNull(final String name) {
		for (Map.Entry<String, Index> entry : indexes.entrySet()) {
			if (!entry.getValue().isNonUnique()) {
				List<String> cols = entry.getValue().getColumns();
				for (String col : cols) {
					if (name.equals(col))
						return true;
				}
			}
		}

		return false;
	}

	public List<String> toIndexesCreateStrings(final Dialect dialect) {
		return toIndexesCreateStrings(dialect, "");
	}

	public List<String> toIndexesCreateStrings(final Dialect dialect,
			final String prefix) {
		List<String> ddl = new ArrayList<String>(indexes.size());
		for (Index index : indexes.values()) {
			ddl.add(toCreateIndex(dialect, index, prefix));
		}

		return ddl;
	}

	/**
	 * Read columns metadata
	 * 
	 * @param con connection
	 * @param dialect database dialect
	 */
	public void readColumns(final Connection con, final Dialect dialect) {
		try {
			ResultSet rs = null;
			try {
				DatabaseMetaData meta = con.getMetaData();
				final String schemaName = dialect.isSchemaSupported() ? getSchema()
						: null;
				final String tableName = dialect.isSchemaSupported() ? getName()
						: getPrefix() + getName();

				rs = meta.getColumns(null, schemaName, tableName, null);

				// The ordinal starts at 1 and follows the metadata row order.
				int i = 1;
				while (rs.next()) {
					Column c = Column.createColumn(rs.getString("COLUMN_NAME"),
							rs.getInt("DATA_TYPE"), i++);

					// Size and scale are taken only for types the dialect treats as sized.
					if (!dialect.isTypeNonSized(c.getType())) {
						c.setSize(rs.getInt("COLUMN_SIZE"));
						c.setScale(rs.getInt("DECIMAL_DIGITS"));
					}

					c.setDefaulting(dialect, rs.getString("COLUMN_DEF"));
					// NULLABLE is numeric. columnNoNulls (0) reads as false and columnNullable (1)
					// as true.
					c.setNullable(rs.getBoolean("NULLABLE"));

					columns.put(c.name, c);
				}
			} finally {
				if (rs != null)
					rs.close();
			}
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e,
					"Could not read columnes metadata.");
		}
	}

	/**
	 * Read foreign keys from database.
	 * 
	 * @param con JDBC connection
	 * @param dialect dialect current dialect manager
	 */
	private void readForeignKeys(final Connection con, final Dialect dialect) {
		boolean isDeleteCascade = false;

		try {
			ResultSet rs = null;
			try {
				DatabaseMetaData meta = con.getMetaData();
				final String schemaName = dialect.isSchemaSupported() ? getSchema()
						: null;
				final String tableName = dialect.isSchemaSupported() ? getName()
						: getPrefix() + getName();

				rs = meta.getImportedKeys(null, schemaName, tableName);

				while (rs.next()) {
					String keyName = rs.getString("FK_NAME");

					// Rows without a key name are ignored, since keys are grouped by their
					// upper-cased name.
					if (keyName == null)
						continue;
					keyName = keyName.toUpperCase();

					ForeignKey key = foreignKeys.get(keyName);
					// One row arrives per column pair. Table, delete rule and reference are taken
					// only from the first row of each key.
					if (key == null) {
						key = new ForeignKey(dialect, keyName);
						foreignKeys.put(key.getName(), key);

						key.setForeignTableName(rs
								.getString("PKTABLE_NAME"));
						key.setDeleteRule(rs.getShort("DELETE_RULE"));

						if (key.getDeleteRule() == DatabaseMetaData.importedKeyCascade)
							isDeleteCascade = true;

						references.add(key.getForeignTableName());
					}

					final Reference ref = new Reference(
							rs.getString("FKCOLUMN_NAME"),
							rs.getString("PKCOLUMN_NAME"));
					key.addReference(ref);

					// A foreign key that links a local ID column to a foreign ID column makes the
					// referenced table the upper table. If there are several, the last one read
					// wins.
					if ("ID".equals(ref.getLocalColumnName())
							&& "ID".equals(ref.getForeignColumnName())) {
						upperName = key
								.getForeignTableName();
					}
				}
			} finally {
				if (rs != null)
					rs.close();
			}
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not read FKs metadata.");
		}

		// If any FK has DeleteRule == CASCADE, set CASCADE for all FKs
		if (isDeleteCascade)
			for (final ForeignKey key : foreignKeys.values()) {
				key.setDeleteRule((short) DatabaseMetaData.importedKeyCascade);
			}
	}

	/**
	 * Read indexes metadata from database
	 * 
	 * @param con JDBC connection
	 * @param dialect Dialect
	 */
	protected void readIndexes(final Connection con, final Dialect dialect) {
		try {
			List<String> list = null;
			ResultSet rs = null;

			final String schemaName = dialect.isSchemaSupported() ? getSchema()
					: null;
			final String tableName = dialect.isSchemaSupported() ? getName()
					: getPrefix() + getName();

			final String sql = dialect.getIndexNamesMetaSQL(schemaName,
					tableName);
			if (sql != null) {
				list = new ArrayList<String>(3);

				PreparedStatement ps = null;
				try {
					ps = con.prepareStatement(sql);
					rs = ps.executeQuery();
					while (rs.next()) {
						list.add(rs.getString("INDEX_NAME"));
					}
				} finally {
					if (rs != null)
						rs.close();
					if (ps != null)
						ps.close();
				}
			}

			try {
				DatabaseMetaData meta = con.getMetaData();
				rs = meta.getIndexInfo(null, schemaName, tableName, false,
						false);
				while (rs.next()) {
					String indexName = rs.getString("INDEX_NAME");
					boolean nonUnique = rs.getBoolean("NON_UNIQUE");

					// A null list means the dialect gives no name filter, and every index is
					// taken. The filter compares names before they are upper-cased.
					if ((indexName != null)
							&& ((list == null) || (list.contains(indexName)))) {
						indexName = indexName.toUpperCase();
						// The index backing the primary key is skipped.
						// toCreateWithConstraintsStrings adds the key separately, so keeping it
						// here would create it twice.
						if (primaryKey != null
								&& indexName.equals(primaryKey.getName()))
							continue;

						Index item = indexes.get(indexName);
						// Metadata returns one row per index column. The first row creates the
						// index, and later rows add its remaining columns in order.
						if (item == null) {
							item = new Index(indexName);
							item.setNonUnique(nonUnique);
							indexes.put(item.getName(), item);
						}

						String column = rs.getString("COLUMN_NAME");
						if (column != null)
							item.addColumn(column);
					}
				}
			} finally {
				if (rs != null)
					rs.close();
			}
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not read indexes metadata.");
		}

		// Add unique indexes as naturals
		for (final Index index : indexes.values()) {
			if (!index.isNonUnique())
				naturals.add(index);
		}
	}

	/**
	 * Read primary key metadata from database
	 * 
	 * @param con JDBC connection
	 * @param dialect Dialect
	 */
	protected void readPrimaryKey(final Connection con, final Dialect dialect) {
		try {
			ResultSet rs = null;
			try {
				DatabaseMetaData meta = con.getMetaData();
				final String schemaName = dialect.isSchemaSupported() ? getSchema()
						: null;
				final String tableName = dialect.isSchemaSupported() ? getName()
						: getPrefix() + getName();

				rs = meta.getPrimaryKeys(null, schemaName, tableName);
				while (rs.next()) {
					String indexName = rs.getString("PK_NAME");

					// Primary key does not have index name
					if (indexName == null)
						continue;

					if (primaryKey == null) {
						primaryKey = new Index(indexName);
						primaryKey.setPrimary(true);
					}

					String column = rs.getString("COLUMN_NAME");
					if (column != null)
						primaryKey.addColumn(column);
				}
			} finally {
				if (rs != null)
					rs.close();
			}
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not read PK metadata.");
		}
	}
	
	/**
	 * Read check constraints from database
	 * @param con
	 * @param dialect
	 */
	private void readCheckConstraints(final Connection con, final Dialect dialect) {
		try {
			final String schemaName = dialect.isSchemaSupported() ? getSchema()
					: null;
			final String tableName = dialect.isSchemaSupported() ? getName()
					: getPrefix() + getName();
					
			final String sql = dialect.getCheckConstraintsMetaSQL(schemaName, tableName);
			if(sql != null) {
				PreparedStatement ps = null;
				ResultSet rs = null;
				
				try {
					ps = con.prepareStatement(sql);
					rs = ps.executeQuery();
					
					while(rs.next()) {
						final Constraint c = new Constraint(rs.getString("CHECK_NAME"), rs.getString("CHECK_DEF"));
						constraints.put(c.getName(), c);
					}
				} finally {
					if (rs != null)
						rs.close();
					if (ps != null)
						ps.close();
				}
			}
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not read check constraints.");
		}
	}

	/**
	 * Read meta schema of the tablel
	 * 
	 * @param con JDBC connection
	 * @param dialect dialect
	 */
	public void readMetaSchema(final Connection con, final Dialect dialect) {
		// This also sets isNew. When the table is absent, nothing is read and the maps stay empty.
		// Columns are read first because readAutoIncrement matches against them. The primary key
		// is read before the indexes so readIndexes can skip the index that backs it.
		if (!isExisted(con, dialect))
			return;

		readColumns(con, dialect);
		readPrimaryKey(con, dialect);
		readForeignKeys(con, dialect);
		readIndexes(con, dialect);
		readAutoIncrement(con, dialect);
		readCheckConstraints(con, dialect);
	}

	/**
	 * Sequences cash: sequence table name to identity column name.
	 * It is filled once if the dialect provides sequences SQL.
	 */
	private static Map<String, String> SEQUENCES = null;

	/**
	 * The SEQUENCES map is static. It is filled only on the first call whose dialect returns
	 * sequence SQL, and it is reused by every later table regardless of connection or dialect.
	 */
	private void readAutoIncrement(final Connection con, final Dialect dialect) {
		ResultSet rs = null;
		Statement ps = null;
		
		try {
			final String sql = dialect.getSequencesSQL();
			
			if(SEQUENCES == null && sql != null) {
				SEQUENCES = new HashMap<String, String>();
				
				try {
					ps = con.createStatement();
					rs = ps.executeQuery(sql);
					while(rs.next()) {
						// A sequence name of the form TABLE$COLUMN maps TABLE to COLUMN, split at
						// the first '$'. Without a '$', or with '$' as the first character, the
						// whole name maps to column "ID". Example: "ORDERS$NUM" maps to ORDERS and
						// NUM; "ORDERS" maps to ORDERS and ID.
						final String identity = rs.getString(1).trim().toUpperCase();
						int index = identity.indexOf('$');
						if(index > 0)
							SEQUENCES.put(identity.substring(0, index), identity.substring(index + 1));
						else
							SEQUENCES.put(identity, "ID");
					}
				} finally {
					if (rs != null)
						rs.close();
					if (ps != null)
						ps.close();
				}
			}
			
			try {
				ps = con.createStatement();
				// The condition matches no rows. The query runs only for its metadata, to read the
				// auto-increment flags.
				rs = ps.executeQuery("SELECT * FROM " + getNativeName(dialect) + " WHERE 1 = 0");
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 0; i < meta.getColumnCount(); i++) {
					final Column c = columns.get(meta.getColumnLabel(i + 1).toUpperCase());
					if (c != null) {
						final boolean inc = meta.isAutoIncrement(i + 1);
						if (inc)
							incrementColumn = c;
						c.setAutoIncrement(inc);
					}
				}
			} finally {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			}
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not read auto increment.");
		}

		// The sequence lookup is a fallback, used only when the JDBC metadata marked no column.
		// The key is the native name, so it must match the schema-qualified or prefixed form the
		// dialect produces.
		if (SEQUENCES != null && incrementColumn == null) {
			final Column c = columns.get(SEQUENCES.get(getNativeName(dialect)));
			if (c != null) {
				c.setAutoIncrement(true);
				incrementColumn = c;
			}
		}
	}

	// -------------------------------------------------------------------------
	// AUTOKEY SUPPORT
	// -------------------------------------------------------------------------

	/**
	 * Build action statements from Java model in specialized table classes
	 * 
	 * @param con JDBC connection
	 * @param dialect Dialect
	 * @return numbers of built actions
	 */
	public abstract int build(final Connection con, final Dialect dialect);

	public abstract Integer applyAfter(final Connection con, final Dialect dialect);

	public abstract Integer applyBefore(final Connection con, final Dialect dialect);

	// -------------------------------------------------------------------------
	// GETTERS
	// -------------------------------------------------------------------------

	public Set<String> getReferences() {
		return references;
	}

	public DataBuild getBuild() {
		return build;
	}

	public Map<String, ForeignKey> getForeignKeys() {
		return foreignKeys;
	}

	public Index getPrimaryKey() {
		return primaryKey;
	}

	public Map<String, Constraint> getConstraints() {
		return constraints;
	}
	

	// -------------------------------------------------------------------------
	// IMPORT SUPPORT
	// -------------------------------------------------------------------------

	/**
	 * Execute a list of action statements: SQL, DDL or Java action class names.
	 */
	public static int execute(final Connection con, final List<String> list) {
		int executed = 0;
		for (final String statement : list) {
			executed += execute(con, statement);
		}

		return executed;
	}

	public static boolean isSQLAction(final String text) {
		if (text.startsWith("SELECT ") || text.startsWith("UPDATE ")
				|| text.startsWith("DELETE ") || text.startsWith("INSERT "))
			return true;

		return false;
	}

	public static boolean isDDLAction(final String text) {
		if (text.startsWith("CREATE ") || text.startsWith("DROP ")
				|| text.startsWith("ALTER "))
			return true;

		return false;
	}

	public static boolean isJavaAction(final String text) {
		return text.startsWith("com.");
	}

	/**
	 * Execute action statement.
	 */
	public static int execute(final Connection con, final String statement) {
		// Classification uses the upper-cased text without trimming. Text that does not start with
		// a known keyword is treated as a Java action class name, and a Java action counts as 0
		// rows.
		final String sql = statement.toUpperCase();
		if (isSQLAction(sql)) {
			return executeSQL(con, statement);
		} else if (isDDLAction(sql)) {
			return executeDDL(con, statement) ? 1 : 0;
		} else {
			getActionByName(statement).execute(con);
		}

		return 0;
	}

	/**
	 * Return Action implementation
	 * 
	 * @param name Java class name of Action subclass
	 * @return java model action
	 */
	private static Action getActionByName(final String name) {
		// The context class loader is preferred when one is set. The class needs a public
		// no-argument constructor and must implement Action.
		Class clazz = null;
		try {
			ClassLoader contextClassLoader = Thread.currentThread()
					.getContextClassLoader();
			if (contextClassLoader != null)
				clazz = contextClassLoader.loadClass(name);
			else
				clazz = Class.forName(name);

		} catch (Exception e) {
			throw new UpdatingException("Cannot load class: " + name, e);
		}

		Object object = null;
		try {
			object = clazz.getConstructor().newInstance();
		} catch (Exception e) {
			throw new UpdatingException("Cannot instantiate action", e);
		}

		if (!(object instanceof Action))
			throw new UpdatingException("Action is incorrect.");
		else
			return (Action) object;
	}

	/**
	 * Execute DDL, create, drop, sequence, trigger, column, table.
	 * 
	 * Action is always commited.
	 * 
	 * @param con the jdbc connection
	 * @param ddl an action
	 */
	public static boolean executeDDL(final Connection con, final String ddl) {
		// DDL failures are logged and reported as false, never thrown. Each statement is committed
		// on its own, so one failing statement does not stop the rest of a list.
		UpdatingFactory.LOG.info(ddl);

		Statement ps = null;
		try {
			try {
				ps = con.createStatement();
				ps.execute(ddl);
			} finally {
				if (ps != null)
					ps.close();
			}

			con.commit();
			return true;
		} catch (SQLException e) {
			ExceptionHelper.logMessage("Could not execute DDL. ", e);
		}

		return false;
	}

	/**
	 * Execute SQL list of actions
	 */
	public static boolean executeDDL(final Connection con,
			final List<String> list) {
		boolean executed = false;

		for (final String ddl : list) {
			// The call comes before "||" so every statement runs even after one has succeeded.
			// With "executed || ..." the call would be skipped once the result is true.
			executed = executeDDL(con, ddl) || executed;
		}

		return executed;
	}

	/**
	 * Execute DML, INSERT, UPDATE, DELETE statements. These statements are
	 * update actions.
	 * 
	 * Action is always commited.
	 * 
	 * @param con the jdbc connection
	 * @param sql an action
	 * @return num number of affected rows;
	 */
	public static int executeSQL(final Connection con, final String sql) {
		UpdatingFactory.LOG.info(sql);

		Statement s = null;
		int rows = 0;

		// Unlike executeDDL, an SQL failure is thrown. Each statement is committed right after it
		// runs.
		try {
			s = con.createStatement();
			try {
				rows = s.executeUpdate(sql);
			} finally {
				s.close();
			}
			con.commit();

			return rows;
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not execute SQL:", sql);
		}
	}

	/**
	 * Execute update statement with parameters by prepared statement.
	 * 
	 * @param con
	 * @param sql
	 * @param args
	 * @return
	 */
	public static int executeSQL(final Connection con, final String sql,
			final Object... args) {
		UpdatingFactory.LOG.info(sql);

		PreparedStatement s = null;
		int rows = 0;

		try {
			s = con.prepareStatement(sql);
			try {
				int i = 1;
				for (final Object o : args) {
					s.setObject(i++, o);
				}

				rows = s.executeUpdate();
			} finally {
				s.close();
			}
			con.commit();

			return rows;
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not execute SQL:", sql);
		}
	}

	/**
	 * Execute SQL list of actions
	 */
	public static int executeSQL(final Connection con, final List<String> list) {
		int rows = 0;

		for (final String ddl : list) {
			rows += executeSQL(con, ddl);
		}

		return rows;
	}

	// -------------------------------------------------------------------------
	// EXPORT SUPPORT (JDBC)
	// -------------------------------------------------------------------------

	/** SQL WHERE statement part to extract data only changed on server */
	private static String SQL_WHERE = " WHERE id >= 0 AND updated > ? AND updated <= ?";

	/**
	 * Export table data to TXT file on custom serialize format
	 * 
	 * @param con JDBC connection
	 * @param dialect Dialect
	 * @param dir target directory to create export file
	 * @return number of exported rows
	 */
	public final int exportData(final Connection con, final Dialect dialect, final File dir) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ");
		sql.append(getNativeName(dialect));

		if (build != null && build.getStartDate().getTime() > 0)
			sql.append(SQL_WHERE);

		// The file is named after the upper-cased table name. importData looks for the same name.
		final File file = new File(dir, this.toString());
		return exportData(con, dialect, file, sql.toString());
	}
	
	/**
	 * Export table data to TXT file on custom serialize format
	 * 
	 * @param con JDBC connection
	 * @param dialect Dialect
	 * @param file target file
	 * @param sql sql statement to export data
	 * @return number of exported rows
	 */
	public final int exportData(final Connection con, final Dialect dialect, final File file,
			final String sql) {
		UpdatingFactory.LOG.info("EXPORT DATA FROM TABLE: " + this.toString());

		int rows = 0;
		PrintWriter outputStream = null;
		Column[] cols = null;

		try {
			outputStream = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));

			PreparedStatement ps = null;
			ResultSet rs = null;

			try {
				int p = 1;
				ps = con.prepareStatement(sql);
				// This must match the condition in exportData(dir). SQL_WHERE, with its two
				// placeholders, is appended only when the start date is above zero. When a build
				// with a start date is set, any sql passed in here must have exactly two
				// placeholders, for the start and finish timestamps.
				if (build != null && build.getStartDate().getTime() > 0) {
					ps.setTimestamp(p++, build.getStartDate());
					ps.setTimestamp(p++, build.getFinishDate());
				}

				rs = ps.executeQuery();
				ResultSetMetaData meta = rs.getMetaData();
				cols = readColumns(dialect, meta);

				while (rs.next()) {
					// One string is kept per exported column, in result set order.
					final String[] state = new String[cols.length];
					for (int i = 1; i <= cols.length; i++) {
						state[i - 1] = cols[i - 1].from(rs);
					}

					outputStream.println(print(state));
					rows++;
				}
			} finally {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			}
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e, "Could not execute export table: "
					+ this.toString(), sql);
		} catch (IOException e) {
			throw new UpdatingException("Cannot create file: "
					+ file.getAbsolutePath(), e);
		} finally {
			if (outputStream != null)
				outputStream.close();
		}
		
		// This runs only after the text file is written and closed. Any failure above throws
		// first, so no .ser file is left describing a partial export.
		FileHelper.serialize(cols, new File(file.getAbsolutePath() + ".ser"));

		return rows;
	}

	/**
	 * Character 0 separates column values and also ends every record written by print.
	 */
	private static final Character COLUMN_DELIMITOR = (char) 0;
	private static final int BATCH_SIZE = 10000;

	/**
	 * Join column values with the column delimiter, which also ends the line
	 */
	public static String print(final String[] state) {
		StringBuilder line = new StringBuilder(128);

		boolean started = false;

		for (final String string : state) {
			if (started)
				line.append(COLUMN_DELIMITOR);
			started = true;

			line.append(string);
		}

		// The trailing delimiter marks the end of a record. importFile relies on it to tell a
		// finished record from a value that contains a line break. Example: {"A", "B"} becomes
		// "A\0B\0". A null element is appended as the text "null".
		line.append(COLUMN_DELIMITOR);

		return line.toString();
	}

	// -------------------------------------------------------------------------
	// IMPORT SUPPORT (JDBC)
	// -------------------------------------------------------------------------

	/**
	 * Import data to a table from file
	 */
	public final void importData(final Connection con, final Dialect dialect, final File dir) {
		final File file = new File(dir.getAbsolutePath(), this.toString());
		importFile(con, dialect, file);
	}
	
	/**
	 * Import data into a table from a file
	 * @param con JDBC connection
	 * @param dialect
	 * @param file text file
	 */
	public final void importFile(final Connection con, final Dialect dialect, final File file) {
		final String tableName = getName();

		UpdatingFactory.LOG.info("Import data to table: " + tableName);

		// Generate INSERT statement
		StringBuilder sql = new StringBuilder("INSERT INTO ");
		sql.append(getNativeName(dialect)).append("(");

		final File serFile = new File(file.getAbsolutePath() + ".ser");
		
		final Column[] cols;
		// The .ser file written by exportData fixes the column order and count used for the
		// export. Without it, the columns are read from the live table in ordinal order, and the
		// file must have been written in that same order.
		if(serFile.exists()) {
			cols = (Column[]) FileHelper.deserialize(serFile);
		} else {
			readColumns(con, dialect);
			cols = columns.values().toArray(new Column[] {});
		}

		// "first" is true once a column has already been written, so the separator goes before
		// every column except the first.
		boolean first = false;
		for (final Column col : cols) {
			if (first)
				sql.append(", ");
			first = true;

			sql.append(col.getName(dialect));
		}
		sql.append(")");
		sql.append(" VALUES (");

		first = false;
		// One placeholder is written per column, so parameter positions match the cols order.
		for (int i = 0; i < cols.length; i++) {
			if (first)
				sql.append(", ");
			first = true;

			sql.append("?");
		}
		sql.append(")");

		String line = null;
		BufferedReader in = null;
		int position = 0;
		int row = 0;
		
		try {
			PreparedStatement ps = null;
			
			try {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				ps = con.prepareStatement(sql.toString());

				int count = 0;
				while ((line = in.readLine()) != null) {
					row++;
					String more = null;
					// A record ends only where a line ends with the delimiter, so physical lines
					// are joined back with "\n" until one does. This restores values that
					// contained line breaks. The row counter counts physical lines, so error
					// reports point into the file itself.
					while (!(line.endsWith(COLUMN_DELIMITOR.toString())) && (more = in.readLine()) != null) {
						line += "\n" + more;						
						row++;
					}
						
					// The tokenizer fills at most cols.length parameters.
					final StringTokenizer st = new StringTokenizer(line, COLUMN_DELIMITOR.toString(), false);

					for (position = 0; position < cols.length && st.hasMoreTokens(); position++) {
						final String s = st.nextToken();
						cols[position].to(ps, s);
					}

					ps.addBatch();
					// Rows are sent in batches of BATCH_SIZE. The remainder is sent after the
					// loop, and everything is committed once at the end. Example: 25000 rows give
					// batches of 10000, 10000 and 5000.
					if (++count >= BATCH_SIZE) {
						ps.executeBatch();
						count = 0;
					}
				}

				if (count > 0)
					ps.executeBatch();

				con.commit();
			} finally {
				if (ps != null)
					ps.close();
				if (in != null)
					in.close();
			}
			
			// Both files are deleted only after the commit succeeds. On any exception they stay in
			// place, so the import can be repeated.
			file.delete();
			if(serFile.exists())
				serFile.delete();
		} catch (SQLException e) {
			throw ExceptionHelper.exception(e,
					"Could not import table:" + this.toString(), sql.toString());
		} catch (IOException e) {
			throw new UpdatingException("Cannot read input file: " + 
					file.getAbsolutePath(), e);
		} catch (Exception e) {
			// The message reports the 1-based position of the column being bound when the failure
			// happened, together with the physical row count.
			throw new UpdatingException("Cannot read line: " + line + ". Row: " + 
					row + ", position: " + (position + 1) + ", column: " + cols[position].getName(dialect), e);
		}
	}
	
	/**
	 * Read table columns metadata with java.sql.ResultSet.getMetadata() method.
	 * 
	 * @param dialect Dialect
	 * @param meta result set metadata
	 * @return column metadata information
	 * @throws SQLException
	 */
	protected final Column[] readColumns(final Dialect dialect,
			final ResultSetMetaData meta) throws SQLException {
		// Columns follow result set order. JDBC indexes are 1-based, hence i + 1.
		final Column[] cols = new Column[meta.getColumnCount()];

		for (int i = 0; i < cols.length; i++) {
			final Column c = Column.createColumn(meta.getColumnLabel(i + 1),
					meta.getColumnType(i + 1), i + 1);
			cols[i] = c;

			if (!dialect.isTypeNonSized(c.getType())) {
				// The display size stands in for the column size here, unlike readColumns(con,
				// dialect), which uses COLUMN_SIZE.
				c.setSize(meta.getColumnDisplaySize(i + 1));
				c.setScale(meta.getScale(i + 1));
			}

			final Column old = columns.get(c.name);

			// The wider definition wins. A column is replaced only when it is not yet known or the
			// result set reports a larger size. Example: a known size of 10 and a reported 20
			// replaces it; a reported 8 keeps 10.
			if (old == null || c.getSize() > old.getSize())
				columns.put(c.name, c);
		}

		return cols;
	}	
}
