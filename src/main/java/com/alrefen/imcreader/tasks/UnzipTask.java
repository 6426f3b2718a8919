/*
 * Unpacks a zip archive into a destination prefix with ZipInputStream, then deletes the archive
 * and announces the result with a "com.alrefen.unzipped" broadcast carrying the download id. The
 * arguments are the zip path, the prefix each entry name is appended to, and the download id as
 * text. Entries that resolve outside the destination folder are skipped. A directory that cannot
 * be created marks the issue as no longer processing and aborts. Any IOException sends the same
 * broadcast with a failed flag. The context is released when the work ends.
 */
package com.alrefen.imcreader.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.util.FileHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends AsyncTask<String, Integer, Void> {

    private static final String zipPass = "V1R0tateP05itiv3C1imb";
    /**
     * Used for the toast and both broadcasts; cleared at the end of doInBackground.
     */
    private Context context;

    public UnzipTask(Context context) {
        this.context = context;

    }

    @Override
    protected Void doInBackground(String... zipFile) {

        try {
            String destinationname = zipFile[1];
            Long downloadId = Long.parseLong(zipFile[2]);
            File f;

            byte[] buffer = new byte[16384];

            // Both slash forms become the platform separator so the folder check matches the entry
            // paths built below.
            String destinationPath = destinationname.replace('/', File.separatorChar).replace('\\', File.separatorChar);
            File destinationDir = new File(destinationPath).getAbsoluteFile();
            // Entry names are appended straight to the prefix, so a prefix without a trailing
            // separator names a file stem, not a folder. For example, "/x/issue_" puts "a.pdf" at
            // "/x/issue_a.pdf", which lies inside "/x"; that is why the parent is used.
            if (!destinationPath.isEmpty() && !destinationPath.endsWith(File.separator)) {
                destinationDir = destinationDir.getParentFile();
            }

            ZipInputStream zipinputstream = new ZipInputStream(
                    new FileInputStream(zipFile[0]));
            ZipEntry zipentry = zipinputstream.getNextEntry();
            while (zipentry != null) {
                //for each entry to be extracted
                String entryName = destinationname + zipentry.getName();
                entryName = entryName.replace('/', File.separatorChar);
                entryName = entryName.replace('\\', File.separatorChar);

                int n;
                FileOutputStream fileoutputstream;
                File newFile = new File(entryName);

                // Entries that escape the folder, such as "../other.pdf", are skipped without
                // error and the next entry is read.
                if (!isWithin(destinationDir, newFile)) {
                    zipentry = zipinputstream.getNextEntry();
                    continue;
                }

                if (zipentry.isDirectory()) {
                    // mkdirs also returns false when the folder already exists, so only a folder
                    // that is still missing counts as a failure.
                    if (!newFile.mkdirs()) {
                        if(!FileHelper.fileExists(newFile.getAbsolutePath())) {
                            // The issue is taken out of processing before the exception, so it is
                            // not left in that state after the failure broadcast.
                            Issue issue = OrmLiteIssueDAO.getInstance().findIssueByDownloadId(downloadId);
                            if (issue != null) {
                                issue.setProcessing(false);
                                OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                            }
                            throw new IOException("Unable to create " + newFile);
                        }
                    }
                    zipentry = zipinputstream.getNextEntry();
                    continue;
                }

                // An archive need not hold an entry for each folder.
                newFile.getParentFile().mkdirs();
                fileoutputstream = new FileOutputStream(entryName);

                BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(
                        fileoutputstream, buffer.length);

                // read returns -1 at the end of the current entry, not at the end of the archive.
                while ((n = zipinputstream.read(buffer, 0, buffer.length)) > -1) {
                    bufferedoutputstream.write(buffer, 0, n);
                }

                bufferedoutputstream.flush();
                bufferedoutputstream.close();
                fileoutputstream.close();
                zipinputstream.closeEntry();
                zipentry = zipinputstream.getNextEntry();

            }

            zipinputstream.close();

            //Delete the zip file
            f = new File(zipFile[0]);
            // A failed delete only shows a toast; the success broadcast is still sent.
            boolean deleted = f.delete();
            if(!deleted) {
                // A toast needs the main thread.
                final Context toastContext = context;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(toastContext, "The download package could not be removed.", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            Intent unzippedIntent = new Intent("com.alrefen.unzipped");
            unzippedIntent.putExtra("downloadId", downloadId);
            context.sendBroadcast(unzippedIntent);

        } catch (IOException e) {
            e.printStackTrace();
            // The same broadcast, marked failed, so the caller ends the download.
            Intent failedIntent = new Intent("com.alrefen.unzipped");
            failedIntent.putExtra("downloadId", Long.parseLong(zipFile[2]));
            failedIntent.putExtra("failed", true);
            context.sendBroadcast(failedIntent);
        }

        context = null;
        return null;

    }

    /**
     * Compares canonical paths, resolving ".." and links; the separator is appended so a sibling
     * such as "/x/ab" is not taken as inside "/x/a". An IOException here propagates and ends the
     * task with the failed broadcast.
     */
    private static boolean isWithin(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
}
