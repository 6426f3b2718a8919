package com.alrefen.imcreader.storefront;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.callbacks.IssueDisplayInterface;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.tasks.MonitorDownloadTask;
import com.alrefen.imcreader.tasks.UnzipTask;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.StreamingDownloadManager;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The storefront's issues tab (pager position 1). It hosts the IssuesCarousel above a list of the
 * visible issues. Each row shows the issue's cover (a tap opens SeeInside), its title and a button
 * whose text says what a tap does: view, download, buy (with the price when known), or the
 * download's progress while it runs. In archive mode each downloaded issue offers its removal from
 * the device instead.
 *
 * A zip issue is fetched by Android's DownloadManager into the issue's folder, watched by
 * MonitorDownloadTask and unzipped in place by UnzipTask, whose "com.alrefen.unzipped" broadcast
 * marks the issue downloaded. A streaming issue is fetched by a StreamingDownloadManager, which
 * marks it downloaded itself. Both report progress through IssueDisplayInterface.
 */
public class AllIssuesFragment extends Fragment implements IssueDisplayInterface
{
    /**
     * Set by SeeInside before it finishes: the issue and the one action the user chose there.
     * checkIssuesStatus carries the action out and clears them.
     */
    public static Long issueId;
    public static boolean VIEWISSUE = false;
    public static boolean PURCHASEISSUE = false;
    public static boolean DOWNLOADISSUE = false;

    /**
     * Sent by UnzipTask, with the DownloadManager id as long extra "downloadId", and boolean extra
     * "failed" true when the package could not be unzipped.
     */
    private static final String UNZIPPED_ACTION = "com.alrefen.unzipped";

    /** Download progress from the tasks comes on a 0 to 360 scale. */
    private static final int PROGRESS_SCALE = 360;

    private static final String COVERS_DIRECTORY = "covers";

    private Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private View allIssuesView;
    private LinearLayout issuesListLayout;
    private TextView archiveBar;

    private List<Issue> issues = new ArrayList<Issue>();
    private HashMap<Long, View> issueRows = new HashMap<Long, View>();

    private boolean archivingIssues = false;

    /** DownloadManager id -> issue id, for zip downloads from enqueue until unzipped or failed. */
    private HashMap<Long, Long> zipDownloads = new HashMap<Long, Long>();
    /** Issue id -> its manager, for streaming downloads until they complete. */
    private HashMap<Long, StreamingDownloadManager> streamingDownloads = new HashMap<Long, StreamingDownloadManager>();
    /** Issue id -> percentage shown on its button while downloading. */
    private HashMap<Long, Integer> downloadProgress = new HashMap<Long, Integer>();
    /** Issues whose download the DownloadManager has paused. */
    private HashSet<Long> pausedDownloads = new HashSet<Long>();

    private HashMap<String, Bitmap> coverBitmaps = new HashMap<String, Bitmap>();
    private HashSet<Long> coversLoading = new HashSet<Long>();

    private BroadcastReceiver unzipReceiver;

