/*
 * Turns the publication feed, the interface feed, per-issue manifests and page object files into
 * database rows and renderer objects, all read through Gson. The feed methods copy top-level
 * settings into preferences and upsert issues, screenshots, carousel media and subscriptions
 * through the OrmLite DAO singletons. Every remote file goes through setDownloadObjectWithID,
 * which either fetches an image at once or leaves a Download row flagged for a later download.
 * processIssueManifest walks the numbered sections, stacks, pages and orientation entries of a
 * manifest to build the Section, Stack and Page tree with portrait and landscape positions.
 * getObjects maps each object entry's type to an InteractiveObject subclass, and the static
 * getters read a key with a fixed fallback instead of failing on absent or JSON null values.
 * checkFeed must run before processJSONFeed on the same instance, because processJSONFeed stores
 * the timestamp that checkFeed captures.
 */
package com.alrefen.imcreader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.LinkInfoExternal;
import com.artifex.mupdfdemo.LinkInfoInternal;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.data.CarouselMedia;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.IssueScreenshot;
import com.alrefen.imcreader.data.OrmLiteCarouselMediaDAO;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteIssueScreenshotsDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.Page;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.data.Stack;
import com.alrefen.imcreader.data.Subscription;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.objects.AudioObject;
import com.alrefen.imcreader.renderer.objects.BoxObject;
import com.alrefen.imcreader.renderer.objects.CrossWalkObject;
import com.alrefen.imcreader.renderer.objects.GalleryObject;
import com.alrefen.imcreader.renderer.objects.HTMLObject;
import com.alrefen.imcreader.renderer.objects.ImageObject;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.NavigationObject;
import com.alrefen.imcreader.renderer.objects.PanZoomObject;
import com.alrefen.imcreader.renderer.objects.PanoramaObject;
import com.alrefen.imcreader.renderer.objects.MapObject;
import com.alrefen.imcreader.renderer.objects.RotatingImageObject;
import com.alrefen.imcreader.renderer.objects.ScrollingPDFObject;
import com.alrefen.imcreader.renderer.objects.VideoObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

/**
 * An instance carries the feed timestamp from checkFeed to processJSONFeed, so both calls for one
 * feed refresh must go through the same instance; feedLastModified is the only field, and
 * checkFeed is the only method that assigns it.
 */
public class JsonHelper {

    /**
     * The feed's lastmodified value as captured by checkFeed. It stays null until checkFeed runs
     * or when the feed lacks the key, and String.valueOf then turns it into the text "null" when
     * processJSONFeed stores it.
     */
    Long feedLastModified;

    /**
     * Reads the feed's lastmodified value into feedLastModified and fetches the stored
     * feed_last_modified preference for comparison. It returns true in every case, so a caller
     * that tests the result always goes on to process the feed.
     */
    public boolean checkFeed(JsonObject jsonFeed) {
        Log.v("IMCReader", "<><> JsonHelper.checkFeed(JsonObject jsonObject)");
        // Check last modified timestamp
        feedLastModified = getLongOrNullFromJSONObject(jsonFeed, "lastmodified");
        Long databaseLastModified = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("feed_last_modified");
        if (databaseLastModified != null && feedLastModified <= databaseLastModified && !OrmLiteIssueDAO.getInstance().areThereIssues()) {
            // Nothing has changed at all
        }
        return true;
    }

    /**
     * Applies a publication feed in a fixed order. Top-level settings come first, so the interface
     * feed URL read afterwards is the one just written. Issues follow, and the feed timestamp is
     * written last. That final write replaces the lastmodified string that processPublicationJSON
     * stored, using the value captured by checkFeed instead.
     */
    public String processJSONFeed(JsonObject jsonFeed) {
        Log.v("IMCReader", "<><> JsonHelper.processJSONFeed(JsonObject jsonObject)");

        // Read existing feed last modified
        OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("feed_last_modified");

        // Store new top level data in prefs
        processPublicationJSON(jsonFeed);

        // Get the interface feed url
        String interfaceFeedUrl = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("interface_feed_url");

        // Process issues JSON
        processIssuesJSON(jsonFeed);

        // Store feed last modified
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("feed_last_modified", String.valueOf(feedLastModified));

        return interfaceFeedUrl;
    }

    /**
     * Copies each top-level key into its preference only when the key is present, so a feed that
     * omits a key keeps the previously stored value. The subscribe page is fetched synchronously
     * over the network inside this method, so on Android it must be called off the main thread.
     */
    public void processPublicationJSON(JsonObject feedJSON) {
        // Last Modified
        String currentLastModified = getStringOrNullFromJSONObject(feedJSON, "lastmodified");
        if (currentLastModified != null) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("feed_last_modified", currentLastModified);
        }

