package com.torvaren.updatingfire.database;

import com.torvaren.updatingfire.Build;
import com.torvaren.updatingfire.Builder;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.manager.ConnectionManager;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * This class manages builds/updates in the database instance. It creates update packages as new build.
 */
public class DataBuilder extends AbstractVersifier implements Builder {
    /**
     * Constructor.
     * @param manager   Who manages database
     * @param directory Working directory for package
     * @throws UpdatingException If it is impossible to create package folder
     */
    public DataBuilder(final ConnectionManager manager, final File directory) throws UpdatingException {
        // The working directory is created on construction, so the builder can write packages into
        // it.
        super(manager, directory);
        FileHelper.createNewDir(directory);
    }

    /**
     * It creates new build in file system.
     * @param start   Start build version
     * @param finish  Finish build version
     * @param comment Build name
     * @throws UpdatingException If the build could not be created
     * @return Built tables
     */
    public Map<String, Integer> createBuild(final Build start, final Build finish, final String comment) throws UpdatingException {
        // Combined package from the start build's version and start date to the finish build's
        // version and finish date. The constructor throws if they are reversed.
        DataBuild newBuild = new DataBuild(start.getVersion(), finish.getVersion(), start.getStartDate(), finish.getFinishDate(), comment, false);
        return createBuild(newBuild, false);
    }

    /**
     * It compares destination database with last saved build in file system. If something was changed - it creates new build in file system.
     * @param comment Build comment
     * @throws UpdatingException If the build could not be created
     * @return Built tables
     */
    public synchronized Map<String, Integer> createNewBuild(final String comment) throws UpdatingException {
        Build latestBuild = getLatestBuild();
        // The first build is version 0, covering actions since the epoch. Later builds start at
        // the latest build's finish date.
        long newVersion = latestBuild == null ? 0 : latestBuild.getVersion() + 1;
        Timestamp startDate = latestBuild == null ? new Timestamp(0) : latestBuild.getFinishDate();
        // The finish date is set a fixed offset past the current time, so every action up to now
        // falls inside (start, finish].
        Timestamp finishDate = new Timestamp(new Date().getTime() + 12000000L);
        DataBuild newBuild = new DataBuild(newVersion, newVersion, startDate, finishDate, comment, true);
        return createBuild(newBuild, false);
    }

    /**
     * It is creates build with the latest version from destination database.
     * @param comment Build comment
     * @throws UpdatingException If the build could not be created
     * @return Built tables
     */
    public synchronized Map<String, Integer> createCurrentBuild(final String comment) throws UpdatingException {
        Build latestBuild = getLatestBuild();
        long newVersion = latestBuild == null ? 0 : latestBuild.getVersion();
        // Covers versions 0 to the latest version, and all=true makes it read every table in the
        // database rather than only the switched-on ones.
        Timestamp startDate = Timestamp.valueOf("1900-01-01 00:00:00.000000000");
        // With no latest build, the finish date is the current time plus a fixed offset.
        Timestamp finishDate = latestBuild == null ? new Timestamp(new Date().getTime() + 10800000L) : latestBuild.getFinishDate();
        DataBuild newBuild = new DataBuild(0, newVersion, startDate, finishDate, comment, false);
        return createBuild(newBuild, true);
    }
    
    /**
     * It creates build without comparing actions.
     * @param build Which build will be created
     * @param all It will be built all available tables in destination database
     * @return Built tables
     * @throws UpdatingException In case if versions updates wrong
     */
    private Map<String, Integer> createBuild(final DataBuild build, final boolean all) throws UpdatingException {
        String buildName = build.getName();
        File buildDir = new File(workingDir, buildName);
        // Clears any folder left with the same name before building into it.
        FileHelper.deleteDir(buildDir);
        FileHelper.createNewDir(buildDir);
        Connection con = manager.getConnection();
        Map<String, Integer> result;
        try {
            build.setDir(buildDir);
            result = all ? build.buildAll(con, manager.getDialect()) : build.build(con, manager.getDialect());
            // An empty result writes no Build.inf or zip. The finally block still removes the
            // folder.
            if (result.size() == 0) {
                return result;
            }
            FileHelper.serialize(build, FileHelper.createNewFile(buildDir, "Build.inf"));
            FileHelper.zip(buildDir);
        } finally {
            // The folder is removed in every case, including after it has been zipped.
            FileHelper.deleteDir(buildDir);
        }
        return result;
    }    
}
