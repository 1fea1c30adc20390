package com.torvaren.updatingfire.database;

import com.torvaren.updatingfire.Build;
import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.database.model.DeletionTable;
import com.torvaren.updatingfire.database.model.SourceTable;
import com.torvaren.updatingfire.database.model.Table;
import com.torvaren.updatingfire.database.model.VersionTable;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * It is build/update package which is contained updating database tables data.
 *
 */
public final class DataBuild implements Build, Serializable {
    /**
     * Instances are serialized into Build.inf and read back when a package is applied.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Start version.
     */
    private final long startVersion;
    /**
     * Finished version - maximum version in the build.
     */
    private final long finishVersion;
    /**
     * Build comment.
     */
    private final String comment;
    /**
     * Start date of table changes.
     */
    private final Timestamp startDate;
    /**
     * Build created date.
     */
    private final Timestamp finishDate;
    /**
     * Build tables.
     */
    private List<SourceTable> tables = null;
    /**
     * Build deletions.
     */
    private DeletionTable deletion = null;
    /**
     * It manages database versions.
     */
    private VersionTable version = null;
    /**
     * Build will be saved as new build - not load from database.
     */
    private boolean isNew = false;
    /**
     * Working directory for package.
     */
    private File dir = null;
    /**
     * Before application corrections.
     */
    private final List<Correction> before = new LinkedList<Correction>();
    /**
     * After application corrections.
     */
    private final List<Correction> after = new LinkedList<Correction>();
    /**
     * Latest build in destination database.
     */
    private DataBuild latestBuild = null;

    /**
     * Constructor for last build.
     * @param version    Build version
     * @param startDate  Start date, or null for the earliest date
     * @param finishDate Finish date, or null for the current time
     * @param comment    Build comment
     */
    DataBuild(final long version, final Timestamp startDate, final Timestamp finishDate, final String comment) {
        // Single-version build with no range or date checks. Null dates become the epoch for the
        // start and the current time for the finish.
        startVersion = version;
        finishVersion = version;
        this.comment = comment;
        this.startDate = startDate == null ? new Timestamp(0) : startDate;
        this.finishDate = finishDate == null ? new Timestamp(System.currentTimeMillis()) : finishDate;
    }

    /**
     * Constructor.
     * @param startVersion  Start version
     * @param finishVersion Final version
     * @param startDate     Start build date
     * @param finishDate    Builds date
     * @param comment       Build name
     * @param isNew         New build will be created?
     * @throws UpdatingException If versions of finish date of less than start date
     */
    DataBuild(final long startVersion, final long finishVersion, final Timestamp startDate, final Timestamp finishDate, final String comment, boolean isNew) throws UpdatingException {
        this.startVersion = startVersion;
        this.finishVersion = finishVersion;
        this.startDate = startDate;
        this.finishDate = finishDate;
        // Rejects reversed ranges such as 7-3. Equal dates pass, because before() is strict.
        if (this.finishVersion < this.startVersion) {
            throw new UpdatingException("Build finish version is less then start version.");
        }
        if (this.finishDate.before(this.startDate)) {
            throw new UpdatingException("Build start date is after then finish date.");
        }
        this.comment = comment;
        this.isNew = isNew;
    }

    /**
     * @return Working directory
     */
    public File getDir() {
        return dir;
    }

    /**
     * @param buildDir Working directory
     */
    public void setDir(final File buildDir) {
        this.dir = buildDir;
    }

    /**
     * Build will be saved as new build - not load from database.
     */
    public void setNew() {
        isNew = true;
    }

    /**
     * @return Build is already in destination database?
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * @return Version table
     */
    public VersionTable getVersionTable() {
        return version;
    }

    /**
     * @return Build version
     */
    public long getVersion() {
        return finishVersion;
    }

    /**
     * @return Start version
     */
    public long getStartVersion() {
        return startVersion;
    }

    /**
     * @return Finish version
     */
    public long getFinishVersion() {
        return finishVersion;
    }

    /**
     * @return Build comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @return Finish date
     */
    public Timestamp getFinishDate() {
        return finishDate;
    }

    /**
     * @return Start date
     */
    public Timestamp getStartDate() {
        return startDate;
    }

    /**
     * @return Build tables by physical order - first table haven't any relative to other tables
     */
    public Table[] getTables() {
        // Tables are null until buildTables or buildAllTables has run on this instance, or until
        // it is deserialized with them.
        return tables.toArray(new Table[0]);
    }

    /**
     * @return Build/update folder name - '[Start version]-[Finish version]'
     */
    public String getName() {
        // Must match the zip and folder names that DataApplier parses.
        return startVersion == finishVersion ? finishVersion + "" : startVersion + "-" + finishVersion;
    }

