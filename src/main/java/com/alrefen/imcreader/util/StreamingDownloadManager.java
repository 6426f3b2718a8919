/*
 * Downloads a streaming issue in two stages: it fetches the issue's manifest JSON with Ion, saves
 * it into the issue's download folder, and turns it into an ordered map of page packages, each a
 * zip to fetch and extract. With more than one core the packages go in batches to
 * DownloadPagePackageTask, which reports back through the StreamingPackageCallback methods; with
 * one core they are fetched one after another, each completion starting the next. Progress and
 * completion run through pagePackagesCopy, which loses a key as each package is unzipped, and
 * through isDownloading, which streamingIssueComplete clears so that only the first finish is
 * acted on. A MonitorStreamingDownload task runs alongside and fails the download once its time
 * limit passes.
 */
package com.alrefen.imcreader.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.IssueDisplayInterface;
import com.alrefen.imcreader.callbacks.StreamingPackageCallback;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.PagePackage;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.tasks.DownloadPagePackageTask;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Holds the state of one issue download in single fields, so a new downloadStreamingIssue call
 * replaces issue and time and reuses the same maps and counters.
 */
public class StreamingDownloadManager implements StreamingPackageCallback
{
    private Context context;
    private Issue issue;
    /**
     * Page packages keyed from 1 in the order processIssueManifest adds them; downloadPage reads
     * it by id, and it is not trimmed as packages finish.
     */
    private TreeMap<Long, PagePackage> pagePackages;
    /**
     * Copy of pagePackages taken after parsing; pageUnzipSuccessful removes each unzipped package,
     * so its size is the count still to extract and an empty copy means the issue is finished.
     */
    private TreeMap<Long, PagePackage> pagePackagesCopy;
    /**
     * Current Ion transfer, either the manifest or, on one core, the page being fetched;
     * resetDownload and resetDownloadManager cancel it and set it to null.
     */
    private Future<File> downloading;
    /**
     * Manifest URL with its final '/fileName' segment removed; each package URL is built by
     * appending the package path to it.
     */
    private String pageUrlPrefix;
    private IssueDisplayInterface issueDisplayInterface;

    //Download start time, used by the timeout monitor
    private Long time = 0L;

    /**
     * Packages not yet downloaded; set to the package count and lowered by one in
     * packageDownloadSuccessful.
     */
    private int packageDownloadsRequired = 0;
    /**
     * Twice the package count, because updateProgress counts each package once when downloaded and
     * once when unzipped.
     */
    private int originalPackagesCount = 0;

    // Volatile: the monitor task polls it from another thread until the download ends.
    public volatile boolean isDownloading = false;

    public StreamingDownloadManager(Context context, IssueDisplayInterface issueDisplayInterface)
    {
        this.context = context;
        this.issueDisplayInterface = issueDisplayInterface;
    }

