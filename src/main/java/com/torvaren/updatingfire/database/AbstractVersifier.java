package com.torvaren.updatingfire.database;

import com.torvaren.updatingfire.Build;
import com.torvaren.updatingfire.ExceptionHelper;
import com.torvaren.updatingfire.Versifier;
import com.torvaren.updatingfire.manager.ConnectionManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Base implementation of builds versions operations.
 */
public abstract class AbstractVersifier implements Versifier {
    /**
     * It manages database connections.
     */
    protected final ConnectionManager manager;
    /**
     * Working directory of build/update package.
     */
    protected final File workingDir;
    /**
     * Is there one or more builds exists?
     * If so - then resulted build versions must be analyze.
     */
    protected boolean isVersionExisted = true;

    /**
     * Constructor.
     * @param connectionManager Who works with database
     * @param directory         Working directory for package
     */
    public AbstractVersifier(final ConnectionManager connectionManager, final File directory) {
        this.manager = connectionManager;
        this.workingDir = directory;
    }

    /**
     * SQL text of statement which loads build from database by finish date.
     */
    private static String SQL_GET_BUILD_BY_DATE = "SELECT " + "id, comment" + ", (select updated FROM Version WHERE id = C.id - 1) startDate" + ", C.updated finishDate FROM Version C "
            + "WHERE C.id = (SELECT max(id) FROM Version WHERE updated < ?)";

    /**
     * It reads build by date.
     * @param date Get build for this date
     * @return Finished build
     */
    public final DataBuild getBuild(final Date date) {
        DataBuild build = null;
        if (!isVersionExisted) {
            return build;
        }
        final Connection conn = manager.getConnection();
        try {
            int p = 1;
            PreparedStatement s = null;
            ResultSet r = null;
            try {
                s = conn.prepareStatement(SQL_GET_BUILD_BY_DATE);
                s.setTimestamp(p++, new Timestamp(date.getTime()));
                r = s.executeQuery();
                if (r.next()) {
                    build = new DataBuild(r.getLong("id"), r.getTimestamp("startDate"), r.getTimestamp("finishDate"), r.getString("comment"));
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
            throw ExceptionHelper.exception(ex, "Could not select build. ", SQL_GET_BUILD_BY_DATE);
        }
        return build;
    }

    /**
     * SQL text of statement which loads build from database by version.
     */
    private static String SQL_GET_BUILD_BY_ID = "SELECT " + "C.id, C.comment" + ", (SELECT updated FROM Version WHERE id = C.id - 1) startDate" + ", C.updated finishDate FROM Version C "
            + "WHERE C.id = ?";

    /**
     * It reads build by version.
     * @param version Get build with this version
     * @return Finished build
     */
    public final DataBuild getBuild(final long version) {
        DataBuild build = null;
        if (!isVersionExisted) {
            return build;
        }
        final Connection conn = manager.getConnection();
        try {
            int p = 1;
            PreparedStatement s = null;
            ResultSet r = null;
            try {
                s = conn.prepareStatement(SQL_GET_BUILD_BY_ID);
                s.setLong(p++, version);
                r = s.executeQuery();
                if (r.next()) {
                    build = new DataBuild(r.getLong("id"), r.getTimestamp("startDate"), r.getTimestamp("finishDate"), r.getString("comment"));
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
            throw ExceptionHelper.exception(ex, "Could not select build. ", SQL_GET_BUILD_BY_ID);
        }
        return build;
    }

    /**
     * SQL text of statement which loads the latest build from database.
     */
    private static String SQL_GET_LATEST_BUILD = "SELECT " + "C.id, C.comment" + ", (SELECT updated FROM Version WHERE id = C.id - 1) startDate" + ", C.updated finishDate FROM Version C "
            + "WHERE C.id = (SELECT max(id) FROM Version)";

    /**
     * It reads the latest build.
     * @return Latest build
     */
    public DataBuild getLatestBuild() {
        DataBuild build = null;
        if (!isVersionExisted) {
            return build;
        }
        final Connection conn = manager.getConnection();
        try {
            Statement s = null;
            ResultSet r = null;
            try {
                s = conn.createStatement();
                r = s.executeQuery(SQL_GET_LATEST_BUILD);
                if (r.next()) {
                    build = new DataBuild(r.getLong("id"), r.getTimestamp("startDate"), r.getTimestamp("finishDate"), r.getString("comment"));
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
            throw ExceptionHelper.exception(ex, "Could not select latest build. ", SQL_GET_LATEST_BUILD);
        }
        return build;
    }

    /**
     * SQL text of statement which loads builds from database.
     */
    private static String SQL_SELECT_BUILDS = "SELECT " + "C.id, C.comment" + ", (SELECT updated FROM Version WHERE id = C.id - 1) startDate" + ", C.updated finishDate FROM Version C";

    /**
     * @return All available builds
     */
    public final Build[] getBuilds() {
        List<Build> builds = new LinkedList<Build>();
        if (!isVersionExisted) {
            return builds.toArray(new DataBuild[0]); 
        }
        final Connection conn = manager.getConnection();

        try {
            Statement s = null;
            ResultSet r = null;
            try {
                s = conn.createStatement();
                r = s.executeQuery(SQL_SELECT_BUILDS);
                while (r.next()) {
                    builds.add(new DataBuild(r.getLong("id"), r.getTimestamp("startDate"), r.getTimestamp("finishDate"), r.getString("comment")));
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
            throw ExceptionHelper.exception(ex, "Could not execute SQL: " + SQL_SELECT_BUILDS);
        }
        return builds.toArray(new DataBuild[0]);
    }

    /**
     * It closes database connections.
     */
    public void close() {
        manager.close();
    }
}
