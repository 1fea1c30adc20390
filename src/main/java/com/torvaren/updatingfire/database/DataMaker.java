package com.torvaren.updatingfire.database;

import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.Maker;
import com.torvaren.updatingfire.database.model.Column;
import com.torvaren.updatingfire.database.model.DeletionTable;
import com.torvaren.updatingfire.database.model.Index;
import com.torvaren.updatingfire.database.model.SourceTable;
import com.torvaren.updatingfire.database.model.Table;
import com.torvaren.updatingfire.database.model.VersionTable;
import com.torvaren.updatingfire.manager.ConnectionManager;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * This class makes a database the version server: it creates the build version system and writes version 1.
 */
public class DataMaker implements Maker {
    /**
     * Tables of the build version system: name, primary key columns, then columns as name, type and size.
     */
    private static final Object[][] TABLES = {
            {VersionTable.VERSION_NAME, "id", "id", Types.BIGINT, 0, "comment", Types.VARCHAR, 255, "updated", Types.TIMESTAMP, 0},
            {"TABLES", "name", "name", Types.VARCHAR, 63, "updated", Types.TIMESTAMP, 0, "isOn", Types.SMALLINT, 0},
            {"ACTIONS", "id", "id", Types.BIGINT, 0, "correction", Types.VARCHAR, 4096, "updated", Types.TIMESTAMP, 0,
                    "tableName", Types.VARCHAR, 63, "before", Types.SMALLINT, 0},
            {DeletionTable.DELETION_NAME, "id,name", "id", Types.BIGINT, 0, "name", Types.VARCHAR, 63, "updated", Types.TIMESTAMP, 0}
    };

    /**
     * It manages database connections.
     */
    private final ConnectionManager manager;

    /**
     * Constructor.
     * @param connectionManager Who works with database
     */
    public DataMaker(final ConnectionManager connectionManager) {
        this.manager = connectionManager;
    }

    /**
     * It creates the missing tables of the build version system, clears the versions and writes version 1.
     */
    public void makeServer() {
        Connection con = manager.getConnection();
        Dialect dialect = manager.getDialect();
        for (Object[] definition : TABLES) {
            String name = (String) definition[0];
            if (!Table.isExisted(con, dialect, SourceTable.TARGET_SCHEMA, SourceTable.TARGET_PREFIX, name)) {
                create(con, dialect, definition);
            }
        }
        VersionTable version = new VersionTable(new DataBuild(1, 1, new Timestamp(0), new Timestamp(System.currentTimeMillis()), "1.0", true));
        Table.executeSQL(con, "DELETE FROM " + version.getNativeName(dialect));
        version.readMetaSchema(con, dialect);
        version.build(con, dialect);
    }

    /**
     * It creates the table with its primary key through the table model.
     * @param con        Database connection
     * @param dialect    Platform methods
     * @param definition Table definition
     */
    private static void create(final Connection con, final Dialect dialect, final Object[] definition) {
        Table table = new SourceTable((String) definition[0]);
        Index key = new Index("PK_" + table.getName());
        for (String column : ((String) definition[1]).split(",")) {
            key.addColumn(column);
        }
        for (int i = 2; i < definition.length; i += 3) {
            Column column = Column.createColumn((String) definition[i], (Integer) definition[i + 1], i / 3 + 1);
            column.setSize((Integer) definition[i + 2]);
            column.setNullable(!key.getColumns().contains(column.toString()));
            table.getColumns().put(column.toString(), column);
        }
        List<String> ddl = table.toCreateString(dialect);
        ddl.add(table.toAlterAddPrimaryKey(dialect, key));
        Table.executeDDL(con, ddl);
    }
}