        // Interface Feed URL
        String interfaceFeedUrl = getStringOrNullFromJSONObject(feedJSON, "interfacefeed");
        if (interfaceFeedUrl != null) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("interface_feed_url", interfaceFeedUrl);
        }

        // More From Us URL
        String moreFromUsUrl = getStringOrNullFromJSONObject(feedJSON, "morefromus");
        if (moreFromUsUrl != null) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("more_from_us_url", moreFromUsUrl);
        }

        // Subscription page
        String subscriptionPageLocation = getStringOrNullFromJSONObject(feedJSON, "subscribepage");
        if (subscriptionPageLocation != null) {
            // Download the page
            try {
                String subscriptionPlatform;
                // The platform query is appended before the URL object is built, so both the
                // request and the URL stored on the Download row carry it. For example, a location
                // ending in "subscribe" becomes "subscribe?platform=android".
                // MainActivity.deviceType must be set before this runs.
                if (MainActivity.deviceType.equals("kindle")) {
                    subscriptionPlatform = "?platform=kindle";
                } else {
                    subscriptionPlatform = "?platform=android";
                }
                subscriptionPageLocation += subscriptionPlatform;
                URL subscriptionPageUrl = new URL(subscriptionPageLocation);
                // The page always lands in subscribe.html inside the assets directory that
                // FileHelper picks for the current proofing mode, replacing any earlier copy.
                File htmlFile = new File(FileHelper.getDownloadDirectory("assets", MainActivity.proofingEnabled), "subscribe.html");
                InputStream is = subscriptionPageUrl.openConnection().getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                // Bytes are copied one at a time into a growable buffer; 8192 is only its starting
                // capacity, so larger pages still fit.
                ByteArrayBuffer inputStreamBuffer = new ByteArrayBuffer(8192);
                int current = 0;
                while ((current = bufferedInputStream.read()) != -1) {
                    inputStreamBuffer.append((byte) current);
                }
                bufferedInputStream.close();
                // The output file is opened only after the whole response has been read, so a
                // failure while reading leaves the previous subscribe.html untouched.
                FileOutputStream fileOutputStream = new FileOutputStream(htmlFile);
                fileOutputStream.write(inputStreamBuffer.toByteArray());
                fileOutputStream.flush();
                fileOutputStream.close();

                // Store into download manager
                Long htmlDownloadId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("subscribe_page_file");
                htmlDownloadId = setDownloadObjectWithID(htmlDownloadId, "file://" + htmlFile.getAbsolutePath(), subscriptionPageLocation, String.valueOf(inputStreamBuffer.length()), Long.parseLong(currentLastModified), false);
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("subscribe_page_file", htmlDownloadId);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }


        // Subscriptions
        JsonArray subscriptionsJSONArray = getArrayOrNullFromJSONObject(feedJSON, Subscription.JSON_FIELD_NAME);
        // The subscription table is replaced only when the key is present; a feed without it keeps
        // the stored subscriptions.
        if (subscriptionsJSONArray != null) {
            processSubscriptionsJSON(subscriptionsJSONArray);
        }

    }

    /**
     * Stores the tab colours, registers four artwork files and rebuilds the carousel. Each image
     * key holds an array whose first element carries filepath, filesize and timestamp. The
     * Download id is kept in a preference, so the next feed updates the same row instead of adding
     * a new one.
     */
    public void processInterfaceJSON(JsonObject interfaceJSON) {
        Log.v("IMCReader", "<><> JsonHelper.processInterfaceJSON(JsonObject jsonObject)");

        // Tab Button Colour
        String primaryColour = getStringOrNullFromJSONObject(interfaceJSON, "tabbuttoncolour");
        if (primaryColour != null) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("colour_primary", primaryColour);
        }

        // Tab Button Selected Colour
        String secondaryColour = getStringOrNullFromJSONObject(interfaceJSON, "tabbuttonselectedcolour");
        if (secondaryColour != null) {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("colour_secondary", secondaryColour);
        }

        // Splash Screen Image
        JsonArray splashJsonArray = getArrayOrNullFromJSONObject(interfaceJSON, "splashscreenimage");
        if (splashJsonArray != null) {
            // Only the first array element is read, so the array must hold at least one entry. A
            // missing filepath skips the image and keeps its stored id.
            String feedURL = getStringOrNullFromJSONObject(splashJsonArray.get(0).getAsJsonObject(), "filepath");
            if (feedURL != null) {
                Long splashDownloadID = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("splash_screen_file");
                String targetPath = FileHelper.getDownloadDirectory("assets", MainActivity.proofingEnabled) + "/splash_screen_image.png";
                // This is an immediate download: the image is fetched and re-encoded as PNG to the
                // fixed name splash_screen_image.png during this call. It happens only for a new
                // row or when the feed timestamp is newer than the stored one.
                splashDownloadID = setDownloadObjectWithID(splashDownloadID, targetPath, feedURL, getStringOrNullFromJSONObject(splashJsonArray.get(0).getAsJsonObject(), "filesize"), getLongOrNullFromJSONObject(splashJsonArray.get(0).getAsJsonObject(), "timestamp"), true);
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("splash_screen_file", splashDownloadID);
            }
        }

        // Small Logo
        JsonArray smallLogoJsonArray = getArrayOrNullFromJSONObject(interfaceJSON, "tabbarimage");
        if (smallLogoJsonArray != null) {
            String feedURL = getStringOrNullFromJSONObject(smallLogoJsonArray.get(0).getAsJsonObject(), "filepath");
            if (feedURL != null) {
                Long smallLogoDownloadID = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("small_logo_file");
                // Follows the same pattern as the splash image, with its own preference key and
                // file name. The high resolution logo below repeats it with logo_high_res.png.
                String targetPath = FileHelper.getDownloadDirectory("assets", MainActivity.proofingEnabled) + "/logo_small.png";
                smallLogoDownloadID = setDownloadObjectWithID(smallLogoDownloadID, targetPath, feedURL, getStringOrNullFromJSONObject(smallLogoJsonArray.get(0).getAsJsonObject(), "filesize"), getLongOrNullFromJSONObject(smallLogoJsonArray.get(0).getAsJsonObject(), "timestamp"), true);
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("small_logo_file", smallLogoDownloadID);
            }
        }

        // High Resolution Logo
        JsonArray highResLogoJsonArray = getArrayOrNullFromJSONObject(interfaceJSON, "highreslogo");
        if (highResLogoJsonArray != null) {
            String feedURL = getStringOrNullFromJSONObject(highResLogoJsonArray.get(0).getAsJsonObject(), "filepath");
            if (feedURL != null) {
                Long highResLogoDownloadID = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("highres_logo_file");
                String targetPath = FileHelper.getDownloadDirectory("assets", MainActivity.proofingEnabled) + "/logo_high_res.png";
                highResLogoDownloadID = setDownloadObjectWithID(highResLogoDownloadID, targetPath, feedURL, getStringOrNullFromJSONObject(highResLogoJsonArray.get(0).getAsJsonObject(), "filesize"), getLongOrNullFromJSONObject(highResLogoJsonArray.get(0).getAsJsonObject(), "timestamp"), true);
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("highres_logo_file", highResLogoDownloadID);
            }
        }

        // Shopfront Banner Image
        JsonArray shopfrontBannerJsonArray = getArrayOrNullFromJSONObject(interfaceJSON, "issuespagebanner");
        if (shopfrontBannerJsonArray != null) {
            String feedURL = getStringOrNullFromJSONObject(shopfrontBannerJsonArray.get(0).getAsJsonObject(), "filepath");
            if (feedURL != null) {
                Long shopfrontBannerDownloadID = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("shopfront_banner_file");
                // Unlike the logos, the banner gets an empty target path and immediateDownload
                // false, so it is only flagged for download and not fetched here.
                shopfrontBannerDownloadID = setDownloadObjectWithID(shopfrontBannerDownloadID, "", feedURL, getStringOrNullFromJSONObject(shopfrontBannerJsonArray.get(0).getAsJsonObject(), "filesize"), getLongOrNullFromJSONObject(shopfrontBannerJsonArray.get(0).getAsJsonObject(), "timestamp"), false);
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("shopfront_banner_file", shopfrontBannerDownloadID);
            }
        }

        // Carousel Images
        // Remove existing carousel media
        removeCarouselMedia();
        // Check if carousel is enabled
        boolean carouselEnabled = getBooleanFromJSONObject(interfaceJSON, "compenablecarousel");
        // Old carousel rows and files were cleared just before this check, so a feed with
        // compenablecarousel absent or not 1 leaves no carousel at all.
        if (carouselEnabled) {
            // Get the media array
            JsonArray carouselMediaJSONArray = getArrayOrNullFromJSONObject(interfaceJSON, "carouselmedia");
            if (carouselMediaJSONArray != null) {
                processCarouselMediaJSON(carouselMediaJSONArray);
            }
        }

    }

    /**
     * Deletes every carousel Download row, then all carousel rows, then every file in the carousel
     * directory. The Download ids are read from the media rows before those rows are deleted,
     * because afterwards they could no longer be found. Nothing is touched when the carousel table
     * is empty.
     */
    private void removeCarouselMedia() {
        if (OrmLiteCarouselMediaDAO.getInstance().carouselMediaCount() > 0) {
            List<CarouselMedia> existingMediaFiles = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia();
            for (CarouselMedia currentMedia : existingMediaFiles) {
                OrmLiteDownloadDAO.getInstance().deleteDownloadFromDatabase(currentMedia.getFileId());
            }

            // Delete all from DB
            OrmLiteCarouselMediaDAO.getInstance().deleteAllCarouselMedia();

            // Delete files
            FileHelper.deleteAllFilesInDirectory(FileHelper.getDownloadDirectory("carousel", MainActivity.proofingEnabled));
        }
    }

    /**
     * Upserts every valid entry of the feed's issues array. An existing issue is loaded by id so
     * that its stored package and cover Download ids are reused and compared against the new
     * timestamps. Screenshots are saved as each issue is met, while the issues themselves are
     * saved together in one batch at the end.
     */
    public void processIssuesJSON(JsonObject feedObject) {
        List<Issue> issues = new ArrayList<Issue>();

        // Get the issues array
        JsonArray issuesJsonArray = getArrayOrNullFromJSONObject(feedObject, "issues");
        if (issuesJsonArray != null) {
            // Loop through them
            for (int x = 0; x < issuesJsonArray.size(); x++) {
                JsonObject currentIssueJSON = issuesJsonArray.get(x).getAsJsonObject();
                Long issueId = getLongOrNullFromJSONObject(currentIssueJSON, "issueid");

                // Entries without an issueid, or with an id of zero or below, are skipped
                // entirely, including their screenshots.
                if (issueId != null && issueId > 0) {
                    Issue currentIssue;

                    if (OrmLiteIssueDAO.getInstance().getIssue(issueId) != null) {
                        // Issue Exists
                        currentIssue = OrmLiteIssueDAO.getInstance().getIssue(issueId);
                    } else {
                        // Create new Issue
                        currentIssue = new Issue();
                    }

                    // Set issue id
                    currentIssue.setIssueId(issueId);

                    // Set basic fields
                    currentIssue.setBillingId(getStringOrNullFromJSONObject(currentIssueJSON, "productid"));
                    currentIssue.setTitle(getStringOrNullFromJSONObject(currentIssueJSON, "issuetitle"));
                    // The feed description is HTML, so it is reduced to plain text before it is
                    // stored.
                    currentIssue.setDescription(Html.fromHtml(getStringOrNullFromJSONObject(currentIssueJSON, "description")).toString());
                    currentIssue.setOnSaleDate(getLongOrNullFromJSONObject(currentIssueJSON, "saledate"));

                    // In proofing mode every issue is marked free. Otherwise freeissue must read
                    // as "1"; a numeric 1 also qualifies, because getStringOrNullFromJSONObject
                    // returns it as "1".
                    if (MainActivity.proofingEnabled) {
                        // All issues free
                        currentIssue.setFreeIssue(true);
                    } else {
                        // Get from Feed
                        currentIssue.setFreeIssue("1".equals(getStringOrNullFromJSONObject(currentIssueJSON, "freeissue")));
                    }

                    // These flags are true only for the text "1" or the number 1. Values such as
                    // "0", "true", an absent key or JSON null all give false.
                    currentIssue.setHiddenIssue("1".equals(getStringOrNullFromJSONObject(currentIssueJSON, "hideissue")));
                    currentIssue.setPinchzoom("1".equals(getStringOrNullFromJSONObject(currentIssueJSON, "pinchzoom")));
                    // Orientation falls back to 0 when the key is absent or null.
                    currentIssue.setOrientation(getIntegerFromJSONObject(currentIssueJSON, "issueorientation"));
                    currentIssue.setMinClientVersion(getStringOrNullFromJSONObject(currentIssueJSON, "issueversion"));
                    currentIssue.setBackgroundColour(getStringOrNullFromJSONObject(currentIssueJSON, "backgroundcolour"));

                    boolean streamingIssue;
                    if (MainActivity.deviceType.equals("kindle")) {
                        streamingIssue = getBooleanFromJSONObject(currentIssueJSON, "hasstreamingissue");
                    } else {
                        streamingIssue = getBooleanFromJSONObject(currentIssueJSON, "hasstreamingissue");
                    }
                    currentIssue.setStreamingIssue(streamingIssue);
                    // A streaming issue keys its package Download on the streaming URL itself, and
                    // the row is re-flagged only when that URL changes, not on timestamps. An
                    // absent or empty URL leaves the existing package id as it was.
                    if (streamingIssue) {
                        String streamingURL = getStringOrNullFromJSONObject(currentIssueJSON, "streamingurl");
                        if (streamingURL != null && !streamingURL.isEmpty()) {
                            Long currentDownloadId = currentIssue.getIssuePackageId();
                            currentDownloadId = setDownloadObjectWithID(currentDownloadId, streamingURL);
                            // File Package Download
                            currentIssue.setIssuePackageId(currentDownloadId);

                        }
                    } else {

                        // File Package Download
                        JsonArray issuePackageJsonArray = getArrayOrNullFromJSONObject(currentIssueJSON, "filedownload");
                        // A non-streaming issue takes its package from the first filedownload
                        // entry. The empty target path together with immediateDownload false
                        // leaves it flagged for a later download.
                        if (issuePackageJsonArray != null) {
                            Long currentDownloadId = currentIssue.getIssuePackageId();
                            currentDownloadId = setDownloadObjectWithID(currentDownloadId, "", getStringOrNullFromJSONObject(issuePackageJsonArray.get(0).getAsJsonObject(), "filepath"), getStringOrNullFromJSONObject(issuePackageJsonArray.get(0).getAsJsonObject(), "filesize"), getLongOrNullFromJSONObject(issuePackageJsonArray.get(0).getAsJsonObject(), "timestamp"), false);
                            currentIssue.setIssuePackageId(currentDownloadId);
                        }

                    }

                    // Issue Cover Image
                    JsonArray coverImageJsonArray = getArrayOrNullFromJSONObject(currentIssueJSON, "coverimage");
                    // The cover image uses the same deferred pattern as the package. Reusing the
                    // issue's stored cover id means an unchanged timestamp leaves the row as it
                    // is.
                    if (coverImageJsonArray != null) {
                        Long currentDownloadId = currentIssue.getIssueCoverId();
                        currentDownloadId = setDownloadObjectWithID(currentDownloadId, "", getStringOrNullFromJSONObject(coverImageJsonArray.get(0).getAsJsonObject(), "filepath"), getStringOrNullFromJSONObject(coverImageJsonArray.get(0).getAsJsonObject(), "filesize"), getLongOrNullFromJSONObject(coverImageJsonArray.get(0).getAsJsonObject(), "timestamp"), false);
                        currentIssue.setIssueCoverId(currentDownloadId);
                    }

                    // Issue Screenshots
                    JsonArray issueScreenshotsJsonArray = getArrayOrNullFromJSONObject(currentIssueJSON, "issuescreenshots");
                    if (issueScreenshotsJsonArray != null) {
                        // Screenshots are keyed by this issue id and their array position, and
                        // each one is saved immediately, before the issue batch is written.
                        processIssueScreenshotsJSON(issueScreenshotsJsonArray, currentIssue.getIssueId());
                    }

                    // Add to list of issues to process
                    issues.add(currentIssue);

                }
            }
        }

        // Save all issues
        if (issues.size() > 0) {
            // Nothing is written when no entry had a positive issueid.
            OrmLiteIssueDAO.getInstance().saveIssuesToDB(issues);
        }
    }

    /**
     * Reads only the first entry of the issues array, updates or creates that single issue with
     * its title, layout fields and package download, then saves and returns it. It returns null
     * when the feed has no issues array. Unlike processIssuesJSON, it sets no billing, sale date,
     * free or hidden fields. An issueid is required here, and it must be positive for anything to
     * be saved.
     */
    public Issue processStandaloneIssuesJSON(JsonObject feedObject) {
        Issue currentIssue = null;
        // Get the issues array
        JsonArray issuesJsonArray = getArrayOrNullFromJSONObject(feedObject, "issues");
        if (issuesJsonArray != null) {
            // Get data out of JSON array
            JsonObject currentIssueJSON = issuesJsonArray.get(0).getAsJsonObject();
            Long issueId = getLongOrNullFromJSONObject(currentIssueJSON, "issueid");
            if (issueId > 0) {

                if (OrmLiteIssueDAO.getInstance().getIssue(issueId) != null) {
                    // Issue Exists
                    currentIssue = OrmLiteIssueDAO.getInstance().getIssue(issueId);
                } else {
                    // Create new Issue
                    currentIssue = new Issue();
                }

                // Set issue id
                currentIssue.setIssueId(issueId);

                // Set basic fields
                currentIssue.setTitle(getStringOrNullFromJSONObject(currentIssueJSON, "issuetitle"));

                currentIssue.setPinchzoom("1".equals(getStringOrNullFromJSONObject(currentIssueJSON, "pinchzoom")));

                currentIssue.setOrientation(getIntegerFromJSONObject(currentIssueJSON, "issueorientation"));

                currentIssue.setBackgroundColour(getStringOrNullFromJSONObject(currentIssueJSON, "backgroundcolour"));

                // File Package Download
                JsonArray issuePackageJsonArray = getArrayOrNullFromJSONObject(currentIssueJSON, "filedownload");
                if (issuePackageJsonArray != null) {
                    Long currentDownloadId = currentIssue.getIssuePackageId();
                    currentDownloadId = setDownloadObjectWithID(currentDownloadId, "", getStringOrNullFromJSONObject(issuePackageJsonArray.get(0).getAsJsonObject(), "filepath"), getStringOrNullFromJSONObject(issuePackageJsonArray.get(0).getAsJsonObject(), "filesize"), getLongOrNullFromJSONObject(issuePackageJsonArray.get(0).getAsJsonObject(), "timestamp"), false);
                    currentIssue.setIssuePackageId(currentDownloadId);
                }
            }
        }

        if (currentIssue != null) {
            // Save issue
            OrmLiteIssueDAO.getInstance().saveIssueToDB(currentIssue);
        }

        return currentIssue;
    }

    /**
     * Upserts one screenshot row per array element, keyed by issue id and the element's index,
     * which becomes imageDelta. Reusing an existing row keeps its Download id, so the file is
     * re-flagged only when the feed timestamp increases. Rows at indexes beyond the new array
     * length are not removed by this method.
     */
    public void processIssueScreenshotsJSON(JsonArray issueScreenshotsJsonArray, Long issueId) {
        // Loop through them
        if (issueScreenshotsJsonArray != null) {
            for (int x = 0; x < issueScreenshotsJsonArray.size(); x++) {
                JsonObject screenshotObjectJSON = issueScreenshotsJsonArray.get(x).getAsJsonObject();

                // Do we already have this screenshot?
                IssueScreenshot issueScreenshot;
                if (OrmLiteIssueScreenshotsDAO.getInstance().getIssueScreenshot(issueId, x) != null) {
                    // Issue screenshot already exists
                    issueScreenshot = OrmLiteIssueScreenshotsDAO.getInstance().getIssueScreenshot(issueId, x);
                } else {
                    // Create new screenshot
                    issueScreenshot = new IssueScreenshot();
                }

                // Set issue ID
                issueScreenshot.setIssueID(issueId);

                // Set image number
                issueScreenshot.setImageDelta(x);

                // Check if file exists or create a file object
                Long currentDownloadId = issueScreenshot.getFileId();
                // Screenshots get an empty target path and are only flagged for download, never
                // fetched here.
                currentDownloadId = setDownloadObjectWithID(currentDownloadId, "", getStringOrNullFromJSONObject(screenshotObjectJSON, "filepath"), getStringOrNullFromJSONObject(screenshotObjectJSON, "filesize"), getLongOrNullFromJSONObject(screenshotObjectJSON, "timestamp"), false);
                issueScreenshot.setFileId(currentDownloadId);

                // Save screenshot
                OrmLiteIssueScreenshotsDAO.getInstance().saveIssueScreenshotToDB(issueScreenshot);

            }
        }
    }

    /**
     * Builds carousel rows from the array and skips every item whose action contains "special".
     * Each kept item is downloaded immediately into the carousel directory, and all kept items are
     * saved in one batch at the end; nothing is saved when every item was skipped.
     */
    public void processCarouselMediaJSON(JsonArray carouselMediaJsonArray) {
        List<CarouselMedia> carouselMediaList = new ArrayList<CarouselMedia>();

        // Loop through them
        if (carouselMediaJsonArray != null) {
            for (int x = 0; x < carouselMediaJsonArray.size(); x++) {
                JsonObject currentCarouselMediaObject = carouselMediaJsonArray.get(x).getAsJsonObject();

                String action = getStringOrNullFromJSONObject(currentCarouselMediaObject, "action");

                // Every item must carry an action. Skipped items still use up an index, so deltas
                // follow feed positions: for the items image, special, image, the saved deltas are
                // 0 and 2.
                if (!action.contains("special")) {

                    // Do we already have this file?
                    CarouselMedia carouselMedia;
                    if (OrmLiteCarouselMediaDAO.getInstance().getCarouselMedia(x) != null) {
                        // Carousel media already exists
                        carouselMedia = OrmLiteCarouselMediaDAO.getInstance().getCarouselMedia(x);
                    } else {
                        // Create new carousel media
                        carouselMedia = new CarouselMedia();
                    }

                    // Set image number
                    carouselMedia.setDelta(x);

                    // Check if file exists or create a file object
                    Long currentDownloadId = carouselMedia.getFileId();

                    // Generate path for file
                    String randomFileName = String.format("/%d.jpg", System.currentTimeMillis());
                    // The file name is the current time in milliseconds appended to the carousel
                    // directory. A clock reading of 123456, for example, gives
                    // ".../carousel/123456.jpg".
                    String outputFilePath = FileHelper.getDownloadDirectory("carousel", MainActivity.proofingEnabled) + randomFileName;
                    currentDownloadId = setDownloadObjectWithID(currentDownloadId, outputFilePath, getStringOrNullFromJSONObject(currentCarouselMediaObject, "filepath"), getStringOrNullFromJSONObject(currentCarouselMediaObject, "filesize"), getLongOrNullFromJSONObject(currentCarouselMediaObject, "timestamp"), true);
                    carouselMedia.setFileId(currentDownloadId);

                    // Carousel link
                    carouselMedia.setLink(getStringOrNullFromJSONObject(currentCarouselMediaObject, "link"));

                    // Carousel Link Action Type
                    carouselMedia.setAction(action);

                    // Add to list
                    carouselMediaList.add(carouselMedia);
                }
            }
        }

        // Save all files
        if (carouselMediaList.size() > 0) {
            OrmLiteCarouselMediaDAO.getInstance().saveCarouselMedias(carouselMediaList);
        }

    }

    /**
     * Replaces the whole subscription table with the array's entries, using the array index as
     * both order and id. Entries without a productid are not saved, but they still use up their
     * index, so entries A, no sku, C are saved with ids 0 and 2. A null array leaves the table
     * untouched.
     */
    public void processSubscriptionsJSON(JsonArray subscriptionJSONArray) {

        if (subscriptionJSONArray != null) {
            // Remove existing subscriptions from db
            OrmLiteSubscriptionDAO.getInstance().deleteAllSubscriptions();

            // Loop through them
            for (int x = 0; x < subscriptionJSONArray.size(); x++) {
                JsonObject currentSubscriptionJSON = subscriptionJSONArray.get(x).getAsJsonObject();

                // create new subscription
                Subscription newSubscription = new Subscription();

                newSubscription.setSubscriptionOrder(x);
                newSubscription.setSubscriptionID((long) x);

                newSubscription.setSubscriptionSku(getStringOrNullFromJSONObject(currentSubscriptionJSON, "productid"));

                newSubscription.setSubscriptionTitle(getStringOrNullFromJSONObject(currentSubscriptionJSON, "buttontitle"));

                // Save
                if (newSubscription.getSubscriptionSku() != null) {
                    OrmLiteSubscriptionDAO.getInstance().saveSubscriptionToDB(newSubscription);
                }
            }

        }
    }

    /**
     * Reads the stream as UTF-8 line by line, trims each line and joins the lines without a
     * separator before parsing. It returns the root object, or null when reading fails or the root
     * is JSON null. Malformed text lets Gson's JsonSyntaxException reach the caller. The caller
     * owns the stream and must close it, because this method does not.
     */
    public JsonObject createJSONObject(InputStream jsonStream) {
        Log.v("IMCReader", "<><> JsonHelper.createJSONObject(InputStream inputStream)");
        JsonObject rootJsonObject = null;
        try {
            BufferedReader jsonReader = new BufferedReader(new InputStreamReader(jsonStream, "UTF-8"));

            StringBuilder jsonStringBuilder = new StringBuilder();

            String line;
            Log.v("IMCReader", "<><><> Starting Loop");
            while ((line = jsonReader.readLine()) != null) {
                jsonStringBuilder.append(line.trim());
            }
            Log.v("IMCReader", "<><><> Ending Loop");

            String jsonString = jsonStringBuilder.toString().trim();
            JsonElement jelem = new JsonParser().parse(jsonString);

            Log.v("IMCReader", "<><><> Creating Element");

            // The root must be a JSON object; an array or primitive root makes getAsJsonObject
            // throw.
            if (jelem != null && !jelem.isJsonNull()) {
                Log.v("IMCReader", "<><><> Element not null");
                rootJsonObject = jelem.getAsJsonObject();
            }

        } catch (IOException e) {
            Log.v("IMCReader", "<><><> Error");
            e.printStackTrace();
        }
        if(rootJsonObject != null) {
            Log.v("IMCReader", "<><><> json not null");
        }
        Log.v("IMCReader", "<><><> return");
        return rootJsonObject;
    }


    /**
     * Returns null for a null object, a missing key or JSON null. A value that is not an array
     * makes getAsJsonArray throw IllegalStateException, which is caught here and also yields null.
     */
    public static JsonArray getArrayOrNullFromJSONObject(JsonObject jsonObject, String key) {
        JsonArray returnValue = null;

        try {
            if (jsonObject != null && jsonObject.get(key) != null && !(jsonObject.get(key) instanceof JsonNull)) {
                returnValue = jsonObject.get(key).getAsJsonArray();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Returns 0 for a null object, a missing key or JSON null. Numeric strings are accepted too,
     * so "2.5" gives 2.5.
     */
    public static double getDoubleOrZeroFromJSONObject(JsonObject jsonObject, String key) {
        double returnValue = 0;

        try {
            if (jsonObject != null && jsonObject.get(key) != null && !(jsonObject.get(key) instanceof JsonNull)) {
                returnValue = jsonObject.get(key).getAsDouble();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return returnValue;
    }


    /**
     * Returns null for a null object, a missing key or JSON null, which lets callers tell "absent"
     * apart from 0. Both 42 and "42" give 42L.
     */
    public static Long getLongOrNullFromJSONObject(JsonObject jsonObject, String key) {
        Long returnValue = null;

        try {
            if (jsonObject != null && jsonObject.get(key) != null && !(jsonObject.get(key) instanceof JsonNull)) {
                returnValue = jsonObject.get(key).getAsLong();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Numbers come back as their text, so 1 becomes "1"; the "1".equals flag checks elsewhere rely
     * on this.
     */
    public static String getStringOrNullFromJSONObject(JsonObject jsonObject, String key) {
        String returnValue = null;

        try {
            if (jsonObject != null && jsonObject.get(key) != null && !(jsonObject.get(key) instanceof JsonNull)) {
                returnValue = jsonObject.get(key).getAsString();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Falls back to 0 instead of null, so callers cannot tell an absent key from an explicit 0.
     */
    public static Integer getIntegerFromJSONObject(JsonObject jsonObject, String key) {
        Integer returnValue = 0;

        try {
            if (jsonObject != null && jsonObject.get(key) != null && !(jsonObject.get(key) instanceof JsonNull)) {
                returnValue = jsonObject.get(key).getAsInt();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Returns true only when the value reads as the integer 1. A value of 0, 2, an absent key or
     * JSON null gives false, and the string "1" also counts because Gson parses numeric strings.
     */
    public static boolean getBooleanFromJSONObject(JsonObject jsonObject, String key) {
        boolean returnValue = false;

        try {
            if (jsonObject != null && jsonObject.get(key) != null && !(jsonObject.get(key) instanceof JsonNull)) {
                returnValue = (jsonObject.get(key).getAsInt() == 1) ? true : false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return returnValue;
    }




    /**
     * Takes a directory path, opens whichever JSON file FileHelper.getFirstJsonPathFromDir returns
     * for it and parses that file. A missing file gives null. The stream is closed in the finally
     * block because createJSONObject leaves it open.
     */
    public JsonObject getJsonObjectFromPath(String path) {
        JsonObject returnValue = null;

        InputStream is = null;

        try {
            is = new FileInputStream(new File(FileHelper.getFirstJsonPathFromDir(path)));

            returnValue = createJSONObject(is);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {

            // close InputStream
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return returnValue;
    }

    /**
     * Works like getJsonObjectFromPath, except that the path names the JSON file itself. A null
     * path or a missing file gives null, and a missing file also logs the path.
     */
    public JsonObject getJsonObjectFromJsonPath(String path) {
        JsonObject returnValue = null;
        if(path != null) {
            InputStream is = null;

            try {
                is = new FileInputStream(new File(path));

                returnValue = createJSONObject(is);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.v("IMCReader", path);
            } finally {

                // close InputStream
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return returnValue;
    }


    /**
     * Builds the issue's Section, Stack and Page tree from its manifest and returns the same Issue
     * after setting its file version, global switches and custom interfaces. Sections, stacks,
     * pages and orientation entries are JSON objects keyed "0", "1" and so on. They are read by
     * counting the keys and fetching each index, so the keys must run consecutively from 0. The
     * device orientation at the moment of the call decides which page data is read, so the
     * resulting tree matches that orientation only.
     */
    public Issue processIssueManifest(Context context, Issue issue, JsonObject issueManifest) {
        Log.v("IMCReader","<><><><>processIssueManifest Start");
        //Issue package file version
        issue.setFileVersion(getLongOrNullFromJSONObject(issueManifest, "fileVersion"));

        // Global Settings
        issue.setScrubberEnabled(!getBooleanFromJSONObject(issueManifest, "globalDisableScrubber"));
        issue.setScrollingEnabled(!getBooleanFromJSONObject(issueManifest, "globalDisableScrolling"));
        issue.setNavigationEnabled(!getBooleanFromJSONObject(issueManifest, "globalDisableNavigation"));

        // Custom interfaces
        if (issueManifest.get("customInterface") != null && !issueManifest.get("customInterface").isJsonNull()) {
            JsonObject customInterfacesArray = issueManifest.get("customInterface").getAsJsonObject();
            HashMap<String, String>  issueCustomInterfaces = new HashMap<String, String>();
            for(Map.Entry<String, JsonElement> indexedElement: customInterfacesArray.entrySet()) {
                JsonObject customInterfaceObject = indexedElement.getValue().getAsJsonObject();
                issueCustomInterfaces.put(indexedElement.getKey(), customInterfaceObject.get("path").getAsString());
            }
            issue.setCustomInterfaces(issueCustomInterfaces);
        }
        //Landscape and Portrait count
        int portraitCount = -1;
        int landscapeCount = -1;

        //Sections
        JsonObject sectionJSONObject = issueManifest.get("sections").getAsJsonObject();
        List<Section> sections = new ArrayList<Section>();
        // Sections are numbered 0, 1, 2 and so on in manifest order, independently of the
        // sectionId the manifest supplies.
        Long sectionPID = 0L;

        Log.v("IMCReader","<><><><>Sections Start Start");

        int counter = sectionJSONObject.entrySet().size();
        for (int i = 0; i < counter; i++) {
            JsonObject currentSectionJSON = sectionJSONObject.get(String.valueOf(i)).getAsJsonObject();

            //Get Section
            Section currentSection = new Section();
            currentSection.setId(sectionPID);
            currentSection.setSectionId(getLongOrNullFromJSONObject(currentSectionJSON, "sectionId"));
            currentSection.setTitle(getStringOrNullFromJSONObject(currentSectionJSON, "title"));
            currentSection.setDescription(getStringOrNullFromJSONObject(currentSectionJSON, "description"));
            currentSection.setOrientation(getIntegerFromJSONObject(currentSectionJSON, "orientationMode"));

            String leftRightOrientation;

            // Spread sections are read from portrait data even in landscape
            if (SupportUtilities.isLandscape(context)) {
                if (currentSection.getOrientation() == Section.ORIENTATION_SPREAD) {
                    leftRightOrientation = "portrait";
                } else {
                    leftRightOrientation = "landscape";
                }
            } else {
                leftRightOrientation = "portrait";
            }

            //Stack
            JsonObject stackJSONObject = currentSectionJSON.get("stacks").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = stackJSONObject.entrySet();
            List<Stack> stacks = new ArrayList<Stack>();
            // Stack ids restart at 0 in each section.
            Long stackPID = 0L;

            boolean isLandscape = false;
            int stackCounter = entrySet.size();

            Log.v("IMCReader","<><><><>Key Counter Start Start");

            for (int j = 0; j < stackCounter; j++) {
                JsonObject currentStackJSON = stackJSONObject.get("" + j).getAsJsonObject();

                Stack currentStack = new Stack();
                currentStack.setId(stackPID);
                // Both the stackId and stackid spellings are accepted, and stackId wins when both
                // are present.
                if (getLongOrNullFromJSONObject(currentStackJSON, "stackId") != null) {
                    currentStack.setStackId(getLongOrNullFromJSONObject(currentStackJSON, "stackId"));
                } else {
                    currentStack.setStackId(getLongOrNullFromJSONObject(currentStackJSON, "stackid"));
                }
                currentStack.setLeftPage(getBooleanFromJSONObject(currentStackJSON, "leftPage"));

                boolean forInteractive = false;

                //Count Calculation
                if (currentSection.getOrientation() == Section.ORIENTATION_SPREAD) {

                    portraitCount += 1;

                    if (currentStack.isLeftPage() == true || j == 0 || isLandscape == true) {
                        landscapeCount += 1;
                        isLandscape = false;
                    }

                } else {
                    // Any other section advances both counters by one per stack and marks its
                    // pages as interactive.
                    portraitCount += 1;
                    landscapeCount += 1;
                    isLandscape = true;
                    forInteractive = true;
                }


                //Page
                JsonObject pageJSONObject = currentStackJSON.get("pages").getAsJsonObject();
                List<Page> pages = new ArrayList<Page>();

                int pageCounter = pageJSONObject.entrySet().size();

                Log.v("IMCReader","<><><><>Key Page Start Start");

                for (int k = 0; k < pageCounter; k++) {
                    JsonObject currentPageJSON = pageJSONObject.get(String.valueOf(k)).getAsJsonObject();

                    JsonObject pageOrientationJSONObject;

                    // A page that has data for the chosen orientation yields one Page per entry in
                    // that data. Otherwise a rotate page is built, but only when the opposite
                    // orientation exists; a page with neither adds nothing.
                    if (currentPageJSON.get(leftRightOrientation) != null) {
                        // Set Page Orientation
                        pageOrientationJSONObject = currentPageJSON.get(leftRightOrientation).getAsJsonObject();

                        int orientationCounter = pageOrientationJSONObject.entrySet().size();

                        for (int l = 0; l < orientationCounter; l++) {
                            JsonObject currentPageOrientationJSON = pageOrientationJSONObject.get(String.valueOf(l)).getAsJsonObject();

                            Log.v("IMCReader", "[][] " + currentPageOrientationJSON.toString());

                            // Create new page object
                            Page currentPage = new Page();

                            // Add refs for db row and page to stack
                            currentPage.setId(getLongOrNullFromJSONObject(currentPageOrientationJSON, "pageId"));

                            // Set page orientation
                            currentPage.setPageOrientation(leftRightOrientation);

                            // Page order
                            currentPage.setPageOrder(l);

                            // Set background Colour
                            currentPage.setBackgroundColor(getStringOrNullFromJSONObject(currentPageOrientationJSON, "backgroundColor"));

                            // Store Custom Interface identifier
                            currentPage.setCustomInterfaceIdentifier(getStringOrNullFromJSONObject(currentPageOrientationJSON, "showCI"));


                            // Background and object paths
                            currentPage.setBackgroundPath(getStringOrNullFromJSONObject(currentPageOrientationJSON, "backgroundSrc"));
                            currentPage.setBackgroundType(getStringOrNullFromJSONObject(currentPageOrientationJSON, "backgroundType"));
                            currentPage.setObjectPath(getStringOrNullFromJSONObject(currentPageOrientationJSON, "objectPath"));

                            // Store links
                            Download download = OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId());
                            if (currentPage.getObjectPath() != null && !currentPage.getObjectPath().isEmpty() && download != null &&
                                    download.getDownloadedPath() != null) {
                                currentPage.setLinks(getObjectLinks(download.getDownloadedPath() + "/" + currentPage.getObjectPath()));
                            }

                            // Preview Path
                            currentPage.setPreviewPath(getStringOrNullFromJSONObject(currentPageOrientationJSON, "previewPath"));

                            // Thumbnail Path
                            currentPage.setThumbPath(getStringOrNullFromJSONObject(currentPageOrientationJSON, "thumbPath"));

                            // Page Scrolling
                            currentPage.setPagingEnabled(getIntegerFromJSONObject(currentPageOrientationJSON, "pagingEnabled"));

                            // Set page width and page height
                            currentPage.setWidth(getLongOrNullFromJSONObject(currentPageOrientationJSON, "width").intValue());
                            currentPage.setHeight(getLongOrNullFromJSONObject(currentPageOrientationJSON, "height").intValue());

                            // Set Position Value
                            currentPage.setPortraitPosition(portraitCount);
                            currentPage.setLandscapePosition(landscapeCount);

                            // Set Interactive
                            currentPage.setIsInteractive(forInteractive);

                            // Add in order to pages
                            pages.add(currentPage);
                        }
                    } else {

                        String rotateOrientation;

                        // Picks the opposite orientation, so landscape looks for "portrait" data
                        // and portrait looks for "landscape" data.
                        if (leftRightOrientation.equals("landscape")) {
                            rotateOrientation = "portrait";
                        } else {
                            rotateOrientation = "landscape";
                        }

                        if (currentPageJSON.get(rotateOrientation) != null) {
                            // Set Page Orientation
                            pageOrientationJSONObject = currentPageJSON.get(rotateOrientation).getAsJsonObject();

                            // The rotate page takes the pageId of the first entry in the other
                            // orientation, while its own orientation is set to the one currently
                            // in use.
                            Long pageId = pageOrientationJSONObject.get(String.valueOf(0)).getAsJsonObject().get("pageId").getAsLong();
                            // Create new page object
                            Page currentPage = getRotatePageForOrientation(context, leftRightOrientation);

                            // Add refs for db row and page to stack
                            currentPage.setId(pageId);

                            // Set Position Value
                            currentPage.setPortraitPosition(portraitCount);
                            currentPage.setLandscapePosition(landscapeCount);

                            // Set Interactive
                            currentPage.setIsInteractive(forInteractive);

                            // Add in order to pages
                            pages.add(currentPage);

                        }
                    }
                }

                Log.v("IMCReader","<><><><>Key Page End End");

                currentStack.setPages(pages);

                stacks.add(currentStack);

                stackPID += 1;
            }

            Log.v("IMCReader","<><><><>Key Counter End End");


            // Stacks are ordered by Stack's natural ordering, not by the order of the manifest
            // keys.
            Collections.sort(stacks);

            currentSection.setStacks(stacks);

            sections.add(currentSection);

            sectionPID += 1;
        }

        Log.v("IMCReader","<><><><>Sections End End");

        // Sections are likewise ordered by Section's natural ordering before they are attached to
        // the issue.
        Collections.sort(sections);

        issue.setSections(sections);

        Log.v("IMCReader","<><><><>processIssueManifest End");

        return issue;
    }

    /**
     * Builds a page whose background type is "rotate", with literal path names, a light grey
     * background, no object path and id 0. The caller then overwrites the id and positions.
     */
    private Page getRotatePageForOrientation(Context context, String rotateOrientation) {
        Page currentFrontPage = new Page();
        currentFrontPage.setId(0L);

        // Set page orientation
        currentFrontPage.setPageOrientation(rotateOrientation);

        // Set background colour
        currentFrontPage.setBackgroundColor("#ededed");

        // Store placeholder paths
        currentFrontPage.setBackgroundPath("backgroundPath");
        currentFrontPage.setBackgroundType("rotate");
        currentFrontPage.setObjectPath(null);
        currentFrontPage.setPreviewPath("previewPath");
        currentFrontPage.setThumbPath("thumbPath");

        // Set page width and height
        currentFrontPage.setWidth(SupportUtilities.getScreenWidth(context));
        // The size is the screen size at the moment of the call, as reported by SupportUtilities.
        currentFrontPage.setHeight(SupportUtilities.getScreenHeight(context));

        return currentFrontPage;
    }


    /**
     * Reads a page's objects file and turns its navigation and hyperlink entries into MuPDF link
     * rectangles. Other types are ignored, and a missing file gives an empty list.
     */
    private List<LinkInfo> getObjectLinks(String fullPath) {
        List<LinkInfo> linkInfoList = new ArrayList<LinkInfo>();

        // A path ending in json is cut back to its directory, because getJsonObjectFromPath
        // expects a directory: "/x/p1/objects.json" becomes "/x/p1/".
        if (fullPath.endsWith("json")) {
            String [] pathArray = fullPath.split("/");
            String fileName = pathArray[pathArray.length - 1];
            fullPath = fullPath.replace(fileName, "");
        }

        JsonObject manifestObjectsJson = getJsonObjectFromPath(fullPath);

        if (manifestObjectsJson != null) {
            JsonObject objectsJson = manifestObjectsJson.getAsJsonObject("objects");

            for (Map.Entry<String, JsonElement> jsonElement : objectsJson.entrySet()) {
                // Get each object by looping through
                JsonObject jsonObject = jsonElement.getValue().getAsJsonObject();

                String objectType = getStringOrNullFromJSONObject(jsonObject, "type");

                float objectLeft = (float)getDoubleOrZeroFromJSONObject(jsonObject, "objectLeft");
                float objectTop = (float)getDoubleOrZeroFromJSONObject(jsonObject, "objectTop");
                float objectWidth = (float)getDoubleOrZeroFromJSONObject(jsonObject, "objectWidth");
                float objectHeight = (float)getDoubleOrZeroFromJSONObject(jsonObject, "objectHeight");

                // Every object must carry a type, while missing geometry falls back to 0.
                // Rectangles are left, top, right, bottom, so objectLeft 10, objectTop 20, width
                // 100 and height 50 give (10, 20, 110, 70).
                if (objectType.equalsIgnoreCase("navigation")) {
                    // A navigation link targets the stackorder value, which every navigation
                    // object must supply.
                    int linkedPageId = getLongOrNullFromJSONObject(jsonObject, "stackorder").intValue();
                    LinkInfoInternal linkInfoInternal = new LinkInfoInternal(objectLeft, objectTop, (objectLeft + objectWidth), (objectTop + objectHeight), linkedPageId);
                    linkInfoList.add(linkInfoInternal);
                } else if (objectType.equalsIgnoreCase("hyperlink")) {
                    String objectUrl = getStringOrNullFromJSONObject(jsonObject, "url");
                    LinkInfoExternal linkInfoExternal = new LinkInfoExternal(objectLeft, objectTop,  (objectLeft + objectWidth), (objectTop + objectHeight), objectUrl);
                    linkInfoList.add(linkInfoExternal);
                }
            }
        }

        return linkInfoList;
    }

    /**
     * Loads the objects file at an exact file path and hands its objects map to the JsonObject
     * overload. A missing file or a missing objects key gives an empty list, never null.
     */
    public ArrayList<InteractiveObject> getObjects(Context context, String fullPath, PDFPatch viewPatch) {
        JsonObject manifestObjectsJson = getJsonObjectFromJsonPath(fullPath);

        if (manifestObjectsJson != null && !manifestObjectsJson.isJsonNull()) {
            JsonObject objectsJson = manifestObjectsJson.getAsJsonObject("objects");
            if (objectsJson != null && !objectsJson.isJsonNull()) {
                return getObjects(context, objectsJson, viewPatch);
            }
        }

        return new ArrayList<InteractiveObject>();
    }

    /**
     * Creates one renderer object per entry in the objects map, choosing the class from the
     * entry's type. Each object receives its JSON through setObjectJson and then initWithPatch
     * with the shared patch, in that order. The result follows the map's entry order, and entries
     * of unknown types are left out.
     */
    public ArrayList<InteractiveObject> getObjects(Context context, JsonObject objectsJson, PDFPatch viewPatch) {
        ArrayList<InteractiveObject> objects = new ArrayList<InteractiveObject>();

        if (objectsJson != null && !objectsJson.isJsonNull()) {
            for (Map.Entry<String, JsonElement> jsonElement : objectsJson.entrySet()) {
                if (jsonElement != null) {

                    // Get each object by looping through
                    JsonObject jsonObject = jsonElement.getValue().getAsJsonObject();

                    if (jsonObject != null) {
                        // Every entry must have a type. Double quotes are stripped before
                        // comparing, and all types match case-sensitively except inappgame, which
                        // is lower-cased first; so "InAppGame" matches but "HtmlWidget" does not.
                        if (jsonObject.get("type").getAsString().replace("\"", "").equals("box")) {
                            BoxObject boxObject = new BoxObject(context);
                            boxObject.setObjectJson(jsonObject);
                            boxObject.initWithPatch(viewPatch);
                            objects.add(boxObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").equals("pdf") ||
                                jsonObject.get("type").getAsString().replace("\"", "").equals("png") ||
                                jsonObject.get("type").getAsString().replace("\"", "").equals("jpg") ||
                                jsonObject.get("type").getAsString().replace("\"", "").equals("jpeg")) {
                            ImageObject imageObject = new ImageObject(context);
                            imageObject.setObjectJson(jsonObject);
                            imageObject.initWithPatch(viewPatch);
                            objects.add(imageObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").equals("navigation") ||
                                jsonObject.get("type").getAsString().replace("\"", "").equals("hyperlink")) {
                            // The navigation and hyperlink types share the NavigationObject class.
                            NavigationObject navigationObject = new NavigationObject(context);
                            navigationObject.setObjectJson(jsonObject);
                            navigationObject.initWithPatch(viewPatch);
                            objects.add(navigationObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").equals("video")) {
                            VideoObject videoObject = new VideoObject(context);
                            videoObject.setObjectJson(jsonObject);
                            videoObject.initWithPatch(viewPatch);
                            objects.add(videoObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").equals("audio")) {
                            AudioObject audioObject = new AudioObject(context);
                            audioObject.setObjectJson(jsonObject);
                            audioObject.initWithPatch(viewPatch);
                            objects.add(audioObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").equals("gallery")) {
                            GalleryObject galleryObject = new GalleryObject(context);
                            galleryObject.setObjectJson(jsonObject);
                            galleryObject.initWithPatch(viewPatch);
                            objects.add(galleryObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").equals("360")) {
                            RotatingImageObject rotatingImageObject = new RotatingImageObject(context);
                            rotatingImageObject.setObjectJson(jsonObject);
                            rotatingImageObject.initWithPatch(viewPatch);
                            objects.add(rotatingImageObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").equals("panZoom")) {
                            PanZoomObject panZoomObject = new PanZoomObject(context);
                            panZoomObject.setObjectJson(jsonObject);
                            panZoomObject.initWithPatch(viewPatch);
                            objects.add(panZoomObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").equals("scrollingpdf")) {
                            ScrollingPDFObject scrollingPDFObject = new ScrollingPDFObject(context);
                            scrollingPDFObject.setObjectJson(jsonObject);
                            scrollingPDFObject.initWithPatch(viewPatch);
                            objects.add(scrollingPDFObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").equals("panorama")) {
                            PanoramaObject panoramaObject = new PanoramaObject(context);
                            panoramaObject.setObjectJson(jsonObject);
                            panoramaObject.initWithPatch(viewPatch);
                            objects.add(panoramaObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").equals("mapView")) {
                            MapObject mapObject = new MapObject(context);
                            mapObject.setObjectJson(jsonObject);
                            mapObject.initWithPatch(viewPatch);
                            objects.add(mapObject);
                        } else if (jsonObject.get("type").getAsString().replace("\"", "").toLowerCase().equals("inappgame") ||
                                jsonObject.get("type").getAsString().replace("\"", "").equals("htmlwidget")) {

                            // isEjecta must be exactly 1 to choose CrossWalkObject; an absent key,
                            // JSON null or any other number selects HTMLObject.
                            if (jsonObject.get("isEjecta") != null && !jsonObject.get("isEjecta").isJsonNull() &&
                                    (jsonObject.get("isEjecta").getAsInt() == 1)) {
                                CrossWalkObject crossWalkObject = new CrossWalkObject(context);
                                crossWalkObject.setObjectJson(jsonObject);
                                crossWalkObject.initWithPatch(viewPatch);
                                objects.add(crossWalkObject);
                            } else {
                                HTMLObject htmlObject = new HTMLObject(context);
                                htmlObject.setObjectJson(jsonObject);
                                htmlObject.initWithPatch(viewPatch);
                                objects.add(htmlObject);
                            }
                        }
                    }
                }
            }
        }

        return objects;
    }

    /***************************************************************
     * PRIVATE METHODS
     ***************************************************************/

    private void downloadFileFromFeed(String fileURL, String destinationPath) {
        // Fetches the URL on the calling thread, decodes the content as a bitmap and writes it to
        // destinationPath as PNG. Content that does not decode gives a null bitmap, and then no
        // file is written. IO errors are only logged, leaving any earlier file at the path in
        // place.
        try {
            URL bitmapUrl = new URL(fileURL);
            InputStream bitmapStream = (InputStream) bitmapUrl.getContent();
            Bitmap currentBitmapImage = BitmapFactory.decodeStream(bitmapStream);
            bitmapStream.close();
            if (currentBitmapImage != null) {
                final FileOutputStream fos = new FileOutputStream(destinationPath);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect; the saved file is PNG
                // whatever the source format was.
                currentBitmapImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bitmapFile = baos.toByteArray();
                fos.write(bitmapFile);
                fos.flush();
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Long setDownloadObject(String targetPath, String fileURL, String fileSize, Long fileTimestamp, boolean immediateDownload) {
        Download currentDownload = new Download();

        currentDownload.setDownloadedPath(targetPath);
        currentDownload.setUrlPath(fileURL);
        currentDownload.setDownloadSize(fileSize);
        currentDownload.setUrlTimestamp(fileTimestamp);

        if (immediateDownload) {
            downloadFileFromFeed(fileURL, targetPath);
            currentDownload.setDownloadedTimestamp(fileTimestamp);
            currentDownload.setToDownload(false);
        } else {
            currentDownload.setDownloadedTimestamp(fileTimestamp);
            currentDownload.setUrlTimestamp(fileTimestamp);
            currentDownload.setToDownload(true);
        }

        return OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(currentDownload);
    }

    /**
     * Used for streaming URLs: the URL serves as both target path and source, no size is recorded,
     * and the timestamp is the current time in seconds. An existing row changes only when the URL
     * differs from the stored one, and is then flagged for download with the new timestamp.
     */
    private Long setDownloadObjectWithID(Long currentDownloadId, String fileURL) {
        // Milliseconds are divided down to whole seconds, so 1234567 ms becomes 1234 s.
        Long newTimestamp = System.currentTimeMillis() / 1000;

        if (currentDownloadId == null) {
            currentDownloadId = setDownloadObject(fileURL, fileURL, null, newTimestamp, false);
        } else {
            Download currentDownload = OrmLiteDownloadDAO.getInstance().getDownload(currentDownloadId);
            if (currentDownload != null) {
                // Check if path has changed, in which case we download again
                if (!fileURL.equals(currentDownload.getUrlPath())) {
                    currentDownload.setUrlPath(fileURL);
                    currentDownload.setUrlTimestamp(newTimestamp);
                    currentDownload.setToDownload(true);
                }
            }
            // The row is saved back even when the URL is unchanged, and the DAO's returned id
            // replaces the caller's.
            currentDownloadId = OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(currentDownload);
        }

        return currentDownloadId;
    }

    /**
     * Upserts a Download row by id. A null id creates a row through setDownloadObject. An existing
     * row is updated only when the feed timestamp is strictly newer than its stored URL timestamp:
     * a stored 1000 with a feed value of 1200 updates path, URL, size and timestamp, while a feed
     * value of 1000 or 900 leaves the row as it is. When an id exists, fileTimestamp must not be
     * null.
     */
    private Long setDownloadObjectWithID(Long currentDownloadId, String targetPath, String fileURL, String fileSize, Long fileTimestamp, boolean immediateDownload) {
        if (currentDownloadId == null) {
            // Create new download object
            currentDownloadId = setDownloadObject(targetPath, fileURL, fileSize, fileTimestamp, immediateDownload);
        } else {
            // If file already exists in DB
            Download currentDownload = OrmLiteDownloadDAO.getInstance().getDownload(currentDownloadId);
            if (currentDownload != null) {
                // And its timestamp has changed
                if (fileTimestamp > currentDownload.getUrlTimestamp()) {
                    // Set URL, filesize and timestamp and request a set download object
                    currentDownload.setDownloadedPath(targetPath);
                    currentDownload.setUrlPath(fileURL);
                    currentDownload.setDownloadSize(fileSize);
                    currentDownload.setUrlTimestamp(fileTimestamp);
                    if (immediateDownload) {
                        // Download file immediately
                        downloadFileFromFeed(fileURL, targetPath);
                        currentDownload.setDownloadedTimestamp(fileTimestamp);
                        currentDownload.setToDownload(false);
                    } else {
                        // Just set to download
                        currentDownload.setToDownload(true);
                    }
                }
            }
            // The row is saved whether or not it changed; callers store the returned id back into
            // their preference or entity.
            currentDownloadId = OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(currentDownload);
        }

        return currentDownloadId;
    }

}
