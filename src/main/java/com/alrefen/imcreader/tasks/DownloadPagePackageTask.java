/*
 * Downloads each page package in a map to its local path under the issue's download folder, making
 * one HTTP request per package and stopping at the first failure. Every saved package triggers
 * publishProgress, which becomes one packageDownloadSuccessful callback on the main thread. When
 * the loop ends, onPostExecute always starts an UnzipPagePackageTask. It passes the same map on
 * success, or null on failure, which makes that task report pageUnzipUnsuccessful. The map
 * reference is dropped afterwards.
 */
package com.alrefen.imcreader.tasks;

import android.os.AsyncTask;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.StreamingPackageCallback;
import com.alrefen.imcreader.data.PagePackage;
import com.alrefen.imcreader.util.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DownloadPagePackageTask extends AsyncTask<Void, Integer, Boolean>
{
    private StreamingPackageCallback streamingPackageCallback;
    /**
     * Keyed by package id; the same map is handed on to the unzip task, which looks packages up by
     * that key.
     */
    private Map<Long, PagePackage> pagePackages;

    public DownloadPagePackageTask(StreamingPackageCallback streamingPackageCallback, Map<Long, PagePackage> pagePackages)
    {
        this.streamingPackageCallback = streamingPackageCallback;
        this.pagePackages = pagePackages;
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        // Null or empty input returns false, which still starts the unzip task, but with null, so
        // it ends in the unzip failure callback.
        if(pagePackages == null || pagePackages.size() == 0) {
            return false;
        }

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            for(Map.Entry<Long, PagePackage> pagePackage : pagePackages.entrySet()) {
                URL url = new URL(pagePackage.getValue().getDownloadPath());
                connection = (HttpURLConnection) url.openConnection();
                // Six-second connect and read timeouts; a timeout lands in the catch block and
                // ends the task as false.
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                int httpResponse = connection.getResponseCode();
                if (httpResponse != HttpURLConnection.HTTP_OK) {
                    return false;
                }

                // used to verify the download; -1 when the server did not report the length
                int fileLength = connection.getContentLength();

                //noinspection IOResourceOpenedButNotSafelyClosed
                input = new BufferedInputStream(url.openStream(), 8192);

                byte data[] = new byte[8192];
                long total = 0;
                int count;
                // The local path is prefixed with "/" and any doubled slash is collapsed, so
                // "pages/p1.zip" and "/pages/p1.zip" both become "/pages/p1.zip" after the issue
                // folder.
                String path = FileHelper.getDownloadDirectory("" + pagePackage.getValue().getIssueId(), MainActivity.proofingEnabled) + ("/" + pagePackage.getValue().getLocalPath()).replace("//", "/");
                String[] paths = path.split("/");
                // The last segment is the file name; removing "/name" leaves the folder, which is
                // created before the file is opened.
                String filename = paths[paths.length -1];
                String folderPath = path.replace("/" + filename, "");
                new File(folderPath).mkdirs();

                // An old copy is removed first so the new file starts empty.
                if(FileHelper.fileExists(path)) {
                    FileHelper.deleteFile(path);
                }

                //noinspection IOResourceOpenedButNotSafelyClosed
                output = new FileOutputStream(path);

                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                output.close();
                input.close();

                // A reported length that differs from the bytes read fails the whole task, for
                // example 50000 announced but 48000 received.
                if(fileLength > 0 && fileLength != total) {
                    return false;
                }

                // No values are passed; each call only signals that one more package was saved.
                publishProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        streamingPackageCallback.packageDownloadSuccessful();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(success)
        {
            new UnzipPagePackageTask(streamingPackageCallback, pagePackages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new UnzipPagePackageTask(streamingPackageCallback, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        pagePackages = null;
    }

}