    /**
     * Starts the download of an issue whose manifest Download record is found by the issue package
     * id. The issue is marked downloading and saved first. If no earlier transfer is held, stale
     * files are removed, the manifest is written to app storage and parsed in the Ion callback,
     * and the timeout monitor starts on the thread pool.
     */
    public void downloadStreamingIssue(Issue streamingIssue)
    {
        Log.v("IMCReader","<><><> downloadstreamingissue");

        issue = streamingIssue;
        // Read by MonitorStreamingDownload, so each call restarts the time limit.
        time = System.currentTimeMillis();

        isDownloading = true;
        streamingIssue.setDownloading(true);
        OrmLiteIssueDAO.getInstance().saveIssueToDB(streamingIssue);


        Download manifestDownload = OrmLiteDownloadDAO.getInstance().getDownload(this.issue.getIssuePackageId());

        if(manifestDownload != null)
        {
            Log.v("IMCReader","<><><> manifestDownload");

            // A transfer still held in downloading is only cancelled here; this call then starts
            // no new manifest download.
            if(downloading != null && !downloading.isCancelled())
            {
                Log.v("IMCReader","<><><> resetdownload");

                resetDownload();
            }
            else
            {
                Log.v("IMCReader","<><><> pathArray");

                String[] pathArray = manifestDownload.getUrlPath().split("/");

                String manifestDownloadUrl = manifestDownload.getUrlPath();
                // The last URL segment names the local manifest file, e.g. a path ending
                // 'issues/7/manifest.json' gives 'manifest.json'.
                String fileName = pathArray[pathArray.length - 1];

                File destinationFile = context.getFileStreamPath(fileName);

                // A manifest left from an earlier attempt is deleted so Ion writes a fresh copy.
                if(FileHelper.fileExists(destinationFile.getPath()))
                {
                    FileHelper.deleteFile(destinationFile.getPath());
                }

                FileHelper.fileExists(destinationFile.getPath());

                //Set this so we don't have to create the string multiple times
                pageUrlPrefix = manifestDownloadUrl.replace("/" + fileName, "");
                // Files already in the issue's download folder are deleted before new packages
                // arrive.
                FileHelper.deleteAllFilesInDirectoryRecursive(FileHelper.getDownloadDirectory(issue.getIssueId().toString(), MainActivity.proofingEnabled), true);

                //Build and execute manifest download process
                downloading = Ion.with(context).load(manifestDownloadUrl).write(destinationFile).setCallback(new FutureCallback<File>()
                {
                    // Runs when Ion finishes writing the manifest; a null result, a null parsed
                    // object or an empty package map end in manifestDownloadUnsuccessful.
                    @Override
                    public void onCompleted(Exception e, File result)
                    {
                        Log.v("IMCReader","<><><> oncomplete");

                        // The finished transfer is cleared so downloading no longer refers to the
                        // manifest when page downloads reuse the field.
                        resetDownload();

                        try
                        {
                            if(result != null)
                            {
                                JsonHelper jsonHelper = new JsonHelper();

                                FileInputStream in = new FileInputStream(result);
                                Log.v("IMCReader","<><><> fileinputstream");

                                // A null object from the helper is treated as a failed manifest
                                // below.
                                JsonObject jsonObject = jsonHelper.createJSONObject(in);

                                if(jsonObject != null)
                                {
                                    // The manifest is saved before parsing; processIssueManifest
                                    // then fills pagePackages from it.
                                    saveIssueManifest(jsonObject, result.getName());

                                    processIssueManifest(jsonObject);

                                    // The copy is taken after parsing so both maps start with the
                                    // same keys; progress and completion work on the copy.
                                    pagePackagesCopy = new TreeMap<Long, PagePackage>(pagePackages);

                                    Download manifestDownload = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());

                                    if(manifestDownload != null)
                                    {
                                        // The Download record now points at the issue folder where
                                        // the manifest and packages are stored.
                                        manifestDownload.setDownloadedPath(FileHelper.getDownloadDirectory("" + issue.getIssueId(), MainActivity.proofingEnabled));

                                        OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(manifestDownload);

                                        if (pagePackages != null && pagePackages.size() > 0)
                                        {
                                            manifestDownloadSuccessful();
                                        }
                                        else
                                        {
                                            manifestDownloadUnsuccessful();
                                        }
                                    }
                                }
                                else
                                {
                                    manifestDownloadUnsuccessful();
                                }
                            }
                            else
                            {
                                manifestDownloadUnsuccessful();
                            }
                        }
                        catch (FileNotFoundException e1)
                        {
                            e1.printStackTrace();
                            manifestDownloadUnsuccessful();
                        }
                    }
                });

                // Started after the Ion request, the monitor polls isDownloading until a finish
                // clears it or the limit passes.
                MonitorStreamingDownload monitorStreamingDownload = new MonitorStreamingDownload();
                monitorStreamingDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else
        {
            // Nothing to download from: the issue is not left marked downloading.
            streamingIssueComplete(false);
        }
    }

    /**
     * Manifest was downloaded and saved
     */
    private void manifestDownloadSuccessful()
    {
        //Manifest saved to phone, begin package downloads
        if (pagePackages != null && pagePackages.size() > 0)
        {
            downloadPagePackages();
        }
        else
        {
            manifestDownloadUnsuccessful();
        }
    }

    /**
     * Any manifest failure ends the whole issue as failed, clearing isDownloading and saving the
     * issue as not downloaded.
     */
    private void manifestDownloadUnsuccessful()
    {
        streamingIssueComplete(false);
    }

    /**
     * Chooses how packages are fetched: with more than one core, key ranges of up to 20 go to
     * separate DownloadPagePackageTask runs in parallel; with one core they are fetched in
     * sequence.
     */
    private void downloadPagePackages()
    {
        packageDownloadsRequired = pagePackages.size();
        originalPackagesCount = pagePackages.size() * 2;

        if(SupportUtilities.getNumCores() > 1)
        {
            int packageDownloadsPerThread = 20;

            if(pagePackages.size() > packageDownloadsPerThread)
            {
                // Example: 45 packages give ceil(45 / 20) = 3 batches.
                int batchCount = (int)Math.ceil((double) pagePackages.size() / packageDownloadsPerThread);

                for (int x = 0; x < batchCount; x++)
                {
                    // Trace for keys 1 to 45: batch 0 has spot 0, replaced by firstKey 1, and key
                    // 20, so [1, 20) holds keys 1 to 19; batch 1 is [20, 40); batch 2 has key 60,
                    // not below 45, so it becomes lastKey + 1 = 46 and the range is [40, 46).
                    int key = packageDownloadsPerThread * (x + 1);

                    if(key >= pagePackages.size())
                    {
                        key = pagePackages.lastKey().intValue() + 1;
                    }

                    int spot = x * packageDownloadsPerThread;

                    if(spot == 0)
                    {
                        spot = pagePackages.firstKey().intValue();
                    }

                    // subMap is a view of pagePackages with the lower bound included and the upper
                    // excluded.
                    SortedMap<Long, PagePackage> pagePackageThread = pagePackages.subMap((long)spot, (long)key);

                    // Each task gets this manager as its StreamingPackageCallback, so its results
                    // arrive through the callback methods below.
                    new DownloadPagePackageTask(this, pagePackageThread).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else
            {
                new DownloadPagePackageTask(this, pagePackages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else
        {
            singleCoreDownloadPages();
        }
    }

    /**
     * Counts one downloaded package; progress is published only while a download is live and the
     * copy still holds packages, so a call after a finish lowers the counter but shows nothing.
     */
    @Override
    public void packageDownloadSuccessful()
    {
        packageDownloadsRequired -= 1;

        if(isDownloading && pagePackagesCopy != null && pagePackagesCopy.size() > 0)
        {
            //Publish progress
            updateProgress();
        }
    }

    /**
     * Drops the unzipped package from the copy; the removal that empties it marks the issue
     * downloaded, any other publishes progress. An id no longer in the copy leaves it unchanged
     * and only republishes progress.
     */
    @Override
    public void pageUnzipSuccessful(PagePackage pagePackage)
    {
        if(isDownloading && pagePackagesCopy != null && pagePackagesCopy.size() > 0)
        {
            if(pagePackagesCopy.containsKey(pagePackage.getPackageId()))
            {
                pagePackagesCopy.remove(pagePackage.getPackageId());
            }

            if(pagePackagesCopy.size() == 0)
            {
                //Finished
                streamingIssueComplete(true);
            }
            else
            {
                //Publish progress
                updateProgress();
            }
        }
    }

    /**
     * One failed extraction fails the whole issue, but only while it is still downloading.
     */
    @Override
    public void pageUnzipUnsuccessful()
    {
        if(isDownloading)
        {
            streamingIssueComplete(false);
        }
    }

    /**
     * Acts once per download: resetDownloadManager clears isDownloading first, so every later call
     * does nothing. The issue is then saved as downloaded or not with its download id cleared, a
     * toast is shown and the display is told to reload the issue.
     */
    private void streamingIssueComplete(boolean downloadSuccessful)
    {
        if(isDownloading)
        {
            // Resetting first also ends the monitor loop and tells the display to reset its
            // download state.
            resetDownloadManager();

            if (downloadSuccessful)
            {
                if (issue != null)
                {
                    issue.setDownloadId(null);
                    issue.setDownloaded(true);
                    issue.setDownloading(false);
                    OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                    Toast.makeText(context, issue.getTitle() + " is ready to view.", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                if (issue != null)
                {
                    issue.setDownloadId(null);
                    issue.setDownloaded(false);
                    issue.setDownloading(false);
                    OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                    Toast.makeText(context, "Download failed for " + issue.getTitle(), Toast.LENGTH_LONG).show();
                }
            }

            //Activity reload page data
            issueDisplayInterface.updateDisplayForIssue(issue);
        }
    }

    /**
     * Cancels the current transfer and empties Ion's response cache; downloading is dereferenced,
     * so it must be set when this is called.
     */
    public void resetDownload()
    {
        downloading.cancel();
        downloading = null;
        Ion.getDefault(context).configure().getResponseCache().clear();
    }

    /**
     * Returns the manager to idle: clears the flag, both maps and counters, the Ion cache and any
     * live transfer. With isDownloading false the monitor loop ends and the progress and unzip
     * callbacks ignore late results.
     */
    public void resetDownloadManager()
    {
        isDownloading = false;
        pagePackages = null;
        pagePackagesCopy = null;
        originalPackagesCount = 0;
        packageDownloadsRequired = 0;

        Ion.getDefault(context).configure().getResponseCache().clear();

        if(downloading != null)
        {
            downloading.cancel(true);
            downloading = null;
        }

        //Let the display reset its download state
        issueDisplayInterface.resetDownload();
    }

    /**
     * Writes the manifest back out as JSON text into the issue's download folder under the
     * downloaded file name; an IOException is only printed and the download carries on.
     */
    private void saveIssueManifest(JsonObject jObject, String fileName)
    {
        //Set the folder where we will store all section details for this issue
        if(jObject != null && fileName != null)
        {
            try
            {
                FileWriter fileWriter = new FileWriter(FileHelper.getDownloadDirectory("" + issue.getIssueId(), MainActivity.proofingEnabled) + "/" + fileName);

                Gson gson = new Gson();
                String jsonAsString = gson.toJson(jObject);

                if(jsonAsString != null)
                {
                    fileWriter.write(jsonAsString);
                    fileWriter.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds pagePackages in this order: downloadPriorityHigh entries, then each page's
     * downloadPackage across sections, stacks, pages and both orientations, then
     * downloadPriorityLow, then thumbsPath. Each accepted path gets the next key, size + 1, so
     * keys run 1, 2, 3 without gaps and TreeMap order is download order. Paths that resolve
     * outside the issue folder are dropped.
     */
    private void processIssueManifest(JsonObject manifest)
    {
        String[] orientations = new String[]{"portrait", "landscape"};
        pagePackages = new TreeMap<>();
        String issueFolder = FileHelper.getDownloadDirectory("" + issue.getIssueId(), MainActivity.proofingEnabled);

        if (manifest != null)
        {
            if (manifest.get("downloadPriorityHigh") != null && !manifest.get("downloadPriorityHigh").isJsonNull())
            {
                JsonArray downloadPriorityHigh = manifest.get("downloadPriorityHigh").getAsJsonArray();

                for (JsonElement high : downloadPriorityHigh)
                {
                    String element = high.getAsString();

                    if(element != null && pagePackages != null && isInsideFolder(issueFolder, element))
                    {
                        // Key and PagePackage id are both size + 1, read before put. The URL is
                        // the prefix plus '/' and the path with a doubled slash collapsed, so
                        // 'p/1.zip' and '/p/1.zip' both give prefix + '/p/1.zip'.
                        pagePackages.put(pagePackages.size() + 1L, new PagePackage(pagePackages.size() + 1L, issue.getIssueId(), element, pageUrlPrefix + ("/" + element).replace("//", "/")));
                    }
                }
            }

            // Sections, stacks and pages are JSON objects keyed '0', '1' and so on; each loop
            // reads keys from '0' up to its entry count minus one.
            JsonObject sections = manifest.get("sections") != null ? manifest.get("sections").getAsJsonObject() : null;
            Long key = 0l;

            if (sections != null)
            {
                HashMap<String, String> downloadURLS = new HashMap<String, String>();

                for (int x = 0; x < sections.entrySet().size(); x++)
                {
                    JsonObject sectionJSON = sections.get(String.valueOf(x)).getAsJsonObject();
                    Section section = new Section();
                    section.setId(key);

                    JsonObject stacks = sectionJSON.get("stacks").getAsJsonObject();

                    Set<Map.Entry<String, JsonElement>> stackList = stacks.entrySet();

                    if(stackList != null)
                    {
                        int keyCounter = stackList.size();

                        for(int i = 0; i < keyCounter; i++)
                        {
                            JsonObject stack = stacks.get("" + i).getAsJsonObject();
                            JsonObject pages = stack.get("pages").getAsJsonObject();

                            for (int p = 0; p < pages.entrySet().size(); p++)
                            {
                                JsonObject pageJSON = pages.get(String.valueOf(p)).getAsJsonObject();

                                for (String orientation : orientations)
                                {
                                    if (pageJSON.get(orientation) != null)
                                    {
                                        JsonObject pageOrientation = pageJSON.get(orientation).getAsJsonObject();

                                        for (int k = 0; k < pageOrientation.entrySet().size(); k++)
                                        {
                                            JsonObject page = pageOrientation.get(String.valueOf(k)).getAsJsonObject();

                                            if (page != null)
                                            {
                                                String downloadUrl = JsonHelper.getStringOrNullFromJSONObject(page, "downloadPackage");

                                                if (downloadUrl != null)
                                                {
                                                    // A path without a leading slash gets one, so
                                                    // 'a.zip' and '/a.zip' count as the same package in
                                                    // the repeat check.
                                                    if(!downloadUrl.isEmpty() && !downloadUrl.substring(0,1).equals("/"))
                                                    {
                                                        downloadUrl = "/" + downloadUrl;
                                                    }

                                                    // downloadURLS holds only paths seen in sections, so
                                                    // it does not check entries already added from
                                                    // downloadPriorityHigh.
                                                    if (!downloadURLS.containsKey(downloadUrl))
                                                    {
                                                        if(pagePackages != null)
                                                        {
                                                            //Add download url to pagePackages list
                                                            if (!downloadUrl.isEmpty() && downloadUrl != null && pagePackages != null && isInsideFolder(issueFolder, downloadUrl))
                                                            {
                                                                pagePackages.put((long) (pagePackages.size() + 1), new PagePackage((long) (pagePackages.size() + 1), issue.getIssueId(), downloadUrl, pageUrlPrefix + downloadUrl.replace("//", "/")));
                                                            }
                                                        }

                                                        //Add download url to downloadURLS hashmap
                                                        downloadURLS.put(downloadUrl, downloadUrl);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // key counts stacks across all sections; each Section takes the count
                            // reached before its own stacks.
                            key = key + 1;
                        }
                    }
                }
            }

            // Low priority entries follow the section pages, so only thumbsPath can get a higher
            // key.
            if (manifest.get("downloadPriorityLow") != null && !manifest.get("downloadPriorityLow").isJsonNull())
            {
                JsonArray downloadPriorityLow = manifest.get("downloadPriorityLow").getAsJsonArray();

                for (JsonElement low : downloadPriorityLow)
                {
                    String element = low.getAsString();

                    if(element != null && pagePackages != null && isInsideFolder(issueFolder, element))
                    {
                        pagePackages.put(pagePackages.size() + 1L, new PagePackage(pagePackages.size() + 1L, issue.getIssueId(), element, pageUrlPrefix + ("/" + element).replace("//", "/")));
                    }
                }
            }

            // thumbsPath, when present and inside the folder, is added last as a single package.
            if (manifest.get("thumbsPath") != null && !manifest.get("thumbsPath").isJsonNull())
            {
                String path = manifest.get("thumbsPath").getAsString();

                if(path != null && pagePackages != null && isInsideFolder(issueFolder, path))
                {
                    pagePackages.put(pagePackages.size() + 1L, new PagePackage(pagePackages.size() + 1L, issue.getIssueId(), path, pageUrlPrefix + ("/" + path).replace("//", "/")));
                }
            }
        }
    }

    /**
     * Resolves both paths with getCanonicalFile, which removes '.' and '..' segments, and accepts
     * the target only if it equals the folder or lies under it. Example: with folder 'd/7',
     * 'p/a.zip' is accepted while '../8/a.zip' resolves to 'd/8/a.zip' and is refused. The added
     * separator keeps 'd/70' from passing as inside 'd/7'. An IOException counts as outside.
     */
    private boolean isInsideFolder(String folder, String relativePath)
    {
        try
        {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            return target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Progress counts steps done out of originalPackagesCount. Example with 10 packages:
     * originalPackagesCount is 20; after 3 downloads and 2 unzips packageDownloadsRequired is 7
     * and the copy holds 8, so progress = round(360 / 20 * (20 - 15)) = 90.
     */
    private void updateProgress()
    {
        //Progress on a 360 scale
        int progress = Math.round((360f/originalPackagesCount) * (originalPackagesCount - (pagePackagesCopy.size() + packageDownloadsRequired)));

        issueDisplayInterface.updateProgress(issue.getDownloadId(), progress);
    }

    /**
     * Starts the one-core chain at the lowest key still in the copy; each finished page then
     * starts the next through getNextId.
     */
    private void singleCoreDownloadPages()
    {
        if(pagePackagesCopy != null && pagePackagesCopy.size() > 0)
        {
            downloadPage(pagePackagesCopy.firstKey());
        }
    }

    /**
     * Fetches one package into its place under the issue folder, creating parent folders first; it
     * reads from pagePackages, which keeps every key. On success it counts the download, clears
     * the transfer, unzips, and moves on to the lowest key left in the copy, so the chain ends
     * when the copy is empty or a failure clears the state.
     */
    private void downloadPage(Long pageId)
    {
        if(isDownloading)
        {
            PagePackage pagePackage = pagePackages.get(pageId);

            if (pagePackage != null)
            {
                String downloadPath = FileHelper.getDownloadDirectory("" + pagePackage.getIssueId(), MainActivity.proofingEnabled) + ("/" + pagePackage.getLocalPath()).replace("//", "/");

                String[] pathFolderArray = downloadPath.split("/");
                String pageFilePathFileName = pathFolderArray[pathFolderArray.length - 1];

                // The folder is the target path without its last segment, e.g. '.../7/p/a.zip'
                // gives '.../7/p'.
                String folder = downloadPath.replace("/" + pageFilePathFileName, "");
                File filePath = new File(folder);

                //Create directory
                filePath.mkdirs();

                if (context != null)
                {
                    downloading = Ion.with(context).load(pagePackage.getDownloadPath()).write(new File(downloadPath)).setCallback(new FutureCallback<File>()
                    {
                        @Override
                        public void onCompleted(Exception e, File result)
                        {
                            if (result != null)
                            {
                                // The count drops before unzipping, so the progress published
                                // after the unzip includes both steps for this package.
                                packageDownloadSuccessful();

                                resetDownload();

                                //Package successfully downloaded, unzip page package
                                manuallyUnzipPackage(pagePackage);

                                //Get next item ID, and download
                                if(getNextId() != null)
                                {
                                    // After a failed unzip the copy is null, so getNextId returns
                                    // null and the chain stops.
                                    downloadPage(getNextId());
                                }
                            }
                            else
                            {
                                streamingIssueComplete(false);
                            }
                        }
                    });
                }
                else
                {
                    streamingIssueComplete(false);
                }
            }
        }
    }

    /**
     * Lowest key not yet unzipped, or null when the copy is empty or cleared.
     */
    private Long getNextId()
    {
        if(pagePackagesCopy != null && pagePackagesCopy.size() > 0)
        {
            return pagePackagesCopy.firstKey();
        }

        return null;
    }


    /**
     * Opens the downloaded package with zip4j, checks that every entry name stays inside the
     * package's folder, extracts it there, deletes the zip and reports success. An entry that
     * would land outside, or any ZipException, fails the whole issue.
     */
    private void manuallyUnzipPackage(PagePackage pagePackage)
    {
        try
        {
            ZipFile zipFile = new ZipFile(FileHelper.getDownloadDirectory("" + pagePackage.getIssueId(), MainActivity.proofingEnabled) + ("/" + pagePackage.getLocalPath()).replace("//", "/"));

            if (zipFile.isValidZipFile())
            {
                // Encrypted packages get the fixed password before headers are read and extraction
                // starts.
                if (zipFile.isEncrypted())
                {
                    zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
                }

                //Get folder name
                String filePath = FileHelper.getDownloadDirectory("" + (pagePackage.getIssueId() + "/" +  pagePackage.getLocalPath()).replace("//", "/"), MainActivity.proofingEnabled);

                // The extraction folder is the path built above without its file name.
                String[] pathFolderArray = filePath.split("/");
                String FileName = pathFolderArray[pathFolderArray.length - 1];

                String folder = filePath.replace("/" + FileName, "");

                if (zipFile.getFileHeaders() != null)
                {
                    // Every entry is checked before extractAll, so nothing is extracted when any
                    // single name fails.
                    for (Object header : zipFile.getFileHeaders())
                    {
                        String entryName = ((FileHeader) header).getFileName();

                        if (!isInsideFolder(folder, entryName))
                        {
                            throw new ZipException("Invalid zip entry: " + entryName);
                        }
                    }
                }

                zipFile.extractAll(folder);

                // Only the extracted files remain once the zip is deleted.
                FileHelper.deleteFile(zipFile.getFile().getPath());

                //Package successfully unzipped
                pageUnzipSuccessful(pagePackage);
            }
            else
            {
                // Not a zip (e.g. an error page): the copy keeps its key, so the chain would fetch
                // it again.
                streamingIssueComplete(false);
            }
        }
        catch (ZipException z)
        {
            z.printStackTrace();
            streamingIssueComplete(false);
        }
    }

    /**
     * Background watchdog whose result tells onPostExecute whether the limit was hit.
     */
    public class MonitorStreamingDownload extends AsyncTask<Void, Void, Boolean>
    {
        //Watch the download and report whether it ran past the time limit
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Boolean cancelDownload = false;

            //Watch long download process, if it has run for 360 seconds or more cancel the download
            while(isDownloading)
            {
                // Loops without pausing and rereads time on each pass, so a new
                // downloadStreamingIssue call that resets time also extends the limit.
                long currentTime = System.currentTimeMillis();

                //Download took too long
                if((currentTime - time) > 360000.0F)
                {
                    cancelDownload = true;
                    break;
                }
            }

            return cancelDownload;
        }

        @Override
        protected void onPostExecute(Boolean stopDownload)
        {
            // On timeout this reports failure while isDownloading is still true, so the issue is
            // saved as failed. When the loop ended because a finish cleared the flag,
            // streamingIssueComplete does nothing, and resetDownloadManager runs again either way.
            streamingIssueComplete(!stopDownload);
            resetDownloadManager();
        }
    }
}
