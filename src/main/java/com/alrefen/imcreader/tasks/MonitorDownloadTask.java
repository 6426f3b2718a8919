/*
 * Watches one DownloadManager download by polling its row in a loop on a background thread,
 * forwarding progress and pause events to an IssueDisplayInterface. Each pass reads the byte
 * counts and the status. A change in progress is published as an update, and a pause as a one-off
 * pause event. The loop ends when the download fails, succeeds or its row disappears, or when it
 * has waited to retry for over two minutes, in which case the download is removed and reported as
 * an error. The result is always true, and onPostExecute only drops references.
 */
package com.alrefen.imcreader.tasks;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.alrefen.imcreader.callbacks.IssueDisplayInterface;

public class MonitorDownloadTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Sent as the second value of each publishProgress call, telling onProgressUpdate which
     * callback to use.
     */
    private static final int PROGRESS_PAUSE = 1;
    private static final int PROGRESS_UPDATE = 2;

    private IssueDisplayInterface issueDisplayInterface;
    private Long downloadId;

    private DownloadManager manager;

    public MonitorDownloadTask(IssueDisplayInterface issueDisplayInterface, Long downloadId, Context context) {
        this.issueDisplayInterface = issueDisplayInterface;
        this.downloadId = downloadId;
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isDownloading = true;
        boolean isPaused = false;
        int currentProgress = 0;
        // Start of the retry clock; it is reset whenever the status is neither paused, failed nor
        // successful.
        Long time = System.currentTimeMillis();

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);

        while(isDownloading) {
            Cursor cursor = manager.query(q);
            if (cursor.moveToFirst()) {
                int reason;
                int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // Progress runs from 0 to 360 rather than 0 to 100: with 720000 bytes in total
                // each unit is 2000 bytes, so 360000 bytes downloaded gives 180.
                double eachPercentage = bytes_total/360.0;
                // The total is -1 until the server has given the size.
                int progress = bytes_total > 0 ? (int) (bytes_downloaded/eachPercentage) : 0;
                // Only changes are published, and a change also clears isPaused so that a later
                // pause is reported again.
                if(progress != currentProgress){
                    currentProgress = progress;
                    isPaused = false;
                    publishProgress(progress, PROGRESS_UPDATE);
                }
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        switch (reason) {
                            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                // give up after 2 minutes without progress
                                if (System.currentTimeMillis() - time > 120000.0f) {
                                    isDownloading = false;
                                    manager.remove(downloadId);
                                    issueDisplayInterface.downloadError(downloadId);
                                }
                                break;
                            default:
                                // Other pause reasons are reported once per pause, not on every
                                // pass.
                                if (!isPaused){
                                    isPaused = true;
                                    publishProgress(progress, PROGRESS_PAUSE);
                                }
                                break;
                        }
                        break;
                    case DownloadManager.STATUS_FAILED:
                    // Neither end state sends a callback here; polling simply stops.
                    case DownloadManager.STATUS_SUCCESSFUL:
                        isDownloading = false;
                        break;
                    default: time = System.currentTimeMillis(); break;
                }
            } else {
                // No row means the id is unknown or was removed, which also stops polling.
                isDownloading = false;
            }
            cursor.close();
        }
        return true;
    }

    @Override
    public void onProgressUpdate(Integer... params) {
        // params[0] is the progress value and params[1] is the kind.
        if(params[1] == PROGRESS_PAUSE) {
            issueDisplayInterface.pausedProgress(downloadId);
        } else {
            issueDisplayInterface.updateProgress(downloadId, params[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        manager = null;
        issueDisplayInterface = null;
    }
}
