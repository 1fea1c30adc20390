/*
 * Stages one table's data through a copy in a second schema. build exports the rows to the build
 * directory and records how many there were. If any rows were exported, applyBefore recreates the
 * staging table, imports the rows and deletes expired ones, then prepares a TargetTable, runs the
 * before corrections and hands over to the target. applyAfter lets the target finish, drops the
 * staging table and runs the after corrections, so the calls must come in the order build,
 * applyBefore, applyAfter. The static TABLES and MAX maps are shared by every instance.
 */
package com.torvaren.updatingfire.database.model;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.UpdatingFactory;
import com.torvaren.updatingfire.database.Correction;
import com.torvaren.updatingfire.database.DataBuild;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SourceTable extends Table {
    private static final long serialVersionUID = 1L;

    public static final String TARGET_PREFIX = "";
    public static final String SOURCE_PREFIX = "X_";
    public static final String TARGET_SCHEMA = "DBO";
    public static final String SOURCE_SCHEMA = "XDO";

    // upper tables, keyed by name, read while reading the meta schema
    public static final Map<String, Table> TABLES = new HashMap<>();

    /**
     * Only stored and returned by this class; nothing here reads it.
     */
    private Timestamp updated = null;

    /**
     * Lists are returned live, so callers add corrections directly; each runs with the build's
     * latest date, before ones in applyBefore and after ones in applyAfter.
     */
    private final List<Correction> before = new LinkedList<>();
    private final List<Correction> after = new LinkedList<>();

    /**
     * Row count from the last build; zero means no staging table is created, loaded or dropped.
     */
    private int rows = 0;

    /**
     * Created lazily in applyBefore; applyAfter and setIdentity dereference it, so applyBefore
     * must run first.
     */
    protected TargetTable target = null;

    public SourceTable(String name) {
        this(name, null);
    }

    public SourceTable(String name, DataBuild build) {
        super(name, build);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Defaults to true, so getSchema and getPrefix give DBO with no prefix until setTarget(false)
     * is called.
     */
    private boolean isTarget = true;

    @Override
    public String getSchema() {
        return (isTarget) ? TARGET_SCHEMA : SOURCE_SCHEMA;
    }

    @Override
    public String getPrefix() {
        return (isTarget) ? TARGET_PREFIX : SOURCE_PREFIX;
    }

    /**
     * Flips the shared flag only while the name is built and then restores it, so the instance's
     * own schema setting is unchanged afterwards.
     */
    public String getName(Dialect dialect, boolean targetEnables) {

        // switch schema and prefix only for building this name
        boolean previous = isTarget;
        isTarget = targetEnables;
        String fullName = getNativeName(dialect);
        isTarget = previous;

        return fullName;
    }

    public String getSourceName(Dialect dialect) {
        return getName(dialect, false);
    }

    public String getTargetName(Dialect dialect) {
        return getName(dialect, true);
    }

    public void setTarget(boolean is) {
        isTarget = is;
    }

    @Override
    public void readMetaSchema(Connection con, Dialect dialect) {
        super.readMetaSchema(con, dialect);

        // Each upper table name is read once and cached in the static map; the new SourceTable
        // reads its own meta schema, which in turn loads its own upper table.
        if (upperName != null) {
            Table table = TABLES.get(upperName);
            if (table == null) {
                table = new SourceTable(upperName);
                table.readMetaSchema(con, dialect);
                TABLES.put(upperName, table);
            }
        }
    }

    /**
     * Keeps the columns of this table whose key also appears in the given map, in this table's
     * column order.
     */
    protected Collection<Column> differColumns(Map<String, Column> map) {
        Collection<Column> result = new LinkedList<>();
        for (Map.Entry<String, Column> entry : columns.entrySet()) {
            if (map.containsKey(entry.getKey())) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    public List<Correction> getBefore() {
        return before;
    }

    public List<Correction> getAfter() {
        return after;
    }

    public void setUpdated(Timestamp updatedDate) {
        updated = updatedDate;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    @Override
    public int build(Connection con, Dialect dialect) {
        rows = exportData(con, dialect, build.getDir());
        return rows;
    }

    public int getRowsCount() {
        return rows;
    }

    private int deleteExpired(Connection con, Dialect dialect) {
        // Without a build or a latest date there is nothing to compare against, so no statement is
        // run and 0 is returned.
        if (build == null || build.getLatestDate() == null) {
            return 0;
        }

        StringBuilder sql = new StringBuilder("DELETE FROM ");
        sql.append(getSourceName(dialect)).append(" WHERE updated <= ?");

        int result = 0;
        PreparedStatement ps = null;

        try {
            UpdatingFactory.LOG.debug(sql.toString());

            ps = con.prepareStatement(sql.toString());
            try {
                Date date = new Date(build.getLatestDate().getTime());
                ps.setDate(1, date);

                result = ps.executeUpdate();
            } finally {
                ps.close();
            }
            // The commit happens only after the statement is closed, making the deleted rows
            // permanent.
            con.commit();
        } catch (SQLException e) {
            throw ExceptionHelper.exception(e, "Could not execute SQL.", sql.toString());
        }

        return result;
    }

    @Override
    public Integer applyBefore(Connection con, Dialect dialect) {
        // Only runs when build exported rows, which keeps this in step with the drop in
        // applyAfter.
        if (rows > 0) {
            String className = dialect.getClass().getSimpleName();
            // The dialect is matched on its simple class name, so any class whose name starts with
            // DerbyDialect gets only a primary key and every other dialect gets the full
            // constraints.
            if (className.startsWith("DerbyDialect")) {
                createWithPrimaryKey(con, dialect);
            } else {
                createWithConstraints(con, dialect);
            }

            importData(con, dialect, build.getDir());
            // Runs after the import so that freshly loaded rows whose updated value is on or
            // before the latest date are removed.
            deleteExpired(con, dialect);
        }

        // The target is reused across calls, but its meta schema is read again each time.
        if (target == null) {
            target = new TargetTable(this, build);
        }
        target.readMetaSchema(con, dialect);

        // Corrections run once the target's schema is known and before the target's own
        // applyBefore.
        for (Correction correction : before) {
            correction.execute(con, build.getLatestDate());
        }

        return target.applyBefore(con, dialect);
    }

    @Override
    public Integer applyAfter(Connection con, Dialect dialect) {
        Integer result = null;
        try {
            // The finally block drops the staging table even if the target fails; the after
            // corrections below run only when it succeeds.
            result = target.applyAfter(con, dialect);
        } finally {
            if (rows > 0)
                executeDDL(con, toDropString(dialect));
        }

        for (Correction correction : after) {
            correction.execute(con, build.getLatestDate());
        }

        return result;
    }

    protected void readColumns(Connection con, Dialect dialect, String sql) {
        // Anything that is not a SELECT is ignored and the columns stay unchanged.
        if (!sql.startsWith("SELECT ")) {
            return;
        }

        try {
            Statement ps = null;
            ResultSet rs = null;
            try {
                ps = con.createStatement();

                int pos = sql.lastIndexOf(" FROM ");
                if (pos == -1) {
                    throw new UpdatingException("Cannot find 'FROM' clause. Check SQL: " + sql);
                }

                // an always-false condition returns only the metadata
                pos = sql.indexOf(" WHERE ", pos);
                sql += (pos > 0) ? " AND 1 = 0" : " WHERE 1 = 0";
                rs = ps.executeQuery(sql);
                ResultSetMetaData meta = rs.getMetaData();

                readColumns(dialect, meta);
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            }
        } catch (SQLException e) {
            // The reported SQL includes the appended false condition.
            throw ExceptionHelper.exception(e, "Could not read columns for table: " + toString(), sql);
        }
    }

    /**
     * Builds one query that measures every sized, non-dummy column, for example "SELECT
     * max(LEN(A)) as A, max(LEN(B)) as B FROM X_T", and reads the single result row back into the
     * same columns in order. An empty table yields NULL maxima, which getInt turns into size 0.
     */
    public void setColumnsMaxSize(Connection con, Dialect dialect) {
        List<Column> cols = new ArrayList<>(columns.size());
        String length = dialect.getFunctions().get("length").getName();

        StringBuilder b = new StringBuilder("SELECT ");

        boolean started = false;

        for (Column col : columns.values()) {
            if (!col.isDummy() && !dialect.isTypeNonSized(col.getType())) {

                if (started) {
                    b.append(", ");
                }
                started = true;

                b.append("max(").append(length).append("(").append(col.getName(dialect)).append(")) as ")
                        .append(col.getName(dialect));
                cols.add(col);
            }
        }

        b.append(" FROM ").append(getSourceName(dialect));
        // The query text is built before this check, but it is executed only when at least one
        // column qualified.
        if (!started) {
            return; // no sized column to measure
        }

        Statement ps = null;
        ResultSet rs = null;

        try {
            try {
                ps = con.createStatement();
                rs = ps.executeQuery(b.toString());

                int i = 1;
                if (rs.next()) {
                    for (Column col : cols) {
                        col.setSize(rs.getInt(i++));
                    }
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            }
        } catch (SQLException e) {
            throw ExceptionHelper.exception(e, "Could not execute SQL: " + b.toString());
        }
    }

    // identity column added to source tables
    public static Column ID = Column.createColumn("ID", Types.BIGINT, 1);

    /**
     * Last id handed out per root table name, so later source tables with the same root continue
     * the numbering.
     */
    private static final Map<String, Long> MAX = new HashMap<>();

    /**
     * Lowest starting id: new ids always begin above this value.
     */
    private static final long LIMIT = 99999L;

    @Override
    public void setIdentity(Connection con, Dialect dialect) throws UpdatingException {
        // Only tables whose target has an upper table get an identity column.
        if (target.upperName == null) {
            return;
        }
        Table root = target.uppers.getFirst();

        // The column is added to the database table and to the column map so later generated SQL
        // includes it.
        executeDDL(con, toAlterAddColumn(dialect, ID));
        columns.put(ID.name, ID);

        Long max = MAX.get(root.getName());

        // new ids start above the root table's ids, but never below LIMIT
        if (max == null) {
            StringBuilder sql = new StringBuilder("SELECT max(id) FROM ");
            sql.append(root.getName());

            Statement s = null;

            try {
                s = con.createStatement();
                try {
                    ResultSet rs = s.executeQuery(sql.toString());
                    if (rs.next()) {
                        max = rs.getLong(1);
                        // A root maximum of 120 stays 120, so the first row gets 121; a maximum of
                        // 50, or NULL on an empty root (read as 0), is raised to 99999, so the
                        // first row gets 100000.
                        max = (max < LIMIT) ? LIMIT : max;
                    }
                    rs.close();
                } finally {
                    s.close();
                }
            } catch (SQLException e) {
                throw ExceptionHelper.exception(e, "Could not check duplication.", sql.toString());
            }
        }

        // each row takes the next id: it is set on the row under the cursor
        StringBuilder sql = new StringBuilder("UPDATE ");
        // Positioned update: each statement changes the row currently under the cursor named IDS.
        sql.append(getSourceName(dialect)).append(" SET id = ? WHERE CURRENT OF IDS");

        try {
            Statement s = con.createStatement();
            PreparedStatement ps = null;
            try {
                s.setCursorName("IDS");
                // Fetching one row at a time keeps the cursor on the row being updated.
                s.setFetchSize(1);
                ResultSet rs = s.executeQuery("SELECT id FROM " + getSourceName(dialect) + " FOR UPDATE");
                ps = con.prepareStatement(sql.toString());
                while (rs.next()) {
                    ps.setLong(1, ++max);
                    ps.executeUpdate();
                }
                rs.close();
            } finally {
                if (ps != null) {
                    ps.close();
                }
                s.close();
            }
            // All ids are committed together after the loop.
            con.commit();
        } catch (SQLException e) {
            throw ExceptionHelper.exception(e, "Could not execute SQL.", sql.toString());
        }

        // Saved so the next table with the same root starts after the last id used here.
        MAX.put(root.getName(), max);
    }

    /**
     * One CREATE INDEX statement per index, in the map's iteration order.
     */
    public List<String> toSourceIndexesCreateStrings(Dialect dialect) {
        List<String> ddl = new ArrayList<>(indexes.size());
        for (Index index : indexes.values()) {
            ddl.add(toSourceCreateIndex(dialect, index));
        }
        return ddl;
    }

    /**
     * The index name takes the prefix from the current isTarget setting; for example, on the
     * source side a non-unique index IX becomes "CREATE INDEX X_IX ON ...".
     */
    public final String toSourceCreateIndex(Dialect dialect, Index added) {
        StringBuilder b = new StringBuilder("CREATE ");
        if (!added.isNonUnique()) {
            b.append("UNIQUE ");
        }
        b.append("INDEX ").append(getPrefix() + added.getName()).append(" ON ").append(getNativeName(dialect));
        b.append(" (").append(added.toTupleString()).append(")");
        return b.toString();
    }

}
