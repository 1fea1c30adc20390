package com.torvaren.updatingfire.database;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.Updater;
import com.torvaren.updatingfire.database.model.MappedTable;
import com.torvaren.updatingfire.database.model.OriginalTable;
import com.torvaren.updatingfire.database.model.SourceTable;
import com.torvaren.updatingfire.database.model.Table;
import com.torvaren.updatingfire.database.model.VersionTable;
import com.torvaren.updatingfire.manager.ConnectionManager;
import com.torvaren.updatingfire.manager.ConsolidatedTableConnectionManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages builds/updates in the database instance. It takes the original databases of the working
 * directory in and maps them into the target tables.
 */
public class DataUpdater extends AbstractVersifier implements Updater {
    /**
     * Ending of the mapping files: one file a target table.
     */
    private static final String MAPPING = ".sql";

    /**
     * Constructor.
     * @param manager   Who manages database
     * @param directory Working directory with the original databases and the mappings
     */
    public DataUpdater(final ConnectionManager manager, final File directory) {
        super(manager, directory);
        isVersionExisted = VersionTable.isTableExisted(manager.getConnection(), manager.getDialect());
    }

    /**
     * It stores the original tables and fills the target tables through their mappings.
     * @param restrictingTables Leave out the mappings whose target table is not in the objects schema
     * @throws UpdatingException If a mapping has no target table and the tables are not restricted
     * @return Deleted and inserted rows of every target table
     */
    public Map<String, Integer[]> update(final boolean restrictingTables) throws UpdatingException {
        Connection con = manager.getConnection();
        Dialect dialect = manager.getDialect();
        Map<String, List<String>> mappings = readMappings(con, dialect, restrictingTables);
        storeOriginals(con, dialect);
        Map<String, MappedTable> tables = new HashMap<String, MappedTable>();
        for (Map.Entry<String, List<String>> mapping : mappings.entrySet()) {
            MappedTable table = new MappedTable(mapping.getKey(), mapping.getValue());
            table.init(con, dialect);
            tables.put(table.getName(), table);
        }
        Map<String, Integer[]> result = new HashMap<String, Integer[]>();
        for (MappedTable table : DataBuild.sort(tables)) {
            result.put(table.getName(), table.update(con, dialect, isVersionExisted));
        }
        return result;
    }

    /**
     * It reads the mapping files of the working directory.
     * @param con               Database connection
     * @param dialect           Platform methods
     * @param restrictingTables Leave out the mappings whose target table is not in the objects schema
     * @return Mapping statements by target table name
     */
    private Map<String, List<String>> readMappings(final Connection con, final Dialect dialect, final boolean restrictingTables) {
        Map<String, List<String>> mappings = new HashMap<String, List<String>>();
        List<String> undeclared = new ArrayList<String>();
        for (File file : workingDir.listFiles()) {
            String fileName = file.getName();
            if (!file.isFile() || !fileName.toLowerCase().endsWith(MAPPING)) {
                continue;
            }
            String name = fileName.substring(0, fileName.length() - MAPPING.length()).toUpperCase();
            if (!Table.isExisted(con, dialect, SourceTable.TARGET_SCHEMA, SourceTable.TARGET_PREFIX, name)) {
                undeclared.add(name);
                continue;
            }
            List<String> statements = new ArrayList<String>();
            try {
                for (String statement : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split(";")) {
                    if (statement.trim().length() > 0) {
                        statements.add(statement.trim());
                    }
                }
            } catch (final IOException e) {
                throw new UpdatingException("Cannot read file: " + file.getAbsolutePath(), e);
            }
            mappings.put(name, statements);
        }
        if (!restrictingTables && undeclared.size() > 0) {
            UpdatingException ue = new UpdatingException("Mapped tables are not declared in the objects schema: " + undeclared);
            ue.setUndeclaredTables(undeclared);
            throw ue;
        }
        return mappings;
    }

    /**
     * It stores every table of the original databases in the working directory as original table.
     * @param con     Database connection
     * @param dialect Platform methods
     */
    private void storeOriginals(final Connection con, final Dialect dialect) {
        ConsolidatedTableConnectionManager originals = new ConsolidatedTableConnectionManager(workingDir);
        try {
            while (originals.hasNext()) {
                OriginalTable table = originals.next();
                File file = new File(workingDir, table.getName() + ".txt");
                table.exportData(originals.getConnection(), dialect, file, "SELECT * FROM " + table.getName());
                table.create(con, dialect);
                table.importFile(con, dialect, file);
            }
        } finally {
            originals.close();
        }
    }
}
