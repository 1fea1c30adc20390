package com.torvaren.updatingfire.database;

import com.torvaren.updatingfire.Applier;
import com.torvaren.updatingfire.Dialect;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.database.model.VersionTable;
import com.torvaren.updatingfire.manager.ConnectionManager;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class manages builds/updates in the database instance. It applies builds.
 */
public class DataApplier extends AbstractVersifier implements Applier {
    /**
     * Constructor.
     * @param manager Who manages database
     * @param directory Working directory for package
     */
    public DataApplier(final ConnectionManager manager, final File directory) {
        super(manager, directory);
        // Remembered across calls: each build is told whether the version table is new, and this
        // is set to true only after a build applies without error.
        isVersionExisted = VersionTable.isTableExisted(manager.getConnection(), manager.getDialect());
    }

    /**
     * @return Available builds/updates zip-files
     */
    public Map<Integer, Integer> getAvailableVersions() {
        // set of Start build version, Finish build version
        Map<Integer, Integer> versions = new TreeMap<Integer, Integer>();
        DataBuild latestBuild = super.getLatestBuild();
        // -1 means the database has no build yet; then no version filter is applied below and
        // every numeric zip name is kept.
        long latestVersion = latestBuild != null ? latestBuild.getVersion() : -1;
        File[] files = workingDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(".zip")) {
                String name = files[i].getName();
                // Drops the ".zip" suffix, so "3-7.zip" becomes "3-7".
                name = name.substring(0, name.length() - 4);
                int start = 0;
                int finish = 0;
                int delimiter = name.indexOf("-");
                try {
                    // A name with a hyphen after its first character is a range, so "3-7" gives
                    // start 3, finish 7; "4" gives 4-4.
                    if (delimiter > 0) {
                        finish = Integer.valueOf(name.substring(delimiter + 1, name.length()));
                        start = Integer.valueOf(name.substring(0, delimiter));
                    } else {
                        start = finish = Integer.valueOf(name);
                    }
                    if (latestVersion != -1) {
                        // With latest version 6, "3-7" is kept, "3-6" is dropped as already
                        // applied, and "9-8" is dropped as reversed.
                        if (finish < start || latestVersion + 1 > finish) {
                            continue;
                        }
                    }
                    Integer currentFinish = versions.get(start);
                    // When several zips share a start version, the widest one wins: "3-5" and
                    // "3-7" leave 3 -> 7.
                    if (currentFinish == null || currentFinish.intValue() < finish) {
                        versions.put(start, finish);
                    }
                } catch (final NumberFormatException e) {
                    // it is other zip file.
                }
            }
        }
        // each build goes on from the one before it: a build after a missing version, or covered by an earlier one, is left out
        long next = latestVersion + 1;
        // The TreeMap yields starts in ascending order. With latest 6: {7->8, 9->9, 11->12} keeps
        // 7->8 and 9->9 and drops 11->12 because 10 is missing. With no latest build, next is 0
        // and the first start is not checked.
        for (Iterator<Map.Entry<Integer, Integer>> i = versions.entrySet().iterator(); i.hasNext();) {
            Map.Entry<Integer, Integer> version = i.next();
            if (version.getValue() < next || (next > 0 && version.getKey() > next)) {
                i.remove();
            } else {
                next = version.getValue() + 1;
            }
        }
        return versions;
    }

    /**
     * It applies all available builds/updates in file system on destination database.
     * @throws UpdatingException If a build could not be applied
     * @return Updated tables
     */
    public Map<String, Integer[]> applyBuilds() throws UpdatingException {
        Map<String, Integer[]> result = new HashMap<String, Integer[]>();
        Map<Integer, Integer> versions = getAvailableVersions();
        // Ranges are applied in ascending start order. An exception stops the loop: earlier ranges
        // stay applied and their counts are not returned.
        for (Map.Entry<Integer, Integer> version : versions.entrySet()) {
            Map<String, Integer[]> buildResult = applyBuilds(version.getKey(), version.getValue());
            for (Map.Entry<String, Integer[]> entry : buildResult.entrySet()) {
                Integer[] before = result.get(entry.getKey());
                Integer[] now = entry.getValue();
                if (before != null) {
                    // Counts are summed per table position: [2, 3] and then [1, 4] give [3, 7].
                    // The later array is changed in place and stored.
                    for (int i = 0; i < before.length && i < now.length; i++) {
                        now[i] += before[i];
                    }
                }
                result.put(entry.getKey(), now);
            }
        }
        return result;
    }

    /**
     * It applies successively available builds in file system on destination database from start version to finish.
     * @param  startVersion  Start build version
     * @param  finishVersion Finish build version
     * @throws UpdatingException In case if versions are not correct
     * @return Updated tables
     */
    public Map<String, Integer[]> applyBuilds(final long startVersion, final long finishVersion) throws UpdatingException {
        DataBuild latestBuild = getLatestBuild();
        // A range must end after the latest applied version: with latest 7, a finish of 7 throws.
        if (latestBuild != null && latestBuild.getVersion() >= finishVersion) {
            throw new UpdatingException("Latest build has greater version " + latestBuild.getVersion() + " then loaded update: " + finishVersion);
        }
        // Gives the same form as DataBuild.getName and the zip name: "4" or "3-7".
        Object version = startVersion == finishVersion ? startVersion : startVersion + "-" + finishVersion;
        File buildDir = new File(workingDir, version + "");
        FileHelper.createNewDir(buildDir);
        FileHelper.unzip(buildDir);
        DataBuild build;
        Map<String, Integer[]> result;
        Connection con = null;
        try {
            File infoFile = new File(buildDir, "Build.inf");
            build = (DataBuild) FileHelper.deserialize(infoFile);
            // The range read from Build.inf must match the one taken from the zip name.
            if (startVersion != build.getStartVersion() || finishVersion != build.getFinishVersion()) {
                throw new UpdatingException("Build versions are not correct. Found version '" + startVersion + "-" + finishVersion + "' but expected '" + build.getStartVersion() + "-"
                        + build.getFinishVersion() + "'.");
            }
            con = manager.getConnection();
            build.setDir(buildDir);
            build.setLatestBuild(latestBuild);
            build.getVersionTable().setNew(!isVersionExisted);
            Dialect dialect = manager.getDialect();
            result = build.apply(con, dialect);
            // Optimization runs only after builds whose version ends in 5, such as 5, 15 and 25.
            if (build.getVersion() % 10 == 5) {
                dialect.doOptimization(con);
            }
        } finally {
            // Runs on failure too. If reading Build.inf fails, con is still null when it is passed
            // to closeConnection.
            FileHelper.deleteDir(buildDir);
            manager.closeConnection(con);
        }
        isVersionExisted = true;
        return result;
    }
}
