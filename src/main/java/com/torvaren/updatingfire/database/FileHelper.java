package com.torvaren.updatingfire.database;

import com.torvaren.updatingfire.UpdatingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Disk work of the builds: folders, serialized objects and zip files.
 */
public final class FileHelper {

    private FileHelper() {
        /* NOP */
    }

    /**
     * It creates the folder unless it exists.
     * @param dir Folder
     * @throws UpdatingException If the folder could not be created
     */
    public static void createNewDir(final File dir) throws UpdatingException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UpdatingException("Cannot create folder: " + dir.getAbsolutePath());
        }
    }

    /**
     * It creates a new empty file in the folder.
     * @param dir  Folder
     * @param name File name
     * @return Created file
     * @throws UpdatingException If the file could not be created
     */
    public static File createNewFile(final File dir, final String name) throws UpdatingException {
        File file = new File(dir, name);
        try {
            file.delete();
            file.createNewFile();
        } catch (final IOException e) {
            throw new UpdatingException("Cannot create file: " + file.getAbsolutePath(), e);
        }
        return file;
    }

    /**
     * It deletes the folder with all its content.
     * @param dir Folder
     */
    public static void deleteDir(final File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }

    /**
     * @param object Serializable object
     * @param file   Target file
     * @throws UpdatingException If the object could not be written
     */
    public static void serialize(final Object object, final File file) throws UpdatingException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (final IOException e) {
            throw new UpdatingException("Cannot write file: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * @param file Source file
     * @return Read object
     * @throws UpdatingException If the object could not be read
     */
    public static Object deserialize(final File file) throws UpdatingException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (final IOException | ClassNotFoundException e) {
            throw new UpdatingException("Cannot read file: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * It packs the files of the folder into the zip file of the same name beside it.
     * @param dir Folder
     * @throws UpdatingException If the zip file could not be written
     */
    public static void zip(final File dir) throws UpdatingException {
        File zip = new File(dir.getParentFile(), dir.getName() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : dir.listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        } catch (final IOException e) {
            throw new UpdatingException("Cannot write file: " + zip.getAbsolutePath(), e);
        }
    }

    /**
     * It unpacks the zip file of the same name beside the folder into the folder.
     * @param dir Folder
     * @throws UpdatingException If the zip file could not be read
     */
    public static void unzip(final File dir) throws UpdatingException {
        File zip = new File(dir.getParentFile(), dir.getName() + ".zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Files.copy(in, new File(dir, new File(entry.getName()).getName()).toPath());
            }
        } catch (final IOException e) {
            throw new UpdatingException("Cannot read file: " + zip.getAbsolutePath(), e);
        }
    }
}
