/*
 * Static helpers that read the device's configuration (orientation, screen size and density, core
 * count, connectivity) and the stored preferences, show alerts whose one button closes them,
 * collect the views in a tree that carry a tag, and hand out view ids. The methods don't depend on
 * each other and can be called in any order. The only shared state is the atomic counter that
 * generateViewId uses on platforms older than API 17.
 */
package com.alrefen.imcreader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static device, preference and dialog helpers shared by the storefront and the renderer.
 */
public class SupportUtilities {

    /** Alert types for showCloseAlertDialog. */
    public static final int ALERT_PURCHASE_FAILED = 1;
    public static final int ALERT_ALREADY_OWNED = 2;
    public static final int ALERT_NOT_OWNED = 3;
    public static final int ALERT_NO_NETWORK = 4;

    // Ids handed out by generateViewId on platforms that lack View.generateViewId.
    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /** Screen height in pixels. */
    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    /**
     * The Java runtime never reports fewer than one processor, so callers can divide by this
     * value.
     */
    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and that is reported as no network rather than thrown.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Both a missing active network and one that is present but not yet connected count as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isTablet(Context context) {
        // Same result as isTabletDevice.
        return isTabletDevice(context);
    }

    /**
     * A device whose screen is classed large or extra large.
     */
    public static boolean isTabletDevice(Context context) {
        // The size bits of screenLayout are ordered small < normal < large < xlarge, so the >=
        // test covers both large and extra large. An undefined size (0) counts as not a tablet.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isHighDensity(Context context) {
        // DENSITY_HIGH is 240 dpi, so hdpi screens and every denser class (for example xhdpi at
        // 320) count.
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }

    /**
     * The feed's primary colour ("#rrggbb"), or null when the feed gave none.
     */
    public static String getPrimaryColor() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("colour_primary");
    }

    /**
     * Local path of the small logo downloaded from the interface feed, or null.
     */
    public static String getActionBarLogo() {
        // The preference "small_logo_file" holds the id of a download record. If no record has
        // that id, the method returns null instead of a path.
        Download logoDownload = OrmLiteDownloadDAO.getInstance().getDownload(OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("small_logo_file"));
        if (logoDownload == null) {
            return null;
        }
        return logoDownload.getDownloadedPath();
    }

    public static boolean isSubscribed() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("subscribed");
    }

    /**
     * Shows an alert whose only button closes it. type: 1 purchase failed, 2 already owned,
     * 3 not owned or no purchase returned, 4 no network.
     */
    public static void showCloseAlertDialog(Context context, int type) {
        int titleId;
        int messageId;
        // Any type outside 2 to 4, such as 0 or 7, falls through to the purchase-failed texts.
        switch (type) {
            case ALERT_ALREADY_OWNED:
                titleId = R.string.util_alert_title_already_owned;
                messageId = R.string.util_alert_message_already_owned;
                break;
            case ALERT_NOT_OWNED:
                titleId = R.string.util_alert_title_not_owned;
                messageId = R.string.util_alert_message_not_owned;
                break;
            case ALERT_NO_NETWORK:
                titleId = R.string.util_alert_title_no_network;
                messageId = R.string.util_alert_message_no_network;
                break;
            case ALERT_PURCHASE_FAILED:
            default:
                titleId = R.string.util_alert_title_purchase_failed;
                messageId = R.string.util_alert_message_purchase_failed;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.util_alert_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // The dialog is built and shown at once and isn't returned, so its close button is the
        // only way this code dismisses it.
        builder.create().show();
    }

    /**
     * Every view below root (root included) whose tag equals the given tag.
     */
    public static ArrayList<SoftReference<View>> findViewsByTag(ViewGroup root, Object tag) {
        ArrayList<SoftReference<View>> views = new ArrayList<SoftReference<View>>();
        // Null input gives an empty list, never null.
        if (root == null || tag == null) {
            return views;
        }
        // The root is tested here because addViewsByTag only looks at children. The tag's own
        // equals decides each match.
        if (tag.equals(root.getTag())) {
            // Soft references let the found views be collected, so callers must check get() for
            // null before using one.
            views.add(new SoftReference<View>(root));
        }
        addViewsByTag(root, tag, views);
        return views;
    }

    private static void addViewsByTag(ViewGroup parent, Object tag, ArrayList<SoftReference<View>> views) {
        // The walk is depth-first and pre-order: a view is added before its descendants, in child
        // order. Null children are skipped.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == null) {
                continue;
            }
            if (tag.equals(child.getTag())) {
                views.add(new SoftReference<View>(child));
            }
            if (child instanceof ViewGroup) {
                addViewsByTag((ViewGroup) child, tag, views);
            }
        }
    }

    /**
     * A view id that no aapt-generated id uses.
     */
    public static int generateViewId() {
        // On API 17 and later the platform's own generator is used and the local counter is never
        // touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        for (;;) {
            final int result = nextGeneratedId.get();
            // aapt ids start at 0x7f000000, so stay below 0x00FFFFFF
            int newValue = result + 1;
            // After handing out 0x00FFFFFF the counter wraps to 1, so 0 is never returned and the
            // aapt range is never reached. Ids can repeat after a wrap.
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            // If another thread changed the counter between get and compareAndSet, the loop reads
            // it again, so concurrent callers get distinct values.
            if (nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
