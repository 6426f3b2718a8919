/*
 * Runs the standalone mode from start to finish on the Robolectric device. The app opens on a
 * prompt to download its single issue. With the publisher server stopped, the download fails and
 * only Retry is offered. Once the server is running again, the issue downloads and opens in
 * RendererActivity. The test then checks that the opened issue, the STANDALONE_ISSUE preference,
 * the download record and the unpacked manifest all agree, and that a later launch skips the
 * prompt.
 */
package com.alrefen.imcreader;

import android.app.ProgressDialog;

import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.start.Host;
import com.alrefen.imcreader.util.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadStandaloneTest {

    @Test
    public void standaloneDownloadsItsIssueOnceWithRetryAfterAFailureThenOpensItAtOnce() {
        Host.mode("standalone");
        Host host = Host.launch(MainActivity.class, null).settle();
        assertNotNull(host.find("The issue needs to be downloaded before it can be read. Download it now?"));

        // the server down: the download fails and only a retry is offered
        Host.server().stop();
        host.tap("Download");
        host.settle();
        assertNotNull(host.find("The download failed. Please check your connection and try again."));
        // The failure dialog must offer Retry alone, so no Close button may be found.
        assertNull(host.find("Close"));
        // Host.server() is called only for its effect, so that the next download reaches a running
        // server.
        Host.server();
        host.tap("Retry");
        host.settle();

        // Retry brings the download prompt back, so Download has to be tapped a second time.
        host.tap("Download");
        host.settle();
        // the progress dialog went up to 100% and was dismissed
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertTrue(host.activity() instanceof RendererActivity);
        long issueId = host.activity().getIntent().getLongExtra("issueId", 0);
        // The issue the reader opened must be the one whose id is stored under STANDALONE_ISSUE.
        assertEquals(OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("STANDALONE_ISSUE").longValue(), issueId);
        // The download record's path must equal the issue's folder, so the record and the unpacked
        // files point to the same place.
        String folder = FileHelper.getDownloadDirectory("" + issueId, false);
        assertEquals(folder, OrmLiteDownloadDAO.getInstance().getDownload(OrmLiteIssueDAO.getInstance().getIssue(issueId).getIssuePackageId()).getDownloadedPath());
        assertTrue(new File(folder, "manifest.json").isFile());

        // a later start opens the issue at once
        Host later = Host.launch(MainActivity.class, null).settle();
        assertTrue(later.activity() instanceof RendererActivity);
        assertEquals(issueId, later.activity().getIntent().getLongExtra("issueId", 0));
    }
}
