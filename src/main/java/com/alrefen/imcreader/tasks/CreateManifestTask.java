package com.alrefen.imcreader.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alrefen.imcreader.callbacks.CreateManifestCallback;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.google.gson.JsonObject;

/**
 * Reads a downloaded issue's manifest into the reader's issue (IssuePDF) and reports how many
 * pages the pager gets: one per stack in portrait, one per landscape position (a spread counts
 * once) in landscape. Sections are not stored in the database, so this runs every time the reader
 * opens, rotation included. 0 pages means the manifest could not be read.
 */
public class CreateManifestTask extends AsyncTask<Long, Void, Integer> {

    private Context context;
    private CreateManifestCallback createManifestCallback;

    public CreateManifestTask(Context context, CreateManifestCallback createManifestCallback) {
        this.context = context;
        this.createManifestCallback = createManifestCallback;
    }

    @Override
    protected Integer doInBackground(Long... issueIds) {
        Long issueId = issueIds[0];
        if (issueId == null) {
            return 0;
        }

        IssuePDF issuePDF = IssuePDF.getInstance(context, issueId.longValue());
        Issue issue = issuePDF.getIssue();
        if (issue == null) {
            Log.v("IMCReader", "CreateManifestTask: no issue " + issueId);
            return 0;
        }

        // The manifest is the JSON file at the top of the issue's package folder (the unzipped
        // package, or the streaming issue's folder).
        Download packageDownload = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());
        if (packageDownload == null || FileHelper.getFirstJsonPathFromDir(packageDownload.getDownloadedPath()) == null) {
            Log.v("IMCReader", "CreateManifestTask: no manifest for issue " + issueId);
            return 0;
        }

        JsonHelper jsonHelper = new JsonHelper();
        JsonObject manifest = jsonHelper.getJsonObjectFromPath(packageDownload.getDownloadedPath());
        if (manifest == null) {
            return 0;
        }
        jsonHelper.processIssueManifest(context, issue, manifest);

        // The issue may be a cached object whose stack list was built from an earlier read (the
        // other orientation), so the list is rebuilt from the new sections.
        issue.getStackAtPosition(0);
        issue.clearStackList();
        issue.populateStackList();

        IssuePDF.issuePageCount = issuePDF.countPages(false);

        return issuePDF.countPages(SupportUtilities.isLandscape(context));
    }

    @Override
    protected void onPostExecute(Integer numPages) {
        createManifestCallback.finishedCreatingManifest(numPages);
    }
}