    /**
     * SQL text of statement which loads information about required tables.
     */
    private static String SQL_LOAD_TABLES = "SELECT name, updated FROM Tables WHERE isOn > 0";

    /**
     * It builds all needed tables using database meta information.
     * @param con     Database connection
     * @param dialect Platform methods
     */
    private void buildTables(final Connection con, final Dialect dialect) {
        // Only tables switched on in Tables are read, keyed by name.
        Map<String, SourceTable> all = new HashMap<String, SourceTable>(24);
        try {
            Statement s = null;
            ResultSet r = null;
            try {
                s = con.createStatement();
                r = s.executeQuery(SQL_LOAD_TABLES);
                while (r.next()) {
                    String name = r.getString("name");
                    SourceTable table = new SourceTable(name, this);
                    table.setUpdated(r.getTimestamp("updated"));
                    all.put(table.getName(), table);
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
            throw ExceptionHelper.exception(ex, "Could not read tables. ", SQL_LOAD_TABLES);
        }
        deletion = new DeletionTable(this);
        deletion.readMetaSchema(con, dialect);
        for (Iterator<SourceTable> i = all.values().iterator(); i.hasNext();) {
            SourceTable table = i.next();
            table.readMetaSchema(con, dialect);
        }
        // Must run before sort(), because sort() empties the map that corrections are looked up
        // in.
        buildCorrections(con, all);
        tables = sort(all);
        version = new VersionTable(this);
        version.readMetaSchema(con, dialect);
    }

    /**
     * It builds all available tables using database meta information. It does not matter whether the table configured for changing table.
     * @param con     Database connection
     * @param dialect Platform methods
     */
    private void buildAllTables(final Connection con, final Dialect dialect) {
        Map<String, SourceTable> all = new HashMap<String, SourceTable>(24);
        try {
            Statement s = null;
            ResultSet r = null;
            try {
                s = con.createStatement();
                r = s.executeQuery(dialect.getTablesMetaSQL("DBO"));
                while (r.next()) {
                    String name = r.getString("table_name");
                    SourceTable table = new SourceTable(name, this);
                    all.put(table.getName(), table);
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
            throw ExceptionHelper.exception(ex, "Could not read tables. ", SQL_LOAD_TABLES);
        }
        // No deletion table or corrections are read here, so deletion stays null and apply() skips
        // it.
        for (Iterator<SourceTable> i = all.values().iterator(); i.hasNext();) {
            SourceTable table = i.next();
            table.readMetaSchema(con, dialect);
        }
        tables = sort(all);
        version = new VersionTable(this);
        version.readMetaSchema(con, dialect);        
    }

    /**
     * SQL text of statement which loads actions and corrections between start version and finish version.
     */
    private static String SQL_LOAD_ACTIONS = "SELECT correction, updated, tableName, before FROM Actions WHERE updated > ? AND updated <= ? ORDER BY updated";

    /**
     * It reads all corrections for target tables from destination database.
     * @param con Database connection
     * @param all All the table
     */
    private void buildCorrections(final Connection con, final Map<String, SourceTable> all) {
        // The range is (start, finish]: an action stamped exactly at the start date belongs to the
        // previous build.
        try {
            PreparedStatement s = null;
            ResultSet r = null;
            try {
                s = con.prepareStatement(SQL_LOAD_ACTIONS);
                int p = 1;
                s.setTimestamp(p++, getStartDate());
                s.setTimestamp(p++, getFinishDate());
                r = s.executeQuery();
                while (r.next()) {
                    Correction corr = new Correction(r.getString("correction"), r.getTimestamp("updated"));
                    String tableName = r.getString("tableName");
                    boolean isBefore = r.getBoolean("before");
                    List<Correction> list;
                    // Actions with no table go to the build-level lists. Actions for a table that
                    // is not switched on are dropped.
                    if (tableName == null) {
                        list = isBefore ? before : after;
                    } else {
                        SourceTable table = all.get(tableName);
                        if (table == null) {
                            continue;
                        }
                        list = isBefore ? table.getBefore() : table.getAfter();
                    }
                    list.add(corr);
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
            throw ExceptionHelper.exception(ex, "Could not read tables. ", SQL_LOAD_ACTIONS);
        }
    }

    /**
     * It returns tables by physical order - first table haven't any relative to other tables.
     * @param tables Tables which will be sorted
     * @return Build tables by physical order - first table haven't any relative to other tables
     */
    public static <T extends SourceTable> List<T> sort(final Map<String, T> tables) {
        // Consumes its argument: the map is emptied and each table's reference set is trimmed. A
        // table comes before every table that references it: if A references B, the result is B,
        // A. Self-references and references to tables outside the map are ignored.
        List<T> list = new ArrayList<T>(tables.size());
        while (tables.size() > 0) {
            int size = tables.size();
            Iterator<T> i = tables.values().iterator();
            while (i.hasNext()) {
                T table = i.next();
                if (table.getReferences().size() == 0) {
                    list.add(table);
                    i.remove();
                    continue;
                }
                Set<String> refs = table.getReferences();
                Iterator<String> ref = refs.iterator();
                while (ref.hasNext()) {
                    String name = ref.next();
                    if (!tables.containsKey(name) || name.equals(table.getName())) {
                        ref.remove();
                    }
                }
                if (refs.size() == 0) {
                    list.add(table);
                    i.remove();
                }
            }
            // A pass that placed no table means a cycle remains. HashMap order decides which table
            // loses its references.
            if (tables.size() == size) {
                // tables that reference each other: the first of them goes first
                tables.values().iterator().next().getReferences().clear();
            }
        }
        return list;
    }

    /**
     * It builds build using database meta information and configuration.
     * @param con     Database connection
     * @param dialect Platform methods
     * @return Built tables
     */
    public Map<String, Integer> build(final Connection con, final Dialect dialect) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        buildTables(con, dialect);
        boolean has = false;
        // Row counts include the deletion table. If no table has rows, the build throws instead of
        // producing an empty package.
        int rows = deletion.build(con, dialect);
        has = has || rows > 0;
        result.put(deletion.getName(), rows);
        for (Iterator<SourceTable> i = tables.iterator(); i.hasNext();) {
            SourceTable table = i.next();
            rows = table.build(con, dialect);
            has = has || rows > 0;
            result.put(table.getName(), rows);
        }
        if (!has) {
            throw new UpdatingException("There are not any changes in database.");
        }
        version.readMetaSchema(con, dialect);
        version.build(con, dialect);
        return result;
    }

    /**
     * It builds build with all tables using database meta information.
     * @param con     Database connection
     * @param dialect Platform methods
     * @return Built tables
     */
    public Map<String, Integer> buildAll(final Connection con, final Dialect dialect) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        buildAllTables(con, dialect);
        int rows = 0;
        // Unlike build(), an all-table build never fails for lack of changes.
        for (Iterator<SourceTable> i = tables.iterator(); i.hasNext();) {
            SourceTable table = i.next();
            rows = table.build(con, dialect);
            result.put(table.getName(), rows);
        }
        version.readMetaSchema(con, dialect);
        version.build(con, dialect);
        return result;
    }

    /**
     * It applies build on destination database.
     * @param con     Database connection
     * @param dialect Platform methods
     * @return Updated tables
     */
    public Map<String, Integer[]> apply(final Connection con, final Dialect dialect) {
        Map<String, Integer[]> results = new HashMap<String, Integer[]>();
        // Order: build-level before corrections, deletion before-step, table before-steps, table
        // after-steps, deletion after-step, after corrections, then the version table.
        for (Iterator<Correction> i = before.iterator(); i.hasNext();) {
            Correction correction = i.next();
            // Corrections receive the finish date of the latest applied build, or null when there
            // is none.
            correction.execute(con, latestBuild != null ? latestBuild.getFinishDate() : null);
        }
        if (deletion != null) {
            deletion.applyBefore(con, dialect);
        }
        try {
            Integer[] result;
            SourceTable table;
            // Before-steps run in reverse sort order, so referencing tables go before the tables
            // they reference; after-steps then run in sort order.
            for (int i = tables.size() - 1; i >= 0; i--) {
                table = tables.get(i);
                table.setTarget(false);
                // Index 0 holds the before-step count and index 1 the after-step count. The second
                // loop fills in index 1.
                result = new Integer[] {
                        table.applyBefore(con, dialect), 0
                };
                results.put(table.getName(), result);
            }
            for (int i = 0; i < tables.size(); i++) {
                table = tables.get(i);
                result = results.get(table.getName());
                result[1] = table.applyAfter(con, dialect);
            }
        } finally {
            // Runs even when a table step throws.
            if (deletion != null) {
                deletion.applyAfter(con, dialect);
            }
        }
        for (Iterator<Correction> i = after.iterator(); i.hasNext();) {
            Correction correction = i.next();
            correction.execute(con, latestBuild != null ? latestBuild.getFinishDate() : null);
        }
        version.apply(con, dialect);
        return results;
    }

    /**
     * @return Build's execution finish date
     */
    public Date getLatestDate() {
        // Null when no build has been applied to the destination database.
        return latestBuild == null ? null : latestBuild.getFinishDate();
    }

    /**
     * It sets latest build from destination database.
     * @param latestBuild Last build from destination database
     */
    public void setLatestBuild(final DataBuild latestBuild) {
        this.latestBuild = latestBuild;
    }
}
