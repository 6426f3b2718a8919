/*
 * The work runs in a fixed order: readFeed, then downloadPackage, then unzipPackage, and
 * doInBackground returns false at the first step that fails. The package download record, the
 * issue and the two preferences are written only after the zip has been fetched and extracted.
 * Download progress goes through publishProgress to onProgressUpdate, which sets the dialog on the
 * UI thread. The outcome reaches the callback in onPostExecute.
 */
package com.alrefen.imcreader.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.BasicCallbackInterface;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The standalone app's first run: reads the feed's single issue, downloads its package zip while
 * the progress dialog shows the percentage, and unzips it into the issue's folder. On success the
 * issue is marked downloaded and the STANDALONE_ISSUE / STANDALONE_DOWNLOADED preferences let
 * later starts open it at once. The callback then opens the issue, or offers a retry on failure;
 * it also dismisses the dialog.
 */
public class DownloadStandaloneIssue extends AsyncTask<String, Integer, Boolean> {

    /**
     * Told of the outcome on the UI thread once the background work ends.
     */
    private BasicCallbackInterface basicCallbackInterface;
    /**
     * May be null, in which case progress updates are ignored.
     */
    private ProgressDialog progressDialog;

    public DownloadStandaloneIssue(BasicCallbackInterface basicCallbackInterface, ProgressDialog progressDialog) {
        this.basicCallbackInterface = basicCallbackInterface;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        Log.v("IMCReader", "<><> DownloadStandaloneIssue.doInBackground " + urls[0]);

        // Null here covers both a network or JSON error and a feed that yields no issue.
        Issue issue = readFeed(urls[0]);
        if (issue == null) {
            return false;
        }

        // The package record must carry a non-empty URL, or there is nothing to fetch.
        Download packageDownload = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());
        if (packageDownload == null || packageDownload.getUrlPath() == null || packageDownload.getUrlPath().isEmpty()) {
            return false;
        }

        // getDownloadDirectory creates the folder when it is missing, so the zip file can be
        // opened for writing at once. For issue 42 the zip goes to <root>/42/42.zip, under the
        // proofing root when proofing is enabled.
        String issueFolder = FileHelper.getDownloadDirectory("" + issue.getIssueId(), MainActivity.proofingEnabled);
        String zipPath = issueFolder + "/" + issue.getIssueId() + ".zip";

        // A failed or short download can leave a partial zip, so it is removed here.
        if (!downloadPackage(packageDownload.getUrlPath(), zipPath)) {
            FileHelper.deleteFile(zipPath);
            return false;
        }

        // Fails for an unreadable zip or for any entry that would land outside the issue folder.
        if (!unzipPackage(zipPath, issueFolder)) {
            return false;
        }
        // The zip is deleted only after its contents have been extracted.
        FileHelper.deleteFile(zipPath);

        // CreateManifestTask later looks for the manifest JSON at the top of this folder.
        packageDownload.setDownloadedPath(issueFolder);
        packageDownload.setToDownload(false);
        OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(packageDownload);

        issue.setDownloaded(true);
        OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

        OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("STANDALONE_ISSUE", issue.getIssueId());
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("STANDALONE_DOWNLOADED", true);

        // Forces the dialog to 100, because nothing is published while downloading when the server
        // sends no length.
        publishProgress(100);
        return true;
    }

    /**
     * Fetches the feed and stores its first issue. Null when the feed cannot be read.
     */
    private Issue readFeed(String feedUrl) {
        // Closed in the finally block on every path, including the early null return.
        InputStream feedStream = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(new HttpGet(feedUrl));
            HttpEntity httpEntity = httpResponse.getEntity();
            feedStream = httpEntity.getContent();

            JsonHelper jsonHelper = new JsonHelper();
            JsonObject feed = jsonHelper.createJSONObject(feedStream);
            if (feed == null) {
                return null;
            }
            // The result is passed through unchanged, so it can still be null.
            return jsonHelper.processStandaloneIssuesJSON(feed);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } finally {
            if (feedStream != null) {
                try {
                    feedStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Saves the package to zipPath, publishing the percentage done when the server gives the
     * length.
     */
    private boolean downloadPackage(String packageUrl, String zipPath) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(packageUrl).openConnection();
            connection.connect();

            // Any status other than 200 fails before the output file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // -1 when the server did not send the length
            int fileLength = connection.getContentLength();

            // Reads in 8 KB chunks, matching the copy buffer.
            input = new BufferedInputStream(connection.getInputStream(), 8192);
            output = new FileOutputStream(zipPath);

            byte[] buffer = new byte[8192];
            long total = 0;
            // Starting at -1 means the first chunk is published even when it rounds to 0%.
            int lastPercent = -1;
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                total += count;
                if (fileLength > 0) {
                    // total is a long, so total * 100 cannot overflow for large files. For
                    // example, 4,096 of 40,960 bytes gives 10.
                    int percent = (int) (total * 100 / fileLength);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        publishProgress(percent);
                    }
                }
            }
            output.flush();

            // With a known length the byte count must match exactly, so 40,000 of 40,960 returns
            // false. With an unknown length, any read that ends without an exception counts as
            // success.
            return fileLength <= 0 || total == fileLength;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // A close error is only logged and does not change the value already returned.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Extracts the package into the issue folder. A package with an entry that would land outside
     * the folder is refused.
     */
    private boolean unzipPackage(String zipPath, String issueFolder) {
        try {
            ZipFile zipFile = new ZipFile(zipPath);
            if (!zipFile.isValidZipFile()) {
                return false;
            }
            File extractDir = new File(issueFolder);
            // Every header is checked before extractAll, so a single bad entry means nothing is
            // extracted.
            for (Object header : zipFile.getFileHeaders()) {
                if (!UnzipPagePackageTask.isWithin(extractDir, ((FileHeader) header).getFileName())) {
                    return false;
                }
            }
            zipFile.extractAll(issueFolder);
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The failure branch is where the callback offers a retry.
        if (success) {
            basicCallbackInterface.postExecuteSuccessCallback();
        } else {
            basicCallbackInterface.postExecuteFailureCallback();
        }
    }
}
