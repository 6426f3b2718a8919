/*
 * Extracts each downloaded page package zip into the folder that holds it, then deletes the zip
 * and reports that package through pageUnzipSuccessful. Before extraction, every entry name is
 * checked with isWithin. A package with an entry outside the folder, or with any other extraction
 * error, is skipped without a callback. A file that is not a valid zip ends the whole run as
 * false. onPostExecute reports only that failure, since successes were already reported one by
 * one.
 */
package com.alrefen.imcreader.tasks;

import android.os.AsyncTask;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.StreamingPackageCallback;
import com.alrefen.imcreader.data.PagePackage;
import com.alrefen.imcreader.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class UnzipPagePackageTask extends AsyncTask<String, Integer, Boolean>
{
    private static final String zipPass = "V1R0tateP05itiv3C1imb";
    private StreamingPackageCallback streamingPackageCallback;
    /**
     * Null when the download task failed, which makes doInBackground return false at once.
     */
    private Map<Long, PagePackage> pagePackages;

    public UnzipPagePackageTask(StreamingPackageCallback streamingPackageCallback, Map<Long, PagePackage> pagePackages)
    {
        this.streamingPackageCallback = streamingPackageCallback;
        this.pagePackages = pagePackages;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        if(pagePackages == null || pagePackages.size() == 0) {
            return false;
        }
        try {
            for(Map.Entry<Long, PagePackage> pagePackage : pagePackages.entrySet()) {
                // The issue id and local path are joined into one string before the download
                // folder is resolved.
                String path = FileHelper.getDownloadDirectory(pagePackage.getValue().getIssueId() + ("/" + pagePackage.getValue().getLocalPath()).replace("//", "/"), MainActivity.proofingEnabled);
                ZipFile zipFile = new ZipFile(path);
                if(zipFile.isValidZipFile()) {
                    // Encrypted archives need the password set before any extraction.
                    if(zipFile.isEncrypted()) {
                        zipFile.setPassword(zipPass);
                    }
                    String[] paths = path.split("/");
                    String filename = paths[paths.length -1];
                    path = path.replace("/" + filename, "");
                    try {
                        File extractDir = new File(path);
                        // All entries are checked before extractAll, so nothing from this package
                        // is written when any one fails.
                        for (Object header : zipFile.getFileHeaders()) {
                            if (!isWithin(extractDir, ((FileHeader) header).getFileName())) {
                                throw new ZipException("entry outside extraction folder");
                            }
                        }
                        zipFile.extractAll(path);
                        FileHelper.deleteFile(zipFile.getFile().getPath());
                        publishProgress(pagePackage.getValue().getPackageId().intValue());
                    } catch (ZipException e) {
                        // a package that fails to extract is skipped
                    }
                } else {
                    // a package that is not a zip (e.g. an error page) fails the download
                    return false;
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Resolves the entry against dir using canonical paths, so ".." and links are followed. For
     * dir /a/b, "p/1.jpg" gives /a/b/p/1.jpg and passes, while "../c" gives /a/c and fails. The
     * separator is appended so /a/bc is not taken as inside /a/b. An IOException counts as
     * outside.
     */
    static boolean isWithin(File dir, String entryName) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, entryName).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... packageId) {
        // The package id published in doInBackground is used as the map key, so keys must equal
        // the package ids.
        streamingPackageCallback.pageUnzipSuccessful(pagePackages.get(packageId[0].longValue()));
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(!success) {
            streamingPackageCallback.pageUnzipUnsuccessful();
        }
        pagePackages = null;
    }
}
