package com.torvaren.updatingfire.database;

import com.torvaren.updatingfire.Loader;
import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.manager.ConnectionManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.configurator.Type;

/**
 * This class transfers build files between the working directory and the build folder of the version server.
 */
public class DataLoader extends AbstractVersifier implements Loader {
    /**
     * Settings of the version server.
     */
    private static final ResourceBundle SETTINGS = ResourceBundle.getBundle("settings");

    /**
     * Build folder of the version server.
     */
    private final File serverDir = new File(SETTINGS.getString("server.builds"));

    /**
     * Constructor.
     * @param manager   Who manages database
     * @param directory Working directory for package
     */
    public DataLoader(final ConnectionManager manager, final File directory) {
        super(manager, directory);
    }

    /**
     * @param type Type of build file
     * @return The version server is reached and this system is configured to upload the type
     */
    public boolean isUploadable(final Type type) {
        return serverDir.isDirectory() && Arrays.asList(SETTINGS.getString("server.uploads").split("\\s*,\\s*")).contains(type.name());
    }

    /**
     * It uploads the newest build file of the type in the working directory.
     * @param type Type of build file
     * @return Build number uploaded or -1 if not uploadable
     * @throws UpdatingException If there is no build file of the type
     */
    public int upload(final Type type) throws UpdatingException {
        if (!isUploadable(type)) {
            return -1;
        }
        File newest = getNewest(workingDir, type);
        if (newest == null) {
            throw new UpdatingException("There is not any build of type " + type + " in " + workingDir.getAbsolutePath());
        }
        return copy(newest, serverDir);
    }

    /**
     * It uploads the build file of the working directory.
     * @param filename Build file name
     * @return Build number uploaded
     * @throws UpdatingException If the file is missing
     */
    public int upload(final String filename) throws UpdatingException {
        File file = new File(workingDir, filename);
        if (!file.isFile()) {
            throw new UpdatingException("Build file is not found: " + file.getAbsolutePath());
        }
        return copy(file, serverDir);
    }

    /**
     * It downloads the newest build of the version server into the working directory.
     * @return Build number downloaded
     * @throws UpdatingException If the version server has no build
     */
    public int download() throws UpdatingException {
        File newest = getNewest(serverDir, null);
        if (newest == null) {
            throw new UpdatingException("There is not any build on the version server: " + serverDir.getAbsolutePath());
        }
        return copy(newest, workingDir);
    }

    /**
     * @param dir  Folder of build files
     * @param type Type of build file, or null for any
     * @return The build file with the highest finish version, or null
     */
    private static File getNewest(final File dir, final Type type) {
        File newest = null;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            boolean matches = type == Type.NEW ? name.matches("\\d+\\.zip")
                    : type == Type.CURRENT ? name.matches("0-\\d+\\.zip") : name.matches("(\\d+-)?\\d+\\.zip");
            if (matches && (newest == null || getVersion(files[i]) > getVersion(newest))) {
                newest = files[i];
            }
        }
        return newest;
    }

    /**
     * @param file Build file 'N.zip' or 'S-F.zip'
     * @return Its (finish) version
     */
    private static int getVersion(final File file) {
        String name = file.getName();
        return Integer.parseInt(name.substring(name.indexOf('-') + 1, name.length() - 4));
    }

    /**
     * @param file Build file
     * @param dir  Target folder
     * @return Build number copied
     * @throws UpdatingException If the file could not be copied
     */
    private static int copy(final File file, final File dir) throws UpdatingException {
        try {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            throw new UpdatingException("Cannot copy build file: " + file.getAbsolutePath(), e);
        }
        return getVersion(file);
    }
}
