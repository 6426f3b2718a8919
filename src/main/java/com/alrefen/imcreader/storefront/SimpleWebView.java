package com.alrefen.imcreader.storefront;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrefen.imcreader.R;

/**
 * Shows the web page given in the "url" extra (support page, privacy page, carousel links, links
 * from an issue). Links stay in this view; mailto links open the user's mail app.
 */
public class SimpleWebView extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_web_view);

        webView = (WebView) findViewById(R.id.simpleWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    startActivity(newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
                    return true;
                }
                return false;
            }
        });

        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * A send intent for mail apps, the same as the more-titles tab builds.
     */
    public static Intent newEmailIntent(String to, String subject, String body, String cc) {
        return MoreFromUsFragment.newEmailIntent(to, subject, body, cc);
    }
}