    /**
     * MainActivity asks for the fragment only while it holds none (first build, or after
     * destroyStorefront dropped the old one), so every call gives a new fragment.
     */
    public static AllIssuesFragment getInstance()
    {
        return new AllIssuesFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        allIssuesView = inflater.inflate(R.layout.all_issues_fragment, container, false);

        issuesListLayout = (LinearLayout) allIssuesView.findViewById(R.id.allIssuesList);
        archiveBar = (TextView) allIssuesView.findViewById(R.id.allIssuesArchiveBar);
        archiveBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleArchivingIssues(false);
            }
        });

        // The carousel is added once; when this view is recreated the child manager puts the
        // existing carousel back into the new container.
        if (getChildFragmentManager().findFragmentById(R.id.allIssuesCarouselContainer) == null)
        {
            getChildFragmentManager().beginTransaction().add(R.id.allIssuesCarouselContainer, new IssuesCarousel()).commitAllowingStateLoss();
        }

        updateIssueList();

        return allIssuesView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        issueRows.clear();
        issuesListLayout = null;
        archiveBar = null;
        allIssuesView = null;
    }

    /**
     * Carries out the action chosen in SeeInside (view, buy or download) for the issue it named,
     * then clears the flags. Nothing happens while this fragment has no activity; the flags then
     * wait for the next call.
     */
    public void checkIssuesStatus()
    {
        if (issueId == null || !(getActivity() instanceof MainActivity))
        {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        Issue issue = OrmLiteIssueDAO.getInstance().getIssue(issueId);

        if (issue != null)
        {
            if (VIEWISSUE)
            {
                mainActivity.openIssue(issue);
            }
            else if (PURCHASEISSUE)
            {
                mainActivity.buyIssue(issue);
            }
            else if (DOWNLOADISSUE)
            {
                downloadIssue(issue);
            }
        }

        issueId = null;
        VIEWISSUE = false;
        PURCHASEISSUE = false;
        DOWNLOADISSUE = false;
    }

    /**
     * Reloads everything shown from the database: the issue list, the covers and a new carousel
     * (a feed load replaces the carousel rows and their image files).
     */
    public void refreshStoreFront()
    {
        coverBitmaps.clear();

        if (isAdded() && allIssuesView != null)
        {
            getChildFragmentManager().beginTransaction().replace(R.id.allIssuesCarouselContainer, new IssuesCarousel()).commitAllowingStateLoss();
        }

        updateIssueList();
    }

    /**
     * Rebuilds the issue rows from the database and updates the carousel's button.
     */
    public void updateDisplayForAllIssues()
    {
        updateIssueList();
        refreshCarousel();
    }

    /**
     * Prices arrive from the store after the list is shown; only the buttons change.
     */
    public void updatePriceForIssues()
    {
        updateIssueButtons();
    }

    /**
     * In archive mode each downloaded issue's button removes it from the device, and a bar at the
     * top leaves the mode.
     */
    public void toggleArchivingIssues(boolean archive)
    {
        archivingIssues = archive;
        updateIssueButtons();
    }

    /**
     * Starts the download of an owned or free issue: a streaming issue through a
     * StreamingDownloadManager, any other through the DownloadManager into the issue's folder.
     * An issue already downloading is left alone. Offline, the no-connection alert is shown.
     */
    public void downloadIssue(Issue issue)
    {
        if (issue == null || appContext == null)
        {
            return;
        }

        if (zipDownloads.containsValue(issue.getIssueId()) || streamingDownloads.containsKey(issue.getIssueId()))
        {
            return;
        }

        if (!SupportUtilities.isNetworkAvailable(appContext))
        {
            if (getActivity() != null)
            {
                SupportUtilities.showCloseAlertDialog(getActivity(), SupportUtilities.ALERT_NO_NETWORK);
            }
            return;
        }

        if (issue.isStreamingIssue())
        {
            downloadStreamingIssue(issue);
        }
        else
        {
            downloadZipIssue(issue);
        }

        updateIssueButtons();
        refreshCarousel();
    }

    private void downloadStreamingIssue(Issue issue)
    {
        if (OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId()) == null)
        {
            Toast.makeText(appContext, appContext.getString(R.string.issues_download_failed, issue.getTitle()), Toast.LENGTH_LONG).show();
            return;
        }

        // The manager reports progress with the issue's download id, so the issue's own id is
        // used; it clears it again when the download ends.
        issue.setDownloadId(issue.getIssueId());
        issue.setDownloaded(false);
        issue.setDownloadPaused(false);

        StreamingDownloadManager streamingDownloadManager = new StreamingDownloadManager(appContext, this);
        streamingDownloads.put(issue.getIssueId(), streamingDownloadManager);
        downloadProgress.put(issue.getIssueId(), 0);

        // Marks the issue downloading and saves it before fetching its manifest.
        streamingDownloadManager.downloadStreamingIssue(issue);
    }

    private void downloadZipIssue(Issue issue)
    {
        Download packageDownload = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());

        if (packageDownload == null || packageDownload.getUrlPath() == null || packageDownload.getUrlPath().isEmpty())
        {
            Toast.makeText(appContext, appContext.getString(R.string.issues_download_failed, issue.getTitle()), Toast.LENGTH_LONG).show();
            return;
        }

        File zipFile = new File(getZipPathForIssue(issue, packageDownload));

        // A file left by an earlier attempt would make the DownloadManager pick another name.
        if (FileHelper.fileExists(zipFile.getPath()))
        {
            FileHelper.deleteFile(zipFile.getPath());
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(packageDownload.getUrlPath()));
        request.setDestinationUri(Uri.fromFile(zipFile));
        request.setTitle(issue.getTitle());

        DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadManagerId = manager.enqueue(request);

        issue.setDownloadId(downloadManagerId);
        issue.setDownloading(true);
        issue.setDownloaded(false);
        issue.setDownloadPaused(false);
        OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

        zipDownloads.put(downloadManagerId, issue.getIssueId());
        downloadProgress.put(issue.getIssueId(), 0);
        registerUnzipReceiver();

        // The monitor polls until the download succeeds, fails or disappears. It runs on the
        // thread pool because it loops for the whole download.
        new MonitorDownloadTask(this, downloadManagerId, appContext)
        {
            @Override
            protected void onPostExecute(Boolean success)
            {
                super.onPostExecute(success);
                zipDownloadFinished(downloadManagerId);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs when the monitor stops. A successful download is unzipped into the issue's folder; a
     * download that has gone or did not succeed counts as failed, unless its error was already
     * reported.
     */
    private void zipDownloadFinished(long downloadManagerId)
    {
        Long downloadIssueId = zipDownloads.get(downloadManagerId);

        if (downloadIssueId == null)
        {
            return;
        }

        int status = -1;
        DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadManagerId);
        Cursor cursor = manager.query(query);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }

        Issue issue = OrmLiteIssueDAO.getInstance().getIssue(downloadIssueId);

        if (status == DownloadManager.STATUS_SUCCESSFUL && issue != null)
        {
            Download packageDownload = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());

            // The button keeps saying "downloading" while the package is unzipped.
            issue.setDownloading(false);
            issue.setProcessing(true);
            OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
            downloadProgress.put(issue.getIssueId(), 100);

            new UnzipTask(appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    getZipPathForIssue(issue, packageDownload),
                    getIssueFolder(issue) + "/",
                    String.valueOf(downloadManagerId));

            updateIssueButtons();
        }
        else
        {
            zipDownloadFailed(downloadManagerId);
        }
    }

    /**
     * The package has been unzipped into the issue's folder: the package Download now points at
     * that folder and the issue is saved as downloaded, so it offers "view".
     */
    private void zipIssueUnzipped(long downloadManagerId)
    {
        // Only this fragment's own downloads are handled here.
        Long downloadIssueId = zipDownloads.remove(downloadManagerId);

        if (downloadIssueId == null)
        {
            return;
        }

        Issue issue = OrmLiteIssueDAO.getInstance().getIssue(downloadIssueId);

        if (issue != null)
        {
            Download packageDownload = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());

            if (packageDownload != null)
            {
                packageDownload.setDownloadedPath(getIssueFolder(issue));
                OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(packageDownload);
            }

            issue.setDownloadId(null);
            issue.setDownloading(false);
            issue.setDownloadPaused(false);
            issue.setProcessing(false);
            issue.setDownloaded(true);
            OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

            downloadProgress.remove(issue.getIssueId());
            pausedDownloads.remove(issue.getIssueId());

            Toast.makeText(appContext, appContext.getString(R.string.issues_download_ready, issue.getTitle()), Toast.LENGTH_LONG).show();
        }

        unregisterUnzipReceiverWhenIdle();
        updateDisplayForIssue(issue);
    }

    private void zipDownloadFailed(long downloadManagerId)
    {
        Long downloadIssueId = zipDownloads.remove(downloadManagerId);

        if (downloadIssueId != null)
        {
            Issue issue = OrmLiteIssueDAO.getInstance().getIssue(downloadIssueId);

            if (issue != null)
            {
                issue.setDownloadId(null);
                issue.setDownloading(false);
                issue.setDownloadPaused(false);
                issue.setProcessing(false);
                issue.setDownloaded(false);
                OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

                Toast.makeText(appContext, appContext.getString(R.string.issues_download_failed, issue.getTitle()), Toast.LENGTH_LONG).show();
            }

            downloadProgress.remove(downloadIssueId);
            pausedDownloads.remove(downloadIssueId);
        }

        unregisterUnzipReceiverWhenIdle();
        updateIssueButtons();
        refreshCarousel();
    }

    /**
     * Registered on the application context while zip downloads are pending, so an unzip that
     * ends after this fragment's view has gone is still recorded.
     */
    private void registerUnzipReceiver()
    {
        if (unzipReceiver == null)
        {
            unzipReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent.getBooleanExtra("failed", false))
                    {
                        zipDownloadFailed(intent.getLongExtra("downloadId", -1));
                    }
                    else
                    {
                        zipIssueUnzipped(intent.getLongExtra("downloadId", -1));
                    }
                }
            };

            IntentFilter filter = new IntentFilter(UNZIPPED_ACTION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                appContext.registerReceiver(unzipReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                appContext.registerReceiver(unzipReceiver, filter);
            }
        }
    }

    private void unregisterUnzipReceiverWhenIdle()
    {
        if (unzipReceiver != null && zipDownloads.isEmpty())
        {
            appContext.unregisterReceiver(unzipReceiver);
            unzipReceiver = null;
        }
    }

    /**
     * Deletes the issue's files and marks it not downloaded, so it offers "download" again.
     */
    private void removeIssueFromDevice(Issue issue)
    {
        FileHelper.deleteAllFilesInDirectoryRecursive(getIssueFolder(issue), true);

        issue.setDownloaded(false);
        issue.setDownloading(false);
        issue.setDownloadPaused(false);
        issue.setProcessing(false);
        issue.setProcessed(false);
        OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);

        if (appContext != null)
        {
            Toast.makeText(appContext, appContext.getString(R.string.issues_issue_removed, issue.getTitle()), Toast.LENGTH_SHORT).show();
        }

        updateIssueButtons();
        refreshCarousel();
    }

    /*
     * IssueDisplayInterface. The id passed is the DownloadManager id for a zip issue and the
     * issue's download id (its own id) for a streaming issue.
     */

    @Override
    public void downloadError(final long downloadId)
    {
        // MonitorDownloadTask reports errors from its background thread.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (zipDownloads.containsKey(downloadId))
                {
                    zipDownloadFailed(downloadId);
                }
            }
        });
    }

    @Override
    public void pausedProgress(long downloadId)
    {
        Issue issue = findIssueForDownload(downloadId);

        if (issue != null)
        {
            issue.setDownloadPaused(true);
            OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
            pausedDownloads.add(issue.getIssueId());
            updateIssueButtons();
        }
    }

    @Override
    public void resetDownload()
    {
        updateIssueButtons();
    }

    @Override
    public void updateProgress(long downloadId, int progress)
    {
        Issue issue = findIssueForDownload(downloadId);

        if (issue != null)
        {
            int percentage = Math.max(0, Math.min(100, (progress * 100) / PROGRESS_SCALE));

            if (issue.isDownloadPaused())
            {
                issue.setDownloadPaused(false);
                OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
            }

            pausedDownloads.remove(issue.getIssueId());
            downloadProgress.put(issue.getIssueId(), percentage);
            updateIssueButtons();
        }
    }

    /**
     * Called when a streaming download has ended (the manager has saved the issue) and after a
     * zip issue is unzipped.
     */
    @Override
    public void updateDisplayForIssue(Issue issue)
    {
        if (issue != null && !issue.isDownloading() && !issue.isProcessing())
        {
            streamingDownloads.remove(issue.getIssueId());
            downloadProgress.remove(issue.getIssueId());
            pausedDownloads.remove(issue.getIssueId());
        }

        updateIssueButtons();
        refreshCarousel();
    }

    private Issue findIssueForDownload(long downloadId)
    {
        Long downloadIssueId = zipDownloads.get(downloadId);

        if (downloadIssueId == null && streamingDownloads.containsKey(downloadId))
        {
            downloadIssueId = downloadId;
        }

        if (downloadIssueId != null)
        {
            return OrmLiteIssueDAO.getInstance().getIssue(downloadIssueId);
        }

        return null;
    }

    /*
     * Display
     */

    private List<Issue> loadVisibleIssues()
    {
        // The DAO hands out its own cached list, which other code clears, so a copy is kept.
        List<Issue> visibleIssues = new ArrayList<Issue>();
        List<Issue> allIssues = OrmLiteIssueDAO.getInstance().getAllIssues(false);

        if (allIssues != null)
        {
            visibleIssues.addAll(allIssues);
        }

        return visibleIssues;
    }

    private void updateIssueList()
    {
        issues = loadVisibleIssues();

        if (issuesListLayout == null || getActivity() == null)
        {
            return;
        }

        issuesListLayout.removeAllViews();
        issueRows.clear();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (Issue issue : issues)
        {
            View row = inflater.inflate(R.layout.issue_item, issuesListLayout, false);
            final Long rowIssueId = issue.getIssueId();

            TextView title = (TextView) row.findViewById(R.id.issueItemTitle);
            title.setText(issue.getTitle());

            ImageView cover = (ImageView) row.findViewById(R.id.issueItemCover);
            cover.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openSeeInside(rowIssueId);
                }
            });
            showCover(cover, issue);

            TextView button = (TextView) row.findViewById(R.id.issueItemButton);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AlphaAnimation animation = new AlphaAnimation(0.7f, 1.0f);
                    animation.setDuration(300);
                    v.startAnimation(animation);

                    issueButtonTapped(rowIssueId);
                }
            });
            processIssueButton(button, issue);

            issuesListLayout.addView(row);
            issueRows.put(rowIssueId, row);
        }

        updateArchiveBar();
    }

    /**
     * Reloads the issues and updates each row's button in place; a changed set of issues
     * rebuilds the list.
     */
    private void updateIssueButtons()
    {
        List<Issue> currentIssues = loadVisibleIssues();

        boolean sameIssues = currentIssues.size() == issueRows.size();

        for (Issue issue : currentIssues)
        {
            if (!issueRows.containsKey(issue.getIssueId()))
            {
                sameIssues = false;
                break;
            }
        }

        if (!sameIssues)
        {
            updateIssueList();
            return;
        }

        issues = currentIssues;

        for (Issue issue : issues)
        {
            View row = issueRows.get(issue.getIssueId());
            processIssueButton((TextView) row.findViewById(R.id.issueItemButton), issue);
        }

        updateArchiveBar();
    }

    private void updateArchiveBar()
    {
        if (archiveBar != null)
        {
            archiveBar.setVisibility(archivingIssues ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isIssueReadable(Issue issue)
    {
        // The same test as SeeInside and the carousel: marked downloaded and its first JSON file
        // on disk.
        return (issue.isIssueBought() || issue.isFreeIssue()) && issue.getDownloaded()
                && FileHelper.fileExists(FileHelper.getFirstJsonPathFromDir(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(issue.getIssuePackageId())));
    }

    private boolean isIssueBusy(Issue issue)
    {
        return issue.isDownloading() || issue.isProcessing() || issue.isCreatingImages();
    }

    /**
     * Sets the button's text, state and background from the issue's state.
     */
    private void processIssueButton(TextView button, Issue issue)
    {
        if (button == null || !isAdded())
        {
            return;
        }

        Drawable primaryButton = getResources().getDrawable(R.drawable.rounded_button_primary);
        primaryButton.setColorFilter(getPrimaryColor(), PorterDuff.Mode.MULTIPLY);

        button.setVisibility(View.VISIBLE);
        button.setAlpha(1f);
        button.setEnabled(true);

        if (archivingIssues && issue.getDownloaded() && !isIssueBusy(issue))
        {
            button.setText(R.string.issues_btn_txt_remove);
            button.setBackgroundResource(R.drawable.roundedbutton_grey);
        }
        else if (isIssueReadable(issue) && !isIssueBusy(issue))
        {
            button.setText(R.string.btn_txt_view);
            button.setBackgroundResource(R.drawable.roundedbutton_grey);
        }
        else if (issue.isIssueBought() || issue.isFreeIssue())
        {
            if (isIssueBusy(issue))
            {
                button.setAlpha(0.5f);
                button.setEnabled(false);

                if (pausedDownloads.contains(issue.getIssueId()) || issue.isDownloadPaused())
                {
                    button.setText(R.string.issues_btn_txt_paused);
                }
                else if (downloadProgress.containsKey(issue.getIssueId()))
                {
                    button.setText(getString(R.string.btn_txt_downloading) + " " + downloadProgress.get(issue.getIssueId()) + "%");
                }
                else
                {
                    button.setText(R.string.btn_txt_downloading);
                }
            }
            else
            {
                button.setText(R.string.btn_txt_download);
            }

            setButtonBackground(button, primaryButton);
        }
        else
        {
            if (issue.getIssuePrice() != null)
            {
                button.setText(getString(R.string.btn_txt_buy) + " " + issue.getIssuePrice());
            }
            else
            {
                button.setText(R.string.btn_txt_buy_issue);
            }

            setButtonBackground(button, primaryButton);
        }
    }

    private void setButtonBackground(TextView button, Drawable drawable)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            button.setBackgroundDrawable(drawable);
        }
        else
        {
            button.setBackground(drawable);
        }
    }

    private int getPrimaryColor()
    {
        String hexColor = SupportUtilities.getPrimaryColor();

        if (hexColor != null && !hexColor.isEmpty())
        {
            return Color.parseColor(hexColor);
        }

        return getResources().getColor(R.color.primary);
    }

    /**
     * Does what the button said, for the issue's state at the time of the tap.
     */
    private void issueButtonTapped(Long tappedIssueId)
    {
        Issue issue = OrmLiteIssueDAO.getInstance().getIssue(tappedIssueId);

        if (issue == null || !(getActivity() instanceof MainActivity) || isIssueBusy(issue))
        {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();

        if (archivingIssues && issue.getDownloaded())
        {
            removeIssueFromDevice(issue);
        }
        else if (isIssueReadable(issue))
        {
            mainActivity.openIssue(issue);
        }
        else if (issue.isIssueBought() || issue.isFreeIssue())
        {
            downloadIssue(issue);
        }
        else
        {
            mainActivity.buyIssue(issue);
        }
    }

    private void openSeeInside(Long seeInsideIssueId)
    {
        if (getActivity() != null && seeInsideIssueId != null)
        {
            Intent intent = new Intent(getActivity(), SeeInside.class);
            intent.putExtra("issueId", seeInsideIssueId.longValue());
            startActivity(intent);
        }
    }

    private void refreshCarousel()
    {
        if (isAdded())
        {
            Fragment carousel = getChildFragmentManager().findFragmentById(R.id.allIssuesCarouselContainer);

            if (carousel instanceof IssuesCarousel)
            {
                ((IssuesCarousel) carousel).refreshCarouselMedia();
            }
        }
    }

    /*
     * Covers
     */

    /**
     * Shows the cover Download's local file. A cover that is not on disk yet or is flagged for
     * download (the feed only flags covers) is fetched in the background and shown when it
     * arrives.
     */
    private void showCover(ImageView coverView, Issue issue)
    {
        Download coverDownload = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssueCoverId());

        if (coverDownload == null)
        {
            return;
        }

        String coverPath = coverDownload.getDownloadedPath();

        if (FileHelper.fileExists(coverPath))
        {
            Bitmap cover = coverBitmaps.get(coverPath);

            if (cover == null)
            {
                cover = BitmapFactory.decodeFile(coverPath);

                if (cover != null)
                {
                    coverBitmaps.put(coverPath, cover);
                }
            }

            if (cover != null)
            {
                coverView.setImageBitmap(cover);
            }
        }

        if ((!FileHelper.fileExists(coverPath) || coverDownload.isToDownload()) && !coversLoading.contains(issue.getIssueId()))
        {
            coversLoading.add(issue.getIssueId());
            new LoadCoverTask(issue.getIssueId(), issue.getIssueCoverId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void coverLoaded(Long coverIssueId, String coverPath, Bitmap cover)
    {
        coversLoading.remove(coverIssueId);

        if (cover != null && coverPath != null)
        {
            coverBitmaps.put(coverPath, cover);

            View row = issueRows.get(coverIssueId);

            if (row != null)
            {
                ((ImageView) row.findViewById(R.id.issueItemCover)).setImageBitmap(cover);
            }
        }
    }

    /**
     * Fetches a cover from its Download's url, saves it as a PNG under the covers folder and points
     * the Download at the saved file.
     */
    private class LoadCoverTask extends AsyncTask<Void, Void, Bitmap>
    {
        private Long coverIssueId;
        private Long coverDownloadId;
        private String savePath;

        LoadCoverTask(Long coverIssueId, Long coverDownloadId)
        {
            this.coverIssueId = coverIssueId;
            this.coverDownloadId = coverDownloadId;
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            Bitmap cover = null;

            try
            {
                Download coverDownload = OrmLiteDownloadDAO.getInstance().getDownload(coverDownloadId);

                if (coverDownload != null && coverDownload.getUrlPath() != null && !coverDownload.getUrlPath().isEmpty())
                {
                    URL url = new URL(coverDownload.getUrlPath());
                    InputStream in = url.openStream();
                    cover = BitmapFactory.decodeStream(in);
                    in.close();

                    if (cover != null)
                    {
                        String path = FileHelper.getDownloadDirectory(COVERS_DIRECTORY, MainActivity.proofingEnabled) + "/" + coverIssueId + ".png";

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        cover.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        FileOutputStream fos = new FileOutputStream(path);
                        fos.write(bos.toByteArray());
                        fos.flush();
                        fos.close();

                        coverDownload.setDownloadedPath(path);
                        coverDownload.setToDownload(false);
                        OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(coverDownload);

                        savePath = path;
                    }
                }
            }
            catch (IOException e)
            {
                Log.v(MainActivity.TAG, "Cover download failed for issue " + coverIssueId + ": " + e.getMessage());
                cover = null;
            }

            return cover;
        }

        @Override
        protected void onPostExecute(Bitmap cover)
        {
            coverLoaded(coverIssueId, savePath, cover);
        }
    }

    /*
     * Paths
     */

    private String getIssueFolder(Issue issue)
    {
        return FileHelper.getDownloadDirectory("" + issue.getIssueId(), MainActivity.proofingEnabled);
    }

    /**
     * The package is saved in the issue's folder under the last segment of its url.
     */
    private String getZipPathForIssue(Issue issue, Download packageDownload)
    {
        String fileName = issue.getIssueId() + ".zip";

        if (packageDownload != null && packageDownload.getUrlPath() != null)
        {
            String lastSegment = Uri.parse(packageDownload.getUrlPath()).getLastPathSegment();

            if (lastSegment != null && !lastSegment.isEmpty())
            {
                fileName = lastSegment;
            }
        }

        return getIssueFolder(issue) + "/" + fileName;
    }
}
