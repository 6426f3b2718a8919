package com.alrefen.imcreader.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

/**
 * Static helpers for the app's download folders. Every issue, asset, carousel and screenshot file
 * lives under one root in the app's own files directory (the external one when it is mounted,
 * the internal one otherwise). Proofing builds use a separate root, so a proofed publication never
 * mixes its files with the storefront's.
 *
 * The callers pass no Context, so the application context is looked up from the running
 * application thread.
 */
public class FileHelper {

    private static final String DOWNLOAD_FOLDER = "downloads";
    private static final String PROOFING_DOWNLOAD_FOLDER = "proofing";

    /**
     * The application of this process, as the framework's application thread holds it.
     */
    private static Context getApplicationContext() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.e("IMCReader", "FileHelper could not find the application context", e);
        }
        return context;
    }

    private static File getRootDirectory(boolean proofing) {
        Context context = getApplicationContext();
        File filesDirectory = context.getExternalFilesDir(null);
        if (filesDirectory == null) {
            filesDirectory = context.getFilesDir();
        }
        return new File(filesDirectory, proofing ? PROOFING_DOWNLOAD_FOLDER : DOWNLOAD_FOLDER);
    }

    public static void createDownloadDirectory(boolean proofing) {
        File root = getRootDirectory(proofing);
        if (!root.exists()) {
            root.mkdirs();
        }
    }

    /**
     * Absolute path of subPath under the download root, without a trailing separator. A folder
     * that does not exist yet is created, so callers can write into it at once. A subPath naming
     * an existing file gives that file's path. An empty subPath gives the root itself.
     */
    public static String getDownloadDirectory(String subPath, boolean proofing) {
        File directory = getRootDirectory(proofing);
        if (subPath != null && !subPath.isEmpty()) {
            directory = new File(directory, subPath);
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory.getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        return new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        return new File(path).delete();
    }

    /**
     * Deletes the files directly inside the folder. Sub-folders are kept.
     */
    public static void deleteAllFilesInDirectory(String directoryPath) {
        if (directoryPath == null || directoryPath.isEmpty()) {
            return;
        }
        File[] files = new File(directoryPath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Deletes everything inside the folder, sub-folders included. With deleteDirectory set the
     * folder itself goes too; getDownloadDirectory makes it again when it is next asked for.
     */
    public static void deleteAllFilesInDirectoryRecursive(String directoryPath, boolean deleteDirectory) {
        if (directoryPath == null || directoryPath.isEmpty()) {
            return;
        }
        deleteRecursive(new File(directoryPath), deleteDirectory);
    }

    private static void deleteRecursive(File file, boolean deleteSelf) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child, true);
                }
            }
        }
        if (deleteSelf) {
            file.delete();
        }
    }

    /**
     * Path of the first .json file (by name) directly inside the folder, or null when there is
     * none or the folder is missing.
     */
    public static String getFirstJsonPathFromDir(String directoryPath) {
        if (directoryPath == null || directoryPath.isEmpty()) {
            return null;
        }
        File[] files = new File(directoryPath).listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".json")) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * True when a file directly inside the folder has a name containing fileName.
     */
    public static boolean checkForFileName(String directoryPath, String fileName) {
        if (directoryPath == null || directoryPath.isEmpty() || fileName == null) {
            return false;
        }
        File[] files = new File(directoryPath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().contains(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the file decodes as a bitmap. Only the header is read.
     */
    public static boolean checkFileIsImage(String path) {
        if (!fileExists(path)) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
