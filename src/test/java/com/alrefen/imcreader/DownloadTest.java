/*
 * Tests downloading issues from the Issues tab. Tapping a row's button files a DownloadManager
 * request, and the host's device loop carries that request forward. The tests then check the
 * button text, the Issue and Download records, and the files in the issue's folder. The static
 * helpers find a row's button by its title, step the device until that button shows a given text,
 * and reach the shadow of the request the app filed. Tests that set holdDownloads move that
 * request through its size, status and file by hand; the others let the host fetch at once.
 */
package com.alrefen.imcreader;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.start.Host;
import com.alrefen.imcreader.util.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** The button of the issue row that shows the title. */
    static TextView button(Host host, String title) {
        // The title's parent view is taken as the row, and issueItemButton is looked up inside it.
        // This only works while the title sits directly in the layout that holds the button.
        return (TextView) ((View) host.find(title).getParent()).findViewById(R.id.issueItemButton);
    }

    /** Runs the device until the issue's button shows the text (rows below the screen's edge don't hold settle()). */
    static void until(Host host, String title, String text) {
        // Steps the device until the button text matches or 30 seconds of wall-clock time pass. On
        // timeout the loop just ends, and the asserts that follow report the mismatch.
        // contentEquals compares directly against the button's CharSequence.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !text.contentEquals(button(host, title).getText()); ) {
            host.step();
        }
        // A final settle() lets work that was queued by the same state change finish before the
        // test reads anything.
        host.settle();
    }

    static String folder(long issueId) {
        return FileHelper.getDownloadDirectory("" + issueId, false);
    }

    static Issue issue(long issueId) {
        return OrmLiteIssueDAO.getInstance().getIssue(issueId);
    }

    /** The request the app gave DownloadManager under this id. */
    static ShadowDownloadManager.ShadowRequest request(long downloadId) {
        // Goes from the system DownloadManager to its Robolectric shadow, then to the shadow of
        // the request stored under the id. Only that shadow exposes setters such as setStatus and
        // setBytesSoFar.
        return shadowOf(((ShadowDownloadManager) shadowOf((DownloadManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE))).getRequest(downloadId));
    }

    @Test
    public void zipAndStreamingIssuesDownloadIntoTheirFoldersThenOpenInTheReader() {
        Host host = Host.launch(MainActivity.class, null).settle();
        button(host, "Free Sample").performClick();
        button(host, "Streaming Edition").performClick();
        // Just after the click, before any stepping, the first row already reads Downloading while
        // the second download has also been started.
        assertTrue(button(host, "Free Sample").getText().toString().startsWith("Downloading"));
        until(host, "Streaming Edition", "View");
        until(host, "Free Sample", "View");

        assertEquals("View", button(host, "Free Sample").getText().toString());
        assertEquals("View", button(host, "Streaming Edition").getText().toString());
        // Ids 101 and 102 are the zip issue and the streaming issue. Each must be downloaded and
        // not downloading, with a download path equal to its folder and a manifest inside it.
        for (long id : new long[] {101, 102}) {
            assertTrue(issue(id).getDownloaded());
            assertFalse(issue(id).isDownloading());
            assertEquals(folder(id), OrmLiteDownloadDAO.getInstance().getDownload(issue(id).getIssuePackageId()).getDownloadedPath());
            assertTrue(new File(folder(id), "manifest.json").isFile());
        }
        // the zip's folders and files lie in the issue's folder, the zip itself is gone
        assertTrue(new File(folder(101), "pages/p1.pdf").isFile());
        assertFalse(new File(folder(101), "issue101.zip").exists());
        // the streaming issue's page packages are unzipped beside their folders
        assertTrue(new File(folder(102), "packages/p1/obj/objects.json").isFile());

        // S7: "View" opens the reader on the issue, which finds its files
        button(host, "Free Sample").performClick();
        host.settle();
        assertTrue(host.activity() instanceof RendererActivity);
        assertEquals(101L, host.activity().getIntent().getExtras().getLong("issueId"));
        // The reader's screen dump must contain an image, so a page was drawn from the downloaded
        // files.
        assertTrue(host.screen().contains("image"));
    }

    @Test
    public void archiveModeRemovesADownloadedIssueFromTheDevice() {
        Host host = Host.launch(MainActivity.class, null).settle();
        button(host, "Free Sample").performClick();
        until(host, "Free Sample", "View");

        // The overflow menu is opened by clicking its wrapper view directly.
        host.activity().findViewById(R.id.customActionBarOverflowWrapper).performClick();
        host.tap("Archive Issues");
        host.settle();
        // In archive mode, a downloaded issue's button reads Remove, while an issue that was never
        // downloaded keeps Download.
        assertEquals("Remove", button(host, "Free Sample").getText().toString());
        assertEquals("Download", button(host, "Streaming Edition").getText().toString());
        button(host, "Free Sample").performClick();
        host.settle();

        assertEquals("Download", button(host, "Free Sample").getText().toString());
        assertFalse(issue(101).getDownloaded());
        assertFalse(new File(folder(101), "manifest.json").exists());
        assertEquals("Free Sample was removed from this device.", ShadowToast.getTextOfLatestToast());
    }

    /** What the DownloadManager says of a zip download shows on the issue's button until it ends. */
    @Test
    public void monitorShowsProgressPauseAndFailureOfAZipDownload() {
        Host host = Host.launch(MainActivity.class, null).settle();
        // With downloads held, the request stays wherever the test puts it, so each state below
        // comes only from the setters.
        host.holdDownloads = true;
        button(host, "Free Sample").performClick();
        ShadowDownloadManager.ShadowRequest request = request(issue(101).getDownloadId());
        // The request writes into the issue's folder, which is where the finished zip is later
        // unpacked.
        assertTrue(request.getDestination().getPath().startsWith(folder(101)));

        // 18000 bytes of 36000 is 18000 / 36000 = 0.5, which the button must show as "Downloading…
        // 50%".
        request.setTotalSize(36000);
        request.setBytesSoFar(18000);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        until(host, "Free Sample", "Downloading… 50%");
        request.setStatus(DownloadManager.STATUS_PAUSED);
        until(host, "Free Sample", "Paused");
        // The paused state is stored on the Issue record as well, not only shown on screen.
        assertTrue(issue(101).isDownloadPaused());
        request.setStatus(DownloadManager.STATUS_FAILED);
        // FAILED returns the button to Download. The issue drops both of its flags and its
        // download id, so the next tap starts a new request.
        until(host, "Free Sample", "Download");

        assertFalse(issue(101).isDownloading());
        assertFalse(issue(101).getDownloaded());
        assertNull(issue(101).getDownloadId());
        assertEquals("Download failed for Free Sample", ShadowToast.getTextOfLatestToast());
    }

    /** A cut-off zip fails the download; a zip without folder entries unzips. */
    @Test
    public void aTruncatedZipFailsTheDownloadAndOneWithoutFolderEntriesUnzips() throws Exception {
        Host host = Host.launch(MainActivity.class, null).settle();
        host.holdDownloads = true;
        // Builds a zip in memory that has file entries only, with no directory entry for pages/.
        // The 4000 random page bytes come from seed 1, so the zip is the same on every run.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{}".getBytes());
            zip.putNextEntry(new ZipEntry("pages/p1.pdf"));
            byte[] page = new byte[4000];
            new Random(1).nextBytes(page);
            zip.write(page);
        }
        // The first pass writes half the zip, for example 2150 of 4300 bytes. That cannot be
        // unzipped, so the button must return to Download. The second pass writes every byte and
        // must reach View. The failed first pass clears the download id, so the second click files
        // a fresh request.
        for (int length : new int[] {bytes.size() / 2, bytes.size()}) {
            button(host, "Free Sample").performClick();
            ShadowDownloadManager.ShadowRequest request = request(issue(101).getDownloadId());
            // The file has to be in place before the status turns SUCCESSFUL, because completion
            // makes the app read it.
            Files.write(new File(request.getDestination().getPath()).toPath(), Arrays.copyOf(bytes.toByteArray(), length));
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            until(host, "Free Sample", length < bytes.size() ? "Download" : "View");
        }
        assertEquals("View", button(host, "Free Sample").getText().toString());
        assertTrue(new File(folder(101), "pages/p1.pdf").isFile());
    }

    /** A streaming package that is no zip fails the download; manifests without sections or with a page without a package download. */
    @Test
    public void streamingPackageThatIsNoZipFailsAndManifestsWithoutSectionsOrAPagePackageDownload() {
        // Each manifest gets a fresh launch, with the Download record's URL pointed at that
        // manifest on the server. Only the name that starts with "bad" is expected to fail.
        for (String manifest : new String[] {"badpackage.json", "nosections.json", "emptypackage.json"}) {
            Host host = Host.launch(MainActivity.class, null).settle();
            Download download = OrmLiteDownloadDAO.getInstance().getDownload(issue(102).getIssuePackageId());
            download.setUrlPath(Host.server().baseUrl() + "/issues/102/" + manifest);
            OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(download);
            button(host, "Streaming Edition").performClick();
            boolean fails = manifest.startsWith("bad");
            until(host, "Streaming Edition", fails ? "Download" : "View");
            assertEquals(manifest, fails ? "Download" : "View", button(host, "Streaming Edition").getText().toString());
            Issue streamed = issue(102);
            assertEquals(!fails, streamed.getDownloaded());
            // Marks the issue as not downloaded again, so the next pass starts the download from
            // scratch.
            streamed.setDownloaded(false);
            OrmLiteIssueDAO.getInstance().saveIssueToDB(streamed);
        }
    }
}
