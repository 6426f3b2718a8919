package com.alrefen.imcreader.storefront;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.Subscription;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The subscribe tab: the subscribe page that the feed supplies, saved locally, and one button per
 * subscription from the feed. A button starts that subscription's purchase through MainActivity,
 * which asks the parent guard first when it is on.
 */
public class SubscribeFragment extends Fragment {

    private WebView webView;
    private LinearLayout subscriptionButtons;

    public static Fragment newInstance() {
        return new SubscribeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.subscribe_fragment, container, false);

        webView = (WebView) v.findViewById(R.id.subscribeWebView);
        // The page is a local file, and its links stay in this view.
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());

        subscriptionButtons = (LinearLayout) v.findViewById(R.id.subscribeButtons);

        return v;
    }

    /**
     * The page and the buttons are read again on every resume, so a newer feed's page and
     * subscriptions show when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadSubscribePage();
        showSubscriptions();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView = null;
        subscriptionButtons = null;
    }

    /**
     * The feed saves the page to <download dir>/assets/subscribe.html and keeps its download row
     * id in the subscribe_page_file preference; the row's downloaded path is a file:// URL.
     */
    private void loadSubscribePage() {
        Long pageId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("subscribe_page_file");
        String pagePath = OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(pageId);
        if (pagePath != null && !pagePath.isEmpty()) {
            webView.loadUrl(pagePath);
        }
    }

    /**
     * One button per subscription in feed order, labelled with its title and, once the store has
     * answered, its price.
     */
    private void showSubscriptions() {
        subscriptionButtons.removeAllViews();

        List<Subscription> subscriptions = OrmLiteSubscriptionDAO.getInstance().getAllSubscriptions();
        Collections.sort(subscriptions, new Comparator<Subscription>() {
            @Override
            public int compare(Subscription first, Subscription second) {
                return first.getSubscriptionOrder() - second.getSubscriptionOrder();
            }
        });

        for (Subscription subscription : subscriptions) {
            final String sku = subscription.getSubscriptionSku();

            String label = subscription.getSubscriptionTitle();
            if (subscription.getSubscriptionPrice() != null && !subscription.getSubscriptionPrice().isEmpty()) {
                label = getString(R.string.subscribe_button_with_price, label, subscription.getSubscriptionPrice());
            }

            Button button = (Button) getActivity().getLayoutInflater().inflate(R.layout.subscribe_button, subscriptionButtons, false);
            button.setText(label);
            button.setTag(sku);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).buySubscription(sku);
                }
            });
            subscriptionButtons.addView(button);
        }
    }
}
