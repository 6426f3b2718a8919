/*
 * Displays a web page in a WebView. When the network is up, the address comes from stored
 * preferences; otherwise it is a page bundled in raw resources. The remote address gets a platform
 * parameter taken from MainActivity.deviceType, and any load error swaps in the bundled page. Link
 * taps are intercepted: mailto links become an email send intent, store links either go through
 * the parent guard password check or open a store app, and other links load in the same view. Page
 * script can call refreshPage through the JSInterface bridge, which re-reads the address and
 * reloads on the main thread.
 */
package com.alrefen.imcreader.storefront;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.objects.ParentGuard;
import com.alrefen.imcreader.util.SupportUtilities;

/**
 * Shows the 'more from us' page in a web view, falling back to a bundled page when loading fails.
 */
public class MoreFromUsFragment extends Fragment {

    /**
     * Starts as the bundled page and stays so when onCreateView finds no network; with a network
     * it is replaced by the stored address.
     */
    private String url = "file:///android_res/raw/webpage.html";
    /**
     * Set to null in onDestroy; the error handler and the posted reload check it before use.
     */
    private WebView webView;

    public static MoreFromUsFragment newInstance() {
        return new MoreFromUsFragment();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The instance is kept across configuration changes, so url keeps whatever value it was
        // last given.
        setRetainInstance(true);
        final View v = inflater.inflate(R.layout.more_from_us_fragment, container, false);

        if (SupportUtilities.isNetworkAvailable(getActivity())) {
            url = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("more_from_us_url");

            // The platform is joined with '&', so it extends an existing query string; e.g.
            // '...?a=1' becomes '...?a=1&platform=kindle'.
            if (MainActivity.deviceType.equals("kindle"))
                url = url + "&platform=kindle";
            else
                url = url + "&platform=android";
        }

        JavaScriptInterface jsInterface = new JavaScriptInterface();
        webView = (WebView) v.findViewById(R.id.webMoreFromUs);
        // Page script reaches refreshPage under the name JSInterface; the bridge is only usable
        // because JavaScript is switched on in the next line.
        webView.addJavascriptInterface(jsInterface, "JSInterface");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (webView != null) {
                    // Any load error, including one on the remote page, replaces the view's
                    // content with the bundled page.
                    webView.loadUrl("file:///android_res/raw/webpage.html");
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only a link that begins with the scheme, in any case, is parsed as mail; one that
                // merely contains the scheme text loads like any other link.
                if (url.toLowerCase().startsWith("mailto:")) {

                    final MailTo mt = MailTo.parse(url);
                    // The parsed To and Cc strings are each passed whole, as one entry in their
                    // array.
                    final Intent intent = MoreFromUsFragment.newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    startActivity(intent);
                    view.reload();

                } else if (url.toLowerCase().contains("amzn://")) {

                    MainActivity mainActivity = ((MainActivity) getActivity());
                    // With parent guard on, the link is not opened here; the bundle carries the
                    // LINK action and the URI to the password check instead.
                    if (mainActivity.parentGuardEnabled) {

                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("parent.guard.action", ParentGuard.Action.LINK);
                        bundle.putString("parent.guard.uri", url);
                        ((MainActivity) getActivity()).getParentGuard().checkForCorrectPassword(bundle);

                    } else {

                        final Intent goToAmazonStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (goToAmazonStore != null) {
                            goToAmazonStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The store intent is started only on a device typed 'kindle';
                            // elsewhere this tap does nothing.
                            if ((MoreFromUsFragment.this.getActivity() != null) && MainActivity.deviceType.equals("kindle"))
                                MoreFromUsFragment.this.getActivity().startActivity(goToAmazonStore);
                        }

                    }
                } else if (url.toLowerCase().contains("market://")) {

                    MainActivity mainActivity = ((MainActivity) getActivity());
                    if (mainActivity.parentGuardEnabled) {

                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("parent.guard.action", ParentGuard.Action.LINK);
                        bundle.putString("parent.guard.uri", url);
                        ((MainActivity) getActivity()).getParentGuard().checkForCorrectPassword(bundle);

                    } else {

                        final Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (goToPlayStore != null) {
                            goToPlayStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The store intent is started only on a device typed 'android';
                            // elsewhere this tap does nothing.
                            if ((MoreFromUsFragment.this.getActivity() != null) && MainActivity.deviceType.equals("android"))
                                MoreFromUsFragment.this.getActivity().startActivity(goToPlayStore);
                        }

                    }
                } else {
                    // Any other link loads inside this same view rather than in an outside
                    // browser.
                    view.loadUrl(url);
                }
                // Returning true tells the WebView every URL was handled here, including the ones
                // passed to loadUrl above.
                return true;
            }
        });

        webView.loadUrl(url);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView = null;
    }

    /**
     * Builds a send intent for email apps, typed message/rfc822. Only one address is used, and cc
     * is put in as a one-address array, as mail apps read it.
     */
    public static Intent newEmailIntent(final String address, final String subject, final String body, final String cc) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Does nothing when offline. The work is posted to the main looper because refreshPage is
     * called on a WebView background thread, and WebView methods must run on the main thread.
     */
    public void reloadWebView() {
        if (SupportUtilities.isNetworkAvailable(getActivity())) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    url = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("more_from_us_url");
                    // A null stored address skips the reload, though url itself is left holding
                    // null.
                    if (url != null) {
                        if (MainActivity.deviceType.equals("kindle"))
                            url = url + "&platform=kindle";
                        else
                            url = url + "&platform=android";

                        // onDestroy may have cleared the field before this runs.
                        if (webView != null) {
                            webView.loadUrl(url);
                        }
                    }
                }
            });
        }
    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public void refreshPage() {
            reloadWebView();
        }
    }

}
