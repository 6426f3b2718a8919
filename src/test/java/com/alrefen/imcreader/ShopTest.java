/*
 * Exercises the shop side of the storefront against the publisher server the host runs: purchase
 * alerts, paid purchases and receipts, the overflow menu and its web pages, the parent guard, the
 * newsletter form and proofing mode. IabHelper.paid is a static switch that decides whether a
 * purchase succeeds, and the @After method clears it so one test's setting never reaches the next.
 * Most steps are "tap:", "type:", "wait:" and "back" scripts given to Host.run. Results are read
 * from the host.screen() text dump, from the requests the server received, and from the OrmLite
 * DAOs.
 */
package com.alrefen.imcreader;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLitePurchasedReceiptDAO;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import com.alrefen.imcreader.start.Host;
import com.alrefen.imcreader.storefront.DataCapture;
import com.alrefen.imcreader.storefront.MoreFromUsFragment;
import com.alrefen.imcreader.util.SupportUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import publisher.PublisherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @After
    public void unpaid() {
        IabHelper.paid = false;
    }

    private static Host start() {
        return Host.launch(MainActivity.class, null).settle();
    }

    /** Opens the overflow menu and taps the entry. */
    private static void menu(Host host, String entry) {
        // Passing a null entry only opens the menu, so the caller can read the entries it lists.
        host.activity().findViewById(R.id.customActionBarOverflowWrapper).performClick();
        host.settle();
        if (entry != null) {
            // tap reports whether it found the entry, and the entry's name is used as the failure
            // message.
            assertTrue(entry, host.tap(entry));
            host.settle();
        }
    }

    @Test
    public void subscribeTabListsThePlansAndAnUnpaidChoiceFails() {
        Host host = start();
        assertFalse(SupportUtilities.isSubscribed());
        host.run("tap:Subscribe");
        String screen = host.screen();
        // The Subscribe tab shows a local subscribe.html file, which the dump lists as "web:
        // file:".
        assertTrue(screen, screen.contains("web: file:") && screen.contains("subscribe.html"));
        assertNotNull(screen, host.find("1 month subscription $1.99"));
        // With paid left false, picking a plan ends in the Purchase failed alert.
        host.run("tap:12 month subscription $1.99");
        assertTrue(host.screen(), host.screen().contains("Purchase failed"));
    }

    @Test
    public void purchaseErrorCodesShowTheirAlerts() {
        Host host = start();
        MainActivity activity = (MainActivity) host.activity();
        // Codes and titles pair up by index: -1005 and 3 both give Purchase failed, 7 gives
        // Already purchased and 8 gives Purchase not found. Each alert is closed before the next
        // one is raised.
        int[] codes = {-1005, 3, 7, 8};
        String[] titles = {"Purchase failed", "Purchase failed", "Already purchased", "Purchase not found"};
        for (int i = 0; i < codes.length; i++) {
            activity.purchaseFailedResponse(codes[i]);
            host.settle();
            assertTrue(host.screen(), host.screen().contains(titles[i]));
            host.run("tap:Close");
        }
        // Code 1 raises no dialog at all.
        activity.purchaseFailedResponse(1);
        host.settle();
        assertNull(host.screen(), host.dialog());
    }

    @Test
    public void moreTitlesShowsThePublisherPageItsLinksAndTheOfflinePage() {
        Host host = start();
        host.run("tap:More Titles");
        WebView web = (WebView) host.activity().findViewById(R.id.webMoreFromUs);
        // The page is the local server's morefromus.html, and its URL ends with the
        // platform=android query part.
        assertTrue(web.getUrl(), web.getUrl().startsWith("http://127.0.0.1:8765/morefromus.html") && web.getUrl().endsWith("&platform=android"));
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The mail link and the market link both leave the app and are recorded in host.external.
        // The asserts below pin their order: the market intent comes first even though the mail
        // link was passed first.
        client.shouldOverrideUrlLoading(web, "mailto:editor@example.com?subject=Hello");
        client.shouldOverrideUrlLoading(web, "market://details?id=com.alrefen.imcreader.Supplements");
        host.settle();
        assertEquals(2, host.external.size());
        assertEquals("market://details?id=com.alrefen.imcreader.Supplements", host.external.get(0).getDataString());
        assertEquals("editor@example.com", host.external.get(1).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A receive error with code -2 swaps the page for the offline page in the app's raw
        // resources.
        client.onReceivedError(web, -2, "offline", web.getUrl());
        assertEquals("file:///android_res/raw/webpage.html", web.getUrl());
        // a link that only carries the mail scheme in its query loads like any other
        String contact = "http://127.0.0.1:8765/morefromus.html?contact=mailto:editor@example.com";
        // "mailto:" appearing only inside the query does not turn the link into a mail intent; the
        // WebView simply loads it.
        client.shouldOverrideUrlLoading(web, contact);
        assertEquals(contact, web.getUrl());
        // the page script's refresh, still queued when the pager has left and destroyed the page
        ((MoreFromUsFragment.JavaScriptInterface) shadowOf(web).getJavascriptInterface("JSInterface")).refreshPage();
        ((ViewPager) host.activity().findViewById(R.id.fragmentContainer)).setCurrentItem(MainActivity.SUBSCRIBE_TAB, false);
        host.settle();
        assertTrue(host.screen(), host.screen().contains("subscribe.html"));
    }

    @Test
    public void overflowMenuOffersItsEntriesAndItsPagesReturnToTheStorefront() {
        Host host = start();
        menu(host, null);
        String screen = host.screen();
        for (String entry : new String[] {"Refresh", "Restore Purchases", "Support", "Privacy Policy", "Archive Issues", "Newsletter"}) {
            // The dump lists each menu entry on its own line indented by two spaces, so matching
            // the spaces and the newline avoids hits on longer texts.
            assertTrue(entry, screen.contains("  " + entry + "\n"));
        }
        // Change Publication is offered only in proofing mode, as the last test shows.
        assertFalse(screen.contains("Change Publication"));
        assertTrue(screen, screen.contains(" (disabled)"));
        host.tap("Support");
        host.settle();
        // Support opens SimpleWebView on the server's support page, and back returns to the
        // storefront.
        assertTrue(host.screen(), host.screen().contains("[SimpleWebView]\n  web: http://127.0.0.1:8765/support.html"));
        host.run("back");
        menu(host, "Privacy Policy");
        assertTrue(host.screen(), host.screen().contains("web: http://127.0.0.1:8765/privacy.html"));
        host.run("back");
        assertTrue(host.screen(), host.screen().startsWith("[MainActivity]") && host.find("Premium Issue") != null);
        menu(host, "Restore Purchases");
        assertEquals("Purchases will be restored.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidIssueIsBoughtSavedAndDownloadsAndAPaidSubscriptionIsRegistered() {
        IabHelper.paid = true;
        Host host = start();
        host.holdDownloads = true; // the host fetches at once; the screen is read while the download runs
        // With paid set, Buy succeeds: issue 103 is marked bought and its row moves on to
        // Downloading.
        host.run("tap:Buy $1.99");
        assertTrue(OrmLiteIssueDAO.getInstance().getIssue(103L).isIssueBought());
        assertTrue(host.screen(), host.screen().contains("Premium Issue\n  Downloading"));
        // The wait gives the receipt time to reach the server before the received bodies are
        // checked.
        host.run("tap:Subscribe;tap:1 month subscription $1.99;wait:2");
        assertTrue(Host.server().received(PublisherServer.API_SEND_RECEIPT).toString().contains("sub.monthly"));
        assertEquals("sub.monthly", OrmLitePurchasedReceiptDAO.getInstance().getAllReceipts().get(0).getReceiptSKU());
        menu(host, "Restore Purchases");
        host.run("wait:2");
        // Restore must send a request to API_REQUEST_PURCHASES followed by user-1/1001.
        assertFalse(Host.server().received(PublisherServer.API_REQUEST_PURCHASES + "user-1/1001").isEmpty());
    }

    @Test
    public void parentGuardRefusesAWrongPasswordAndRunsTheActionOnTheRightOne() {
        // Guard mode puts a password prompt in front of menu pages, Restore Purchases and links
        // that leave the app.
        Host.mode("guard");
        Host host = start();
        menu(host, "Support");
        // Choosing Support keeps MainActivity on screen with the prompt, until a password is
        // accepted.
        assertTrue(host.screen(), host.screen().startsWith("[MainActivity]") && host.screen().contains("Ask a grown-up"));
        // "february" is refused, while "January" and "january" both pass below, so the answer is
        // checked without regard to letter case.
        host.type("february");
        host.settle();
        assertTrue(host.screen(), host.screen().contains("Invalid Password"));
        host.run("tap:Try Again;type:January");
        assertTrue(host.screen(), host.screen().contains("web: http://127.0.0.1:8765/support.html"));
        host.run("back");
        menu(host, "Restore Purchases");
        host.run("type:january");
        assertEquals("Purchases will be restored.", ShadowToast.getTextOfLatestToast());
        host.run("tap:More Titles");
        WebView web = (WebView) host.activity().findViewById(R.id.webMoreFromUs);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.alrefen.imcreader.Supplements");
        host.settle();
        // The market link is held back until the password is typed, so nothing has left the app
        // yet.
        assertTrue(host.external.isEmpty());
        host.run("type:january");
        assertEquals("market://details?id=com.alrefen.imcreader.Supplements", host.external.get(0).getDataString());
    }

    @Test
    public void newsletterFormIsRefusedEmptyThenSentAndLeavesTheMenu() {
        Host host = start();
        menu(host, "Newsletter");
        // Tapping Sign up with every field empty leaves the DataCapture form open.
        host.run("tap:Sign up");
        assertTrue(host.screen(), host.screen().startsWith("[DataCapture]"));
        // The three type steps fill the form's fields in order: first name, last name, then
        // e-mail.
        host.run("type:Ada;type:Lovelace;type:ada@example.com;tap:Sign up;wait:2");
        assertTrue(Host.server().received(PublisherServer.API_DATA_CAPTURE).toString().contains("ada@example.com"));
        // The sent flag is set once the server has taken the form, and from then on the menu drops
        // Newsletter.
        assertTrue(OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(DataCapture.DATA_CAPTURE_SENT));
        menu(host, null);
        assertFalse(host.screen(), host.screen().contains("Newsletter"));
    }

    @Test
    public void aFormTheServerMissedIsSentAfterTheNextFeed() {
        Host host = start();
        menu(host, "Newsletter");
        // With the server stopped, the form cannot be delivered, so the sent flag stays false.
        Host.server().stop();
        host.run("type:Alan;type:Turing;type:alan@example.com;tap:Sign up;wait:2");
        assertFalse(OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue(DataCapture.DATA_CAPTURE_SENT));
        Host.server();
        // Once the server is running again, a Refresh reloads the feed, and the held form is sent
        // after it.
        menu(host, "Refresh");
        host.run("wait:2");
        assertTrue(Host.server().received(PublisherServer.API_DATA_CAPTURE).toString().contains("alan@example.com"));
        assertTrue(host.screen(), host.screen().startsWith("[MainActivity]") && host.find("Premium Issue") != null);
    }

    @Test
    public void newsletterShowsItselfAfterTheFeedOnlyOnceAWeekHasPassed() {
        Host host = start();
        menu(host, "Refresh");
        assertTrue(host.screen(), host.screen().startsWith("[MainActivity]"));
        // Moves the shown time back by SHOW_INTERVAL plus 1 ms, so the next Refresh finds the
        // interval passed and opens the form. After Close, a third Refresh stays on the storefront
        // again, so showing the form starts the wait over.
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue(DataCapture.DATA_CAPTURE_SHOWN,
                System.currentTimeMillis() - DataCapture.SHOW_INTERVAL - 1);
        menu(host, "Refresh");
        assertTrue(host.screen(), host.screen().startsWith("[DataCapture]"));
        host.run("tap:Close");
        menu(host, "Refresh");
        assertTrue(host.screen(), host.screen().startsWith("[MainActivity]"));
    }

    @Test
    public void proofingListsThePublicationsAndLoadsTheChosenFeed() {
        // Proofing mode starts on a list of publications. Tapping one loads its feed, for which
        // wait:5 allows time, and Change Publication returns to the list.
        Host.mode("proofing");
        Host host = start();
        assertNotNull(host.screen(), host.find("The Sample Monthly"));
        host.run("tap:The Sample Supplements;wait:5");
        assertTrue(host.screen(), host.screen().startsWith("[MainActivity]"));
        assertNotNull(host.screen(), host.find("Supplement One"));
        menu(host, "Change Publication");
        assertNotNull(host.screen(), host.find("The Sample Monthly"));
    }
}
