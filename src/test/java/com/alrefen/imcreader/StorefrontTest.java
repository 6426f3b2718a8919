/*
 * Tests the storefront that the publisher feed builds. It covers what the Issues tab lists after
 * launch, offline starts from the cache, issue buttons and carousel actions, See Inside, the timed
 * feed reload, JsonHelper's parsing of each feed part, the preference, download and issue DAOs,
 * and a database upgrade. Each test first launches MainActivity through Host so the feed has
 * filled the database. Later checks read the DAOs directly or the host's screen dump. The private
 * helpers climb from a title's view up to its issue row, read that row's button text, or tap its
 * cover.
 */
package com.alrefen.imcreader;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.alrefen.imcreader.data.CarouselMedia;
import com.alrefen.imcreader.data.DatabaseHelper;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteCarouselMediaDAO;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.objects.TogglableViewPager;
import com.alrefen.imcreader.start.Host;
import com.alrefen.imcreader.storefront.IssuesCarousel;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorefrontTest {

    @Test
    public void startEndsOnIssuesTabListingTheVisibleIssues() {
        Host host = Host.launch(MainActivity.class, null).settle();
        MainActivity activity = (MainActivity) host.activity();
        assertEquals(MainActivity.ISSUES_TAB, ((TogglableViewPager) activity.findViewById(R.id.fragmentContainer)).getCurrentItem());
        for (String title : new String[] {"Free Sample", "Streaming Edition", "Premium Issue", "Reader Sample"}) {
            assertNotNull(title, host.find(title));
        }
        // Archive Special must not be listed; only visible issues appear on the tab.
        assertNull(host.find("Archive Special"));
        // The feed yields two subscriptions, four carousel media and a stored subscribe_page_file
        // value.
        assertEquals(2, OrmLiteSubscriptionDAO.getInstance().getAllSubscriptions().size());
        assertEquals(4, OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia().size());
        assertNotNull(OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("subscribe_page_file"));
        // the next start's splash takes the feed's colour and image
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(0xff1f4e79, ((ColorDrawable) next.findViewById(R.id.splash_screen_view).getBackground()).getColor());
        assertNotNull(((ImageView) next.findViewById(R.id.splash_screen_image)).getDrawable());
    }

    @Test
    public void withoutFeedTheCachedIssuesShowElseTheErrorScreenRetries() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored later in the test.
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, the first launch has neither a feed nor a cache. Retry keeps
        // showing "No internet connection" for as long as the device stays offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        Host host = Host.launch(MainActivity.class, null).settle();
        host.run("tap:Retry");
        assertTrue(host.screen(), host.screen().contains("No internet connection"));
        shadowOf(manager).setActiveNetworkInfo(online);
        host.run("tap:Retry");
        // After going online, the test waits up to ten one-second steps for the feed to list
        // Premium Issue.
        for (int second = 0; second < 10 && host.find("Premium Issue") == null; second++) {
            host.run("wait:1");
        }
        assertNotNull(host.screen(), host.find("Premium Issue"));
        shadowOf(manager).setActiveNetworkInfo(null);
        // This third launch, offline, must list the issues cached by the load before it.
        Host offline = Host.launch(MainActivity.class, null).settle();
        assertNotNull(offline.screen(), offline.find("Premium Issue"));
    }

    @Test
    public void issuesTabButtonsSayWhatATapDoes() {
        Host host = Host.launch(MainActivity.class, null).settle();
        assertEquals("Buy $1.99", button(host, "Premium Issue"));
        assertEquals("Download", button(host, "Free Sample"));
        // the carousel, flipped to its page of issue 101 and back, follows the download too
        host.run("wait:2");
        // Right, right, left leaves the carousel on page 1, after building pages 0 to 2.
        for (int arrow : new int[] {R.id.carouselRightArrowWrapper, R.id.carouselRightArrowWrapper, R.id.carouselLeftArrowWrapper}) {
            host.activity().findViewById(arrow).performClick();
            host.settle();
        }
        row(host, "Free Sample").findViewById(R.id.issueItemButton).performClick();
        host.settle();
        assertEquals("View", button(host, "Free Sample"));
        ArrayList<View> view = new ArrayList<>();
        host.activity().findViewById(R.id.carouselViewPager).findViewsWithText(view, "View", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one carousel view reads View, so the carousel page follows the row's download.
        assertEquals(1, view.size());
    }

    @Test
    public void carouselArrowsFlipAndEachPageRunsItsAction() {
        Host host = Host.launch(MainActivity.class, null).settle();
        host.run("wait:2");
        ViewPager pager = (ViewPager) host.activity().findViewById(R.id.carouselViewPager);
        // The pager holds one page for each of the four carousel media.
        assertEquals(4, pager.getAdapter().getCount());
        host.activity().findViewById(R.id.carouselRightArrowWrapper).performClick();
        host.settle();
        assertEquals(1, pager.getCurrentItem());
        host.activity().findViewById(R.id.carouselLeftArrowWrapper).performClick();
        host.settle();
        assertEquals(0, pager.getCurrentItem());
        // Purchases are unpaid here, so Buy ends in the Purchase failed alert.
        host.run("tap:Buy $1.99");
        assertTrue(host.screen(), host.screen().contains("Purchase failed"));
        // More Info opens SeeInside for Free Sample.
        host.run("tap:Close;tap:More Info");
        assertTrue(host.screen(), host.screen().startsWith("[SeeInside]") && host.find("Free Sample") != null);
        host.run("back");
        host.activity().findViewById(R.id.carouselRightArrowWrapper).performClick();
        host.activity().findViewById(R.id.carouselRightArrowWrapper).performClick();
        host.settle();
        // the carousel's Subscribe buys the plan (the tab of the same name only switches tabs)
        ArrayList<View> subscribe = new ArrayList<>();
        host.activity().findViewById(R.id.carouselViewPager).findViewsWithText(subscribe, "Subscribe", View.FIND_VIEWS_WITH_TEXT);
        // The search is limited to carouselViewPager, so the first match is the carousel's own
        // button. Unpaid, it fails just as Buy does.
        subscribe.get(0).performClick();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("Purchase failed"));
        host.run("tap:Close");
        // Each media whose action is "url" is clicked through the view tagged with its id. The
        // activity's url extra must then end in morefromus.html?publication=1.
        for (CarouselMedia media : OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia()) {
            if ("url".equals(media.getAction())) {
                host.activity().findViewById(R.id.carouselViewPager).findViewWithTag(media.getId()).performClick();
            }
        }
        host.settle();
        assertTrue(host.screen(), host.activity().getIntent().getStringExtra("url").endsWith("morefromus.html?publication=1"));
    }

    @Test
    public void seeInsideShowsTheIssueAndItsButtonIsCarriedOutByTheIssuesTab() {
        Host host = Host.launch(MainActivity.class, null).settle();
        cover(host, "Premium Issue");
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("[SeeInside]") && screen.contains("Premium Issue") && screen.contains("Buy $1.99"));
        // Splitting on a text that occurs n times gives n+1 pieces, so length - 1 counts two
        // images of 169x222. Trailing empty pieces are dropped, so an image at the very end of the
        // dump would not be counted.
        assertEquals(2, screen.split("image 169x222").length - 1);
        host.run("tap:Buy $1.99");
        // Buy in See Inside returns to MainActivity, where the purchase runs and fails because
        // nothing is paid.
        assertTrue(host.screen(), host.screen().startsWith("[MainActivity]") && host.screen().contains("Purchase failed"));
        host.run("tap:Close");
        cover(host, "Free Sample");
        // Download from See Inside completes the download, and reopening the issue then offers
        // View.
        host.run("tap:Download");
        assertTrue(OrmLiteIssueDAO.getInstance().getIssue(101L).getDownloaded());
        cover(host, "Free Sample");
        assertNotNull(host.find("View"));
    }

    @Test
    public void openStorefrontReloadsTheFeedEachIntervalAndKeepsItsIssuesWhenTheServerIsDown() {
        Host host = Host.launch(MainActivity.class, null).settle();
        // Counts the feed loads made so far. Advancing 29 brings no reload, one more brings the
        // first reload, and each further 30 brings one more.
        int loads = Host.server().received("/feed.json").size();
        host.run("later:29");
        assertEquals(loads, Host.server().received("/feed.json").size());
        host.run("later:1");
        assertEquals(loads + 1, Host.server().received("/feed.json").size());
        host.run("later:30");
        assertEquals(loads + 2, Host.server().received("/feed.json").size());
        // With the server stopped, the failed reload must still leave the listed issues on screen.
        Host.server().stop();
        host.run("later:30");
        assertNotNull(host.screen(), host.find("Premium Issue"));
    }

    @Test
    public void feedParsingReplacesCarouselAndSubscriptionsAndHidesIssues() {
        Host.launch(MainActivity.class, null).settle();
        String base = Host.server().baseUrl();
        JsonHelper helper = new JsonHelper();
        // Three media are given with the actions buy, special and url; only buy and url are kept.
        // Gson's lenient parsing accepts the single quotes and the unquoted keys.
        String carousel = ("[{action:'buy',link:'103',filepath:'" + base + "/img/carousel_buy.png',timestamp:1},"
                + "{action:'special',link:'',filepath:'" + base + "/img/carousel_info.png',timestamp:1},"
                + "{action:'url',link:'x',filepath:'" + base + "/img/carousel_url.png',timestamp:1}]");
        helper.processInterfaceJSON(JsonParser.parseString("{tabbuttoncolour:'#123456',compenablecarousel:1,carouselmedia:" + carousel + "}").getAsJsonObject());
        List<String> actions = new ArrayList<>();
        for (CarouselMedia media : OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia()) {
            actions.add(media.getAction());
        }
        assertEquals("[buy, url]", actions.toString());
        // compenablecarousel 0 removes every carousel media, while the earlier tabbuttoncolour
        // stays the primary colour.
        helper.processInterfaceJSON(JsonParser.parseString("{compenablecarousel:0}").getAsJsonObject());
        assertEquals(0, OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia().size());
        assertEquals("#123456", SupportUtilities.getPrimaryColor());
        // The entry without a productid is skipped, leaving sub.weekly as the only subscription,
        // and its order reads 1.
        helper.processSubscriptionsJSON(JsonParser.parseString("[{buttontitle:'none'},{productid:'sub.weekly'}]").getAsJsonArray());
        assertEquals(1, OrmLiteSubscriptionDAO.getInstance().getAllSubscriptions().size());
        assertEquals(1, OrmLiteSubscriptionDAO.getInstance().getAllSubscriptions().get(0).getSubscriptionOrder());
        // hideissue '1' removes issue 101 from getAllIssues(false), and the total issue count
        // becomes 5.
        helper.processIssuesJSON(JsonParser.parseString("{issues:[{issueid:101,issuetitle:'Free Sample',description:'',hideissue:'1'},{issueid:0}]}").getAsJsonObject());
        for (Issue issue : OrmLiteIssueDAO.getInstance().getAllIssues(false)) {
            assertFalse(issue.getTitle(), issue.getIssueId() == 101L);
        }
        assertEquals(5, OrmLiteIssueDAO.getInstance().getIssueCount());
        // After checkFeed and processJSONFeed, the lastmodified value is stored under
        // feed_last_modified.
        helper.checkFeed(JsonParser.parseString("{lastmodified:1716000000}").getAsJsonObject());
        helper.processJSONFeed(JsonParser.parseString("{lastmodified:1716000000}").getAsJsonObject());
        assertEquals(Long.valueOf(1716000000L), OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("feed_last_modified"));
    }

    @Test
    public void preferenceAndDownloadRecords() {
        Host.launch(MainActivity.class, null).settle();
        OrmLitePreferenceDAO prefs = OrmLitePreferenceDAO.getInstance();
        // A null long reads back as null, the string " 42 " reads back as 42, and a missing
        // boolean reads as false.
        prefs.insertPrefsFieldLongValue("a", null);
        assertNull(prefs.prefsFieldLongValue("a"));
        prefs.insertPrefsFieldStringValue("a", " 42 ");
        assertEquals(Long.valueOf(42), prefs.prefsFieldLongValue("a"));
        assertFalse(prefs.prefsFieldBooleanValue("absent"));
        prefs.insertPrefsFieldBooleanValue("a", true);
        assertTrue(prefs.prefsFieldBooleanValue("a"));
        OrmLiteDownloadDAO downloads = OrmLiteDownloadDAO.getInstance();
        // Null is returned for a null Download and for a null id. Saving the same Download twice
        // returns the same id, and once it is deleted its path lookup returns null.
        assertNull(downloads.saveDownloadToDatabase(null));
        assertNull(downloads.getDownload(null));
        Download download = new Download();
        download.setUrlPath("http://x/y.png");
        Long id = downloads.saveDownloadToDatabase(download);
        download.setDownloadedPath("/tmp/y.png");
        assertEquals(id, downloads.saveDownloadToDatabase(download));
        assertEquals("/tmp/y.png", downloads.getLocalPathForDownload(id));
        assertEquals("http://x/y.png", downloads.getURLPathForDownload(id));
        downloads.deleteDownloadFromDatabase(id);
        assertNull(downloads.getLocalPathForDownload(id));
    }

    @Test
    public void carouselWithALostImageKeepsEachPageWithItsOwn() {
        Host.launch(MainActivity.class, null).settle();
        CarouselMedia lost = OrmLiteCarouselMediaDAO.getInstance().getAllCarouselMedia().get(0);
        // Deletes the local file of the first carousel media. The next launch is made offline so
        // the carousel is built from the files already on disk.
        assertTrue(new File(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(lost.getFileId())).delete());
        // offline, the next start builds the carousel from the files it has
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host host = Host.launch(MainActivity.class, null).settle();
        host.run("wait:2");
        ViewPager pager = (ViewPager) host.activity().findViewById(R.id.carouselViewPager);
        View page = (View) pager.findViewWithTag(lost.getId()).getParent();
        // The page whose image is gone has no drawable. Three right flips still reach page 3, so
        // every page keeps its place.
        assertNull(((ImageView) page.findViewById(R.id.carouselImageView)).getDrawable());
        for (int flip = 1; flip < 4; flip++) {
            host.activity().findViewById(R.id.carouselRightArrowWrapper).performClick();
            host.settle();
        }
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void carouselWhoseViewIsMadeAgainShowsItsPagesOnce() throws Exception {
        Host host = Host.launch(MainActivity.class, null).settle();
        FragmentManager manager = ((MainActivity) host.activity()).allIssuesFragment.getChildFragmentManager();
        Fragment carousel = manager.findFragmentById(R.id.allIssuesCarouselContainer);
        // Detaching and attaching the fragment rebuilds its view. Both the adapter and the private
        // bitmaps list, read through reflection, must stay at 4 entries and not double.
        manager.beginTransaction().detach(carousel).commitNow();
        manager.beginTransaction().attach(carousel).commitNow();
        host.settle();
        assertEquals(4, ((ViewPager) carousel.getView().findViewById(R.id.carouselViewPager)).getAdapter().getCount());
        Field bitmaps = IssuesCarousel.class.getDeclaredField("bitmaps");
        bitmaps.setAccessible(true);
        assertEquals(4, ((List<?>) bitmaps.get(carousel)).size());
    }

    /** The text of the button in the issue row titled so. */
    private static String button(Host host, String title) {
        return ((android.widget.TextView) row(host, title).findViewById(R.id.issueItemButton)).getText().toString();
    }

    private static View row(Host host, String title) {
        View row = host.find(title);
        // Climbs parent by parent until a view holds issueItemCover, so the title must sit inside
        // an issue row.
        while (row.findViewById(R.id.issueItemCover) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static void cover(Host host, String title) {
        row(host, title).findViewById(R.id.issueItemCover).performClick();
        host.settle();
    }

    /**
     * The timeout fails the test after 120000 ms.
     */
    @Test(timeout = 120000)
    public void issueCacheFollowsItsFilterFindsByDownloadIdAndOutlivesAFailedSave() {
        Host.launch(MainActivity.class, null).settle();
        OrmLiteIssueDAO dao = OrmLiteIssueDAO.getInstance();
        Issue sample = dao.getIssue(101L);
        sample.setDownloaded(true);
        dao.saveIssueToDB(sample);
        // With 101 now downloaded, true selects only that one issue, while false lists all four
        // visible issues.
        assertEquals(1, dao.getAllIssues(true).size());
        assertEquals(4, dao.getAllIssues(false).size());
        // no issue has a download id of 101
        assertNull(dao.findIssueByDownloadId(101L));
        // a batch that fails on an issue without an id keeps the cache usable
        sample.setHiddenIssue(true);
        // The second Issue has no id, so the batch fails on it. The hidden flag saved for 101 must
        // still show: false now lists three issues.
        dao.saveIssuesToDB(Arrays.asList(sample, new Issue()));
        assertEquals(3, dao.getAllIssues(false).size());
    }

    @Test
    public void databaseUpgradeRebuildsEveryTable() throws Exception {
        Host.launch(MainActivity.class, null).settle();
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Upgrades the live database from version 1 to 2. Every table exists again afterwards, and
        // the download table is empty.
        helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 1, 2);
        assertTrue(helper.getIssueDao().isTableExists());
        assertTrue(helper.getSubscriptionDao().isTableExists());
        assertEquals(0, helper.getDownloadDao().countOf());
    }
}
