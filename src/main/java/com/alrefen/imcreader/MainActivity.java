/*
 * Acts as the app's entry screen. On creation it reads feature flags from resources, sets up
 * in-app billing and the OrmLite DAO singletons, shows a splash screen, and then either opens the
 * proofing picker or downloads the JSON feed. The feed task reports back through
 * postExecuteSuccessCallback or postExecuteFailureCallback. In a standalone build, success opens
 * the single stored issue in RendererActivity; otherwise it queries product details and builds a
 * three-tab storefront on a view pager with paging turned off. Purchases, restores and most menu
 * actions pass through ParentGuard's password check when that flag is on, and child-activity
 * results return through onActivityResult, keyed by request code.
 */
package com.alrefen.imcreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrefen.imcreader.callbacks.BasicCallbackInterface;
import com.alrefen.imcreader.callbacks.ParentGuardInterface;
import com.alrefen.imcreader.data.DatabaseHelper;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteCarouselMediaDAO;
import com.alrefen.imcreader.data.OrmLiteDataCaptureFormDataDAO;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteIssueScreenshotsDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLitePurchasedReceiptDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.objects.ParentGuard;
import com.alrefen.imcreader.objects.TogglableViewPager;
import com.alrefen.imcreader.proofing.ProofingActivity;
import com.alrefen.imcreader.purchasing.PurchaseFinishedListener;
import com.alrefen.imcreader.purchasing.StoreUtilities;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.storefront.AllIssuesFragment;
import com.alrefen.imcreader.storefront.DataCapture;
import com.alrefen.imcreader.storefront.ErrorFeedbackHandler;
import com.alrefen.imcreader.storefront.MoreFromUsFragment;
import com.alrefen.imcreader.storefront.SimpleWebView;
import com.alrefen.imcreader.storefront.SubscribeFragment;
import com.alrefen.imcreader.tasks.DownloadJsonTask;
import com.alrefen.imcreader.tasks.DownloadStandaloneIssue;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.RefreshTimer;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.List;
import java.util.Locale;

public class MainActivity extends FragmentActivity

implements  PurchaseFinishedListener, BasicCallbackInterface, ParentGuardInterface
{
    /**
     * Log tag for this class; several log calls pass the same literal directly instead.
     */
    public static final String TAG = "IMCReader";

    /**
     * Tab indices double as page positions in SectionsPagerAdapter. NO_TAB is a sentinel meaning
     * no pending tab change; it lies outside the three pages, so changeTab's bounds check would
     * ignore it anyway.
     */
    public static final int SUBSCRIBE_TAB = 0;
    public static final int ISSUES_TAB = 1;
    public static final int MORE_TITLES_TAB = 2;
    public static final int NO_TAB = 4;

    /**
     * Tab requested before the pager existed. buildStorefront applies it once and then resets it
     * to NO_TAB. It starts as ISSUES_TAB, so the first build lands on the issues page.
     */
    private int onResumeChangeTab = ISSUES_TAB;

    /** platform identifier read from the resources */
    public static String deviceType;
    /**
     * Last layout passed through the overridden setContentView, so buildStorefront only inflates
     * activity_main when the splash screen, or nothing, is showing.
     */
    private int currentLayoutID;

    /**
     * Both guard flags are loaded from boolean resources in onCreate and read throughout this
     * class to branch behaviour.
     */
    public static boolean proofingEnabled = false;
    public static boolean parentGuardEnabled = false;

    /**
     * Set true here when the data-capture screen is shown after a feed download, or when a
     * REFRESH_STOREFRONT_REQUEST returns RESULT_OK. Set false in onResume and when a
     * RESTORE_REQUEST returns RESULT_OK.
     */
    public static boolean buildAppStoreFront = false;

    public static boolean allIssuesFree = false;

    /**
     * When onResume sees this set and the issues fragment exists, it refreshes the storefront;
     * refreshStoreFront clears it again.
     */
    public static boolean refreshStorefront = false;

    public static boolean manuallyLeftActivity;

    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult.
     * PURCHASE_REQUEST results are forwarded to storeUtilities, and showDataCaptureScreen(true)
     * reuses the same code.
     */
    public static final int PURCHASE_REQUEST = 10001;
    public static final int RESTORE_REQUEST = 10002;
    public static final int JSON_REQUEST = 5166;
    public static final int REFRESH_STOREFRONT_REQUEST = 5198;
    public static final int RENDERER_REQUEST = 5201;

    /**
     * The collection of catalogs represented by this Activity.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The one issues fragment shared by the pager's ISSUES_TAB slot and the purchase and menu
     * callbacks. It is null until buildStorefront runs and again after destroyStorefront.
     */
    public AllIssuesFragment allIssuesFragment;

    /**
     * The {@link android.support.v4.view.ViewPager} that will display the storefront fragments.
     */
    private TogglableViewPager mViewPager;

    /**
     * Built in buildStorefront before setupActionBar runs, because setupActionBar reads this field
     * to wire the overflow button.
     */
    private View.OnClickListener actionBarOptionsClickListener;

    /**
     * Created in onCreate, then recreated by buildStorefront whenever destroyStorefront has
     * cleared it.
     */
    public StoreUtilities storeUtilities;

    /**
     * Shown by downloadStandaloneIssue and dismissed by the success or failure callback in
     * standalone builds.
     */
    private ProgressDialog progressDialog;

    /**
     * Created lazily by buildStorefront when parent guard is enabled. Its view is layered over the
     * content, and its password check carries the pending action in a Bundle.
     */
    private ParentGuard parentGuard;

    /**
     * When set, onResume refreshes the storefront instead of building it from cached issues.
     */
    private boolean wasInBackground;

    /**
     * Read from resources in onCreate. It switches between the single-issue flow, which skips the
     * storefront entirely, and the multi-issue storefront.
     */
    private boolean standaloneApp = false;

    /**
     * Set by refreshStoreFront so the next buildStorefront shows a one-time "Finished refresh"
     * toast and clears it.
     */
    private boolean refreshingStorefront = false;

    /**
     * Set true by refreshStoreFront and cleared at the end of getProductDetails, so the
     * purchasing-query step in that method runs only on the first build or after a refresh.
     */
    public static boolean needsToQueryPurchasing = true;

    private String jsonUrl = "";

    /**
     * Records the layout ID before delegating, so buildStorefront can tell whether activity_main
     * is already inflated.
     */
    @Override
    public void setContentView(int layoutResID) {
        currentLayoutID = layoutResID;
        super.setContentView(layoutResID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get the maximum memory for the device this app will run on
        Runtime rt = Runtime.getRuntime();
        // Only logged; the heap limit does not influence anything else here.
        long maxMemory = rt.maxMemory();
        Log.v("onCreate", "maxMemory:" + Long.toString(maxMemory));

        // The platform action bar is hidden because activity_main supplies its own bar, which
        // setupActionBar fills in.
        if (getActionBar() != null)
        {
            getActionBar().hide();
        }



        // read the platform type and feature flags from the resources
        deviceType = getString(R.string.device_type);
        parentGuardEnabled = getResources().getBoolean(R.bool.parent_guard_enabled);
        proofingEnabled = getResources().getBoolean(R.bool.proofing_enabled);
        // Billing is set up before any storefront exists so purchase callbacks have a target.
        // buildStorefront repeats this if destroyStorefront dropped the instance.
        storeUtilities = new StoreUtilities();

        storeUtilities.setupInAppBilling(this, this);

        // One helper is shared by every DAO singleton. Each init must run before that DAO is used,
        // including the preference read just below and the reads in initSplashScreen.
        DatabaseHelper databaseHelper = new DatabaseHelper(this);

        // set database to Orm Lite and load up instances that will be modified
        OrmLiteDownloadDAO.getInstance().init(databaseHelper);
        OrmLiteIssueDAO.getInstance().init(databaseHelper);
        // Runs right after the issue DAO has its helper, since it goes through that DAO.
        OrmLiteIssueDAO.getInstance().addIssuePageInedex();
        OrmLitePreferenceDAO.getInstance().init(databaseHelper);
        // Standalone builds initialise only the download, issue and preference DAOs; the
        // storefront-related ones are set up only when a storefront exists.
        standaloneApp = getResources().getBoolean(R.bool.standalone_app);
        if(standaloneApp == false)
        {
            OrmLiteCarouselMediaDAO.getInstance().init(databaseHelper);
            OrmLiteDataCaptureFormDataDAO.getInstance().init(databaseHelper);
            OrmLiteIssueScreenshotsDAO.getInstance().init(databaseHelper);
            OrmLitePurchasedReceiptDAO.getInstance().init(databaseHelper);
            OrmLiteSubscriptionDAO.getInstance().init(databaseHelper);
        }

        // Stores the package label only on first run, when the preference is still absent, so
        // later launches keep the saved value.
        if(OrmLitePreferenceDAO.getInstance().getPreference("application_name") == null)
        {
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("application_name", getApplicationName());
        }

        // set the application's default theme
        this.setTheme(R.style.AppTheme);

        FileHelper.createDownloadDirectory(proofingEnabled);
        // The splash layout goes up before the feed request so something is on screen while the
        // download runs; buildStorefront later swaps in activity_main.
        initSplashScreen();

        // In proofing mode the feed URL comes from ProofingActivity. Its RESULT_OK carries a
        // JSON_URL extra, which onActivityResult passes to getApplicationAssetsFromFeed.
        if (proofingEnabled) {
            Intent i = new Intent(this, ProofingActivity.class);
            jsonUrl = i.getStringExtra("JSON_URL");
            startActivityForResult(i, JSON_REQUEST);
        } else {
            getApplicationAssetsFromFeed();
        }
        // Clears flags left over from a previous process that stopped mid-work. An interrupted
        // download becomes not-downloading. An issue caught processing or creating images has all
        // five flags reset, so it will be fetched again. For example, downloaded=true with
        // processing=true ends with every flag false. Every issue is saved back, changed or not.
        List<Issue> issues = OrmLiteIssueDAO.getInstance().getAllIssues(false);
        for (Issue issue: issues) {
            if (issue.isDownloading()) {
                issue.setDownloading(false);
            }

            if (issue.isProcessing() || issue.isCreatingImages()) {
                issue.setDownloading(false);
                issue.setDownloaded(false);
                issue.setProcessing(false);
                issue.setProcessed(false);
                issue.setCreatingImages(false);
            }
            OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Standalone builds have no storefront, so resume does nothing for them.
        if (!standaloneApp) {

            // A return from background triggers a full refresh. Otherwise, if the database already
            // has issues, the storefront is built from cached data immediately and the user ID is
            // requested. With no cached issues, the build waits for the feed callback.
            if (wasInBackground) {
                refreshStoreFront();
            } else if (OrmLiteIssueDAO.getInstance().areThereIssues()) {
                buildAppStoreFront = false;
                buildStorefront();
                storeUtilities.initiateGetUserIDRequest();
            }

            if (allIssuesFragment != null) {
                allIssuesFragment.checkIssuesStatus();
            }

            // Lets another screen ask for a refresh by setting the static flag before this
            // activity resumes.
            if (refreshStorefront && allIssuesFragment != null) {
                refreshStoreFront();
            }
            // The refresh timer is started on every resume of a storefront build.
            RefreshTimer.getInstance().startTimer(this);
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Finishes the activity outright; the pager has no back stack to unwind.
        finish();
        super.onBackPressed();
    }

    public ParentGuard getParentGuard() {
        return parentGuard;
    }

    private void getApplicationAssetsFromFeed() {
        Log.v("IMCReader", "<><> MainActivity.getApplicationAssetsFromFeed()");
        // Uses the feed URL from resources; proofing mode passes its own URL to the overload
        // instead.
        getApplicationAssetsFromFeed(getResources().getString(R.string.json_url));
    }

    /**
     * Two paths. In a standalone build, an already-downloaded flag opens the stored issue. If that
     * issue no longer exists, the flag is cleared and the method recurses, this time offering the
     * download. In a storefront build, the feed is requested with platform, form factor and
     * storefront version, or the failure callback runs immediately when offline.
     */
    private void getApplicationAssetsFromFeed(String serverUrl) {
        Log.v("IMCReader", "<><> MainActivity.getApplicationAssetsFromFeed(String serverUrl)");
        // download the json file with the application's content
        if(standaloneApp == true)
        {

            boolean standaloneDownloaded = OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("STANDALONE_DOWNLOADED");
            if(standaloneDownloaded == true)
            {
                Long issueId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("STANDALONE_ISSUE");
                Issue issue = OrmLiteIssueDAO.getInstance().getIssue(issueId);
                if(issue != null)
                {
                    openIssue(issue);
                }
                else
                {
                    // Clearing the flag before recursing sends the second call into the
                    // download-offer branch, so the recursion stops after one level.
                    OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("STANDALONE_DOWNLOADED", false);
                    getApplicationAssetsFromFeed();
                }
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (SupportUtilities.isNetworkAvailable(this))
                {
                    // this is to prevent users from getting out of the alert box
                    builder.setCancelable(false);
                    builder.setTitle(R.string.alert_title_download_resources);
                    builder.setMessage(R.string.alert_message_download_resources);
                    builder.setPositiveButton(R.string.btn_txt_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The download offer leads to downloadStandaloneIssue; Close finishes
                            // the activity.
                            downloadStandaloneIssue();
                        }
                    });
                    builder.setNegativeButton(R.string.btn_txt_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                }
                else
                {
                    builder.setTitle(R.string.alert_title_network_error);
                    builder.setMessage(R.string.no_connection_message);
                    builder.setPositiveButton(R.string.btn_txt_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry re-enters this method, which checks connectivity again and
                            // picks the matching dialog.
                            getApplicationAssetsFromFeed();
                        }
                    });
                    builder.setNegativeButton(R.string.btn_txt_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                }

                AlertDialog alert = builder.create();
                alert.show();
            }


        }
        else
        {
            if (SupportUtilities.isNetworkAvailable(this)) {

                String type = "";
                if (SupportUtilities.isTablet(this)) {
                    type = "tablet";
                } else {
                    type = "phone";
                }

                String platform = getString(R.string.device_type);

                // Worked example: with device_type "android" on a phone, the query string becomes
                // ?platform=android&type=phone&storefront=2.1, appended to serverUrl.
                String url = String.format("%s?platform=%s&type=%s&storefront=2.1", serverUrl, platform, type);

                DownloadJsonTask downloadJsonTask = new DownloadJsonTask(this);
                // The thread-pool executor lets this task run alongside other AsyncTasks rather
                // than queuing behind them on the default serial executor.
                downloadJsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, this);

            }
            else
            {

                // Offline is treated like a failed download, so cached issues can still produce a
                // storefront through the failure callback.
                postExecuteFailureCallback();
            }
        }
    }

    /**
     * Shows a determinate horizontal progress dialog and starts the standalone issue download with
     * it. The feed URL is always the one from resources, in the same query format the storefront
     * uses.
     */
    private void downloadStandaloneIssue()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null number format hides the "current/max" text and leaves only the percentage.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setTitle("Download Progress");
        progressDialog.setMessage("Downloading additional content...");
        progressDialog.setIndeterminate(false);
        progressDialog.show();


        String type = "";
        if (SupportUtilities.isTablet(this)) {
            type = "tablet";
        }
        else {
            type = "phone";
        }

        String platform = getString(R.string.device_type);

        String url = getResources().getString(R.string.json_url)+"?platform="+platform+"&type="+type+"&storefront=2.1";

        // Uses the default execute, so unlike the storefront feed task it runs on the serial
        // executor.
        new DownloadStandaloneIssue(this, progressDialog).execute(url);

    }

    /**
     * The adapter is detached first so the pager lets go of its fragments before the references
     * are dropped. Nothing is cleared unless the pager exists.
     */
    private void removeObjectsFromMemory() {
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            if (mSectionsPagerAdapter != null) {
                mSectionsPagerAdapter = null;
            }
            allIssuesFragment = null;

            mViewPager = null;
            actionBarOptionsClickListener = null;
            storeUtilities = null;
        }
    }

    /**
     * Precondition: allIssuesFragment must be non-null, since it is called without a check. The
     * feed is fetched again only in non-proofing storefront builds; in proofing mode a new feed
     * arrives through ProofingActivity.
     */
    public void refreshStoreFront() {
        refreshStorefront = false;
        Log.v("IMCReader", "<><> MainActivity.refreshStoreFront()");
         Toast.makeText(getApplicationContext(), "Refreshing storefront", Toast.LENGTH_LONG).show();
        // Re-enables the purchasing-query step in getProductDetails for the rebuild that follows a
        // successful feed download.
        needsToQueryPurchasing = true;
        refreshingStorefront = true;
        allIssuesFragment.refreshStoreFront();
        if(standaloneApp == false )
        {
            if (!proofingEnabled) {
                getApplicationAssetsFromFeed();
            }
        }
    }

    public void checkTimeStamp()
    {
        OrmLiteDownloadDAO.getInstance().getAllFiles();
    }

    /**
     * Switching to the splash layout also updates currentLayoutID, which makes the next
     * buildStorefront inflate activity_main again.
     */
    public void initSplashScreen() {

        setContentView(R.layout.splash_screen);
        if(OrmLitePreferenceDAO.getInstance() != null)
        {
            int primaryColor;
            // A stored primary colour overrides the resource default. Color.parseColor accepts
            // forms like "#RRGGBB" and throws IllegalArgumentException for unrecognised strings.
            String color = SupportUtilities.getPrimaryColor();
            if(color == null || color.isEmpty())
            {
                primaryColor = getResources().getColor(R.color.primary);
            }
            else
            {
                primaryColor = Color.parseColor(color);
            }

            RelativeLayout splashScreenView = (RelativeLayout) findViewById(R.id.splash_screen_view);
            splashScreenView.setBackgroundColor(primaryColor);
            Long splashFileId;
            // The splash image is a Download record whose ID is stored under "splash_screen_file".
            // The image is shown only if its file is on disk; otherwise the record is flagged so
            // the file will be fetched later.
            splashFileId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("splash_screen_file");

            Download splashScreen = OrmLiteDownloadDAO.getInstance().getDownload(splashFileId);

            if(splashScreen != null) {
                if(FileHelper.fileExists(splashScreen.getDownloadedPath()))
                {
                    ImageView splashScreenImageView = (ImageView) findViewById(R.id.splash_screen_image);
                    Bitmap bitmap = BitmapFactory.decodeFile(splashScreen.getDownloadedPath());
                    splashScreenImageView.setImageBitmap(bitmap);
                }
                else
                {
                    splashScreen.setToDownload(true);
                    OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(splashScreen);
                }
            }
            else {
                // With no record at all, a new one is created under the download directory and
                // flagged for download, so a later sync can fill it.
                Download splashScreenLocalDownload = new Download();
                splashScreenLocalDownload.setDownloadedPath(FileHelper.getDownloadDirectory("", false));

                splashScreenLocalDownload.setToDownload(true);
                OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(splashScreenLocalDownload);
            }

        }
    }

    /**
     * super is not called, so nothing is written to the bundle and the fragment manager has no
     * saved fragments to recreate. The storefront is always rebuilt through buildStorefront
     * instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
    }

    /**
     * Builds or updates the storefront. Proofing mode tears everything down first, because a new
     * feed may be a different publication. Then it ensures the layout, guard overlay, action bar,
     * issues fragment, pager and billing exist, and finally selects the pending tab. On a rebuild
     * with the pager already in place, it only refreshes the issue list.
     */
    public void buildStorefront() {

        if (proofingEnabled) {
            destroyStorefront();
        }

        if(currentLayoutID != R.layout.activity_main)
            setContentView(R.layout.activity_main);

        // The overlay is added once; destroyStorefront removes it and nulls the guard so a
        // proofing rebuild can add a fresh one.
        if (parentGuardEnabled && parentGuard == null) {
            parentGuard = new ParentGuard(this, this);
            addContentView(parentGuard.getView(), parentGuard.getView().getLayoutParams());
        }

        actionBarOptionsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // used to make an animation to the view when it's clicked
                Animation alphaAnimation = new AlphaAnimation(0.7f,1.0f);
                alphaAnimation.setDuration(300);
                v.startAnimation(alphaAnimation);
                // show the options menu
                showPopUpMenu(v);
            }
        };


        // Must follow the listener assignment above, because setupActionBar attaches
        // actionBarOptionsClickListener to the overflow button.
        setupActionBar();

        // The pager's ISSUES_TAB slot returns this field, so it must be set before the adapter is
        // attached.
        if (allIssuesFragment == null) {
            allIssuesFragment = AllIssuesFragment.getInstance();
        }

        // if the view pager was not set up yet
        if (mViewPager == null) {
            // Set up the ViewPager with the sections adapter.
            mViewPager = (TogglableViewPager) findViewById(R.id.fragmentContainer);

            if (mSectionsPagerAdapter == null) {
                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            }
            mViewPager.setAdapter(mSectionsPagerAdapter);

            // Swiping is off, so pages change only through changeTab and the action bar tabs.
            mViewPager.setPagingEnabled(false);
            mViewPager.setOffscreenPageLimit(0);
        } else if (allIssuesFragment != null) {
            allIssuesFragment.updateDisplayForAllIssues();
        }

        if (storeUtilities == null) {
            storeUtilities = new StoreUtilities();
            storeUtilities.setupInAppBilling(this, this);
        }

        // A pending tab is applied once, except the subscribe tab for a subscriber, where the
        // pager stays where it is. Example: the renderer returns 201, onResumeChangeTab becomes
        // SUBSCRIBE_TAB, and this build opens the subscribe page for a non-subscriber. Without a
        // pending tab, the issues page is selected.
        if (onResumeChangeTab != NO_TAB) {
            if (onResumeChangeTab != SUBSCRIBE_TAB || !SupportUtilities.isSubscribed()) {
                changeTab(onResumeChangeTab);
            }
            onResumeChangeTab = NO_TAB;
        } else {
            changeTab(ISSUES_TAB);
        }

        if (refreshingStorefront) {
            Toast.makeText(getApplicationContext(), "Finished refresh", Toast.LENGTH_SHORT).show();
            refreshingStorefront = false;
        }

    }

    /**
     * Drops the guard overlay and every storefront reference so buildStorefront creates them
     * fresh. The layout ID is left alone, so the existing activity_main is reused and the pager
     * view is looked up again.
     */
    private void destroyStorefront() {

        if (parentGuardEnabled) {
            // The old guard's overlay leaves the screen with it, so the next one does not pile on.
            if (parentGuard != null && parentGuard.getView().getParent() != null) {
                ((ViewGroup) parentGuard.getView().getParent()).removeView(parentGuard.getView());
            }
            parentGuard = null;
        }

        actionBarOptionsClickListener = null;
        storeUtilities = null;

        mSectionsPagerAdapter = null;

        mViewPager = null;

        // The fragment is removed only while it is attached to the manager.
        if (allIssuesFragment != null && allIssuesFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(allIssuesFragment).commit();
        }

        allIssuesFragment = null;

    }


    /** Setup of custom action bar */
    private void setupActionBar() {

        // Fills the custom action bar. Heights come from the theme's actionBarSize in pixels; for
        // example, 56dp at density 2.0 gives 112 px.
        LinearLayout customActionBar = (LinearLayout) findViewById(R.id.customActionBar);
        ImageView customActionBarLogo = (ImageView) findViewById((R.id.customActionBarLogo));

        // Calculate action bar height
        TypedValue typedValue = new TypedValue();
        if (getTheme() != null) {
            getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        }
        int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources()
                .getDisplayMetrics());

        double scaleFactor;

        // Tablets show a logo scaled to the bar height with its aspect ratio kept. A downloaded
        // small logo is preferred; if its file is missing, the record is flagged for download and
        // the bundled app_logo is used. Phones drop the logo wrapper entirely.
        if (SupportUtilities.isTablet(this)) {
            // will set the logo on the left side of the action bar
            // setup logo image
            Download customLogoDownload = OrmLiteDownloadDAO.getInstance().getDownload(OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("small_logo_file"));
            Bitmap customLogo;

            if (customLogoDownload != null && FileHelper.fileExists(customLogoDownload.getDownloadedPath())) {
                customLogo = BitmapFactory.decodeFile(customLogoDownload.getDownloadedPath());
            } else {

                if (customLogoDownload != null) {
                    customLogoDownload.setToDownload(true);
                    OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(customLogoDownload);
                }

                customLogo = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
            }
            // Calculate scale
            scaleFactor = (double) actionBarHeight / customLogo.getHeight();
            int newHeight = (int)(customLogo.getHeight() * scaleFactor);
            int newWidth = (int)(customLogo.getWidth() * scaleFactor);
            customLogo = Bitmap.createScaledBitmap(customLogo, newWidth, newHeight, false);
            customActionBarLogo.setImageBitmap(customLogo);
        } else {
            // remove logo section
            customActionBar.removeView(findViewById(R.id.customActionBarLogoWrapper));
        }

        // scale icon for overflow
        Bitmap overflowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_overflow);
        if (overflowIcon != null) {
            ImageView customActionBarOverflow = (ImageView) findViewById(R.id.customActionBarOverflow);
            // The overflow icon is scaled to a 60% square; a 112 px bar gives 67.2, truncated to
            // 67x67.
            customActionBarOverflow.setImageBitmap(Bitmap.createScaledBitmap(overflowIcon, (int) (actionBarHeight * 0.6), (int) (actionBarHeight * 0.6),
                    false));
            LinearLayout customActionBarOverflowWrapper = (LinearLayout) findViewById(R.id.customActionBarOverflowWrapper);
            // The listener goes on the wrapper rather than the icon, so taps anywhere in the
            // wrapper open the menu.
            customActionBarOverflowWrapper.setOnClickListener(actionBarOptionsClickListener);
        }
    }

    /** Click listener for tabs on action bar */
    public void actionBarTabClicked(View view) {
        // used to make an animation to the view when it's clicked
        Animation alphaAnimation = new AlphaAnimation(0.7f,1.0f);
        alphaAnimation.setDuration(300);
        view.startAnimation(alphaAnimation);

        TextView tab = (TextView)view;
        if (tab.getText() != null) {
            if (tab.getText().equals(getString(R.string.tab_txt_subscribe))) {
                changeTabsBackgrounds(SUBSCRIBE_TAB);
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(SUBSCRIBE_TAB);
                }

            } else if (tab.getText().equals(getString(R.string.tab_txt_issues))) {
                changeTabsBackgrounds(ISSUES_TAB);
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(ISSUES_TAB);
                }

            } else if (tab.getText().equals(getString(R.string.tab_txt_more_titles))) {
                changeTabsBackgrounds(MORE_TITLES_TAB);
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(MORE_TITLES_TAB);
                }
            }
        }
    }

    /**
     * Builds the options popup. The newsletter entry is hidden once data capture has been sent,
     * and the publication entry is hidden outside proofing. A disabled item shows the version at
     * reduced size. Clicks are matched by title against string resources, so menu titles must
     * equal those strings exactly. Most guarded branches hand an action enum to ParentGuard, and
     * most branches switch archive mode off.
     */
    public void showPopUpMenu(View v) {

        final PopupMenu popup = new PopupMenu(MainActivity.this, v);
        popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());
        // set if the newsletter should be on the menu
        if(OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("datacapturesent"))
        {
            MenuItem newsletterItem = popup.getMenu().findItem(R.id.settings_newsletter);
            newsletterItem.setVisible(false);
        }
        if (!proofingEnabled) {
            MenuItem changePublicationItem = popup.getMenu().findItem(R.id.settings_change_publication);
            changePublicationItem.setVisible(false);
        }

        // disabled entry showing the app version
        popup.getMenu().add(
                0,
                1234,
                900,
                wrapInSpan(getVersion())
        ).setTitleCondensed(getResources().getString(R.string.device_type)).setEnabled(false).getOrder();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // String.contentEquals compares characters regardless of the CharSequence type
                // returned by getTitle.
                if (getString(R.string.refresh_label).contentEquals(item.getTitle())) {
                    refreshStoreFront();
                } else if (getString(R.string.restore_label).contentEquals(item.getTitle())) {
                    // with parent guard enabled, restoring purchases waits for the correct password
                    popup.dismiss();

                    // The network check uses the pager's context, so this path relies on
                    // buildStorefront having set mViewPager.
                    if (SupportUtilities.isNetworkAvailable(mViewPager.getContext())) {
                        if (parentGuardEnabled) {
                            Bundle args = new Bundle();
                            args.putSerializable("parent.guard.action", ParentGuard.Action.RESTORE);
                            // The guard performs the restore only after the password is accepted.
                            parentGuard.checkForCorrectPassword(args);
                            allIssuesFragment.toggleArchivingIssues(false);
                        } else {
                            Log.v(TAG,"[][] 1 restore purchased tapped");
                            storeUtilities.restorePurchases();

                            Toast.makeText(getApplicationContext(), "Purchases will be restored.", Toast.LENGTH_SHORT).show();
                            allIssuesFragment.toggleArchivingIssues(false);
                        }
                    } else {
                        restorePurchasesNoConnection();
                        allIssuesFragment.toggleArchivingIssues(false);
                    }
                } else if (getString(R.string.support_label).contentEquals(item.getTitle())) {

                    popup.dismiss();

                    if (parentGuardEnabled) {
                        Bundle args = new Bundle();
                        args.putSerializable("parent.guard.action", ParentGuard.Action.SUPPORT);
                        args.putInt("storeFrontRequest", 0);
                        args.putString("url",getString(R.string.app_support_url));
                        parentGuard.checkForCorrectPassword(args);
                        allIssuesFragment.toggleArchivingIssues(false);
                    } else {
                        Intent i = new Intent(getBaseContext(), SimpleWebView.class);
                        i.putExtra("url", getString(R.string.app_support_url));
                        startActivityForResult(i, 0);

                        allIssuesFragment.toggleArchivingIssues(false);
                    }
                } else if (getString(R.string.privacy_label).contentEquals(item.getTitle())) {

                    popup.dismiss();
                    if (parentGuardEnabled) {
                        Bundle args = new Bundle();
                        args.putSerializable("parent.guard.action", ParentGuard.Action.PRIVACY);
                        parentGuard.checkForCorrectPassword(args);
                        allIssuesFragment.toggleArchivingIssues(false);
                    } else {
                        Intent i = new Intent(getBaseContext(), SimpleWebView.class);
                        i.putExtra("url", getString(R.string.privacy_policy_url));
                        startActivityForResult(i, 0);
                        allIssuesFragment.toggleArchivingIssues(false);
                    }
                } else if (getString(R.string.archive_label).contentEquals(item.getTitle())) {
                        // The issues tab is selected first so archive mode is visible, whether it
                        // is turned on directly or after the password.
                        popup.dismiss();
                        changeTab(ISSUES_TAB);
                        if (parentGuardEnabled) {
                            Bundle args = new Bundle();
                            args.putSerializable("parent.guard.action", ParentGuard.Action.ARCHIVE_ISSUES);
                            parentGuard.checkForCorrectPassword(args);
                        } else {

                            if (allIssuesFragment != null) {
                                allIssuesFragment.toggleArchivingIssues(true);
                             }
                        }
                } else if (getString(R.string.newsletter_label).contentEquals(item.getTitle())) {
                        // the newsletter signup needs a password if parent guard is active
                        if (parentGuardEnabled) {
                            Bundle args = new Bundle();
                            args.putSerializable("parent.guard.action", ParentGuard.Action.NEWSLETTER);
                            parentGuard.checkForCorrectPassword(args);
                            allIssuesFragment.toggleArchivingIssues(false);
                        } else {
                            popup.dismiss();
                            showDataCaptureScreen(false);
                        }
                } else if (getString(R.string.publication_label).contentEquals(item.getTitle())) {
                    // Reopens ProofingActivity; its JSON_REQUEST result reloads the splash screen
                    // and the chosen feed.
                    if (proofingEnabled) {
                        Intent i = new Intent(getApplicationContext(), ProofingActivity.class);
                        startActivityForResult(i, JSON_REQUEST);
                        allIssuesFragment.toggleArchivingIssues(false);
                    }
                }
                // Returning true marks every click as consumed, including titles that match no
                // branch.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Scales the whole text to 70%; a three-character string gets a span from 0 to 3. Flags of 0
     * use the default span behaviour.
     */
    private CharSequence wrapInSpan(CharSequence text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        RelativeSizeSpan smallSpan = new RelativeSizeSpan(0.7f);
        sb.setSpan(smallSpan, 0, text.length(), 0);
        return sb;
    }

    /**
     * A null issue or one without a billing ID is ignored silently. With the guard on, the issue
     * ID travels in the Bundle so the purchase can resume after the password; offline shows the
     * no-network alert.
     */
    public void buyIssue(Issue issue) {

        if(issue != null && issue.getBillingId() != null)
        {
            if (SupportUtilities.isNetworkAvailable(this)) {
                // if parent guard is active
                if (parentGuardEnabled) {
                    Bundle args = new Bundle();
                    args.putSerializable("parent.guard.action", ParentGuard.Action.BUY_ISSUE);
                    args.putLong("parent.guard.issue.id", issue.getIssueId());
                    parentGuard.checkForCorrectPassword(args);
                }else {
                    // if parent guard is not active
                    storeUtilities.buyIssue(this, issue);
                }

            }else {
                SupportUtilities.showCloseAlertDialog(this, SupportUtilities.ALERT_NO_NETWORK);
            }
        }
    }

    /**
     * Null or empty subscription IDs are ignored; otherwise this follows the same guard, direct
     * and offline branches as buyIssue.
     */
    public void buySubscription(String subscriptionId) {
        if(subscriptionId != null && !subscriptionId.isEmpty()) {
            if (SupportUtilities.isNetworkAvailable(this)) {
                // if parent guard is active
                if (parentGuardEnabled) {
                    Bundle args = new Bundle();
                    args.putSerializable("parent.guard.action", ParentGuard.Action.BUY_SUBSCRIPTION);
                    args.putString("parent.guard.subscription", subscriptionId);
                    parentGuard.checkForCorrectPassword(args);
                } else {
                    // if parent guard is not active
                    storeUtilities.buySubscription(this, subscriptionId);
                }
            } else {
                SupportUtilities.showCloseAlertDialog(this, SupportUtilities.ALERT_NO_NETWORK);
            }
        }
    }

    public void hideSubscriptionAreasInApp() {
    }

    /**
     * Launches the renderer only for a non-null issue whose package download has a path.
     * RENDERER_REQUEST lets a 201 result come back to onActivityResult.
     */
    public void openIssue(Issue issue) {
        Intent intent = new Intent(this, RendererActivity.class);

        if(issue != null && OrmLiteDownloadDAO.getInstance().getDownload(issue.getIssuePackageId()).getDownloadedPath() != null)
        {
            intent.putExtra("issueId", issue.getIssueId());
            intent.putExtra("issueOrientation", issue.getOrientation());
            startActivityForResult(intent, RENDERER_REQUEST);
        }

    }

    /**
     * Feed download finished. Standalone builds dismiss the progress dialog and open the stored
     * issue. Storefront builds either show data capture first (only when deviceType is "android"
     * and the check passes, leaving the build for later) or send saved form data, query products
     * and build the storefront through getProductDetails.
     */
    @Override
    public void postExecuteSuccessCallback() {
        // checks if it's a standalone app and reads the json
        if(standaloneApp == true)
        {
            Long issueId = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("STANDALONE_ISSUE");
            Issue issue = OrmLiteIssueDAO.getInstance().getIssue(issueId);
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            openIssue(issue);
        }
        else
        {
            if (deviceType.equals("android") && DataCapture.shouldShowDataCaptureCheck()) {
                // The storefront is not built on this path; the flag records that a build is still
                // owed.
                buildAppStoreFront = true;
                showDataCaptureScreen(false);
            } else {
                if (DataCapture.getDataFormCapturePreferenceFromDB()) {
                    DataCapture dataCapture = new DataCapture();
                    dataCapture.sendDataToServer();
                }
                // Must run between sending and finishing the data capture: it restores purchases,
                // requests product details and then calls buildStorefront.
                getProductDetails();

                if (DataCapture.getDataFormCapturePreferenceFromDB()) {
                    DataCapture dataCapture = new DataCapture();
                    dataCapture.finish();
                }

            }
        }


    }

    /**
     * Standalone builds replace the progress dialog with a non-cancelable retry dialog. Storefront
     * builds with cached issues continue as if the download succeeded, which keeps the app usable
     * offline. With no issues, ErrorFeedbackHandler opens with a message chosen by connectivity.
     */
    @Override
    public void postExecuteFailureCallback() {

        if (standaloneApp) {
            if(progressDialog != null)
            {
                progressDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // this is to prevent users from getting out of the alert box
            builder.setCancelable(false);
            builder.setTitle(R.string.alert_title_network_error);
            builder.setMessage(R.string.alert_message_failed_download_resource);
            builder.setNeutralButton(R.string.btn_txt_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getApplicationAssetsFromFeed();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            if (OrmLiteIssueDAO.getInstance().areThereIssues()) {
                postExecuteSuccessCallback();
            } else {
                Intent intent = new Intent(this, ErrorFeedbackHandler.class);
                if (SupportUtilities.isNetworkAvailable(this)) {
                    intent.putExtra("error_type", ErrorFeedbackHandler.ERROR_TYPE_NETWORK);
                    intent.putExtra("error_message", ErrorFeedbackHandler.ERROR_MESSAGE_DOWNLOAD_FAILED);
                } else {
                    intent.putExtra("error_type", ErrorFeedbackHandler.ERROR_TYPE_NETWORK);
                    intent.putExtra("error_message", ErrorFeedbackHandler.ERROR_MESSAGE_NO_CONNECTION);
                }
                // A RESULT_OK from this screen shows the splash again and retries the default
                // feed.
                startActivityForResult(intent, ErrorFeedbackHandler.ERROR_FEEDBACK_REQUEST);
            }
        }
    }

    /**
     * Dispatches on request code first. PURCHASE_REQUEST goes to billing. Error feedback and
     * proofing results reload the feed. Renderer 201 buys or shows subscriptions. The refresh and
     * restore codes set buildAppStoreFront. After those checks, resultCode 1 from any other
     * request triggers a refresh plus restore, guarded when enabled. Any remaining non-zero
     * request code is treated as a feed failure; request code 0, used by the web views, otherwise
     * does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PURCHASE_REQUEST) {
            storeUtilities.handleActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == ErrorFeedbackHandler.ERROR_FEEDBACK_REQUEST) {

            if (resultCode == RESULT_OK) {
                initSplashScreen();
                getApplicationAssetsFromFeed();
            }
        } else if (requestCode == JSON_REQUEST) {
            if (resultCode == RESULT_OK) {
                // data is read only under RESULT_OK, and a missing URL leaves the current
                // storefront untouched.
                String url = data.getStringExtra("JSON_URL");
                if (url != null) {
                    // reload the storefront from the feed chosen in the proofing screen
                    initSplashScreen();
                    getApplicationAssetsFromFeed(url);
                }
            }
        } else if (requestCode == RENDERER_REQUEST) {
            // 201: a subscription link in the reader; buy the one it names, else show the choices.
            if (resultCode == 201 && data != null && data.hasExtra("com.alrefen.imcreader.data.subscription")) {
                buySubscription(data.getStringExtra("com.alrefen.imcreader.data.subscription"));
            } else if (resultCode == 201) {
                onResumeChangeTab = SUBSCRIBE_TAB;
            }
        } else if (requestCode == REFRESH_STOREFRONT_REQUEST) {
            // Only these two request codes set buildAppStoreFront from a child result.
            if (resultCode == RESULT_OK) buildAppStoreFront = true;
        } else if (requestCode == RESTORE_REQUEST) {
            if (resultCode == RESULT_OK) buildAppStoreFront = false;
        } else if (resultCode == 1) {
            if (parentGuardEnabled) {
                Bundle args = new Bundle();
                args.putSerializable("parent.guard.action", ParentGuard.Action.REFRESH);
                parentGuard.checkForCorrectPassword(args);
            } else {
                refreshStoreFront();
                // Refresh runs before restore so the rebuilt issue list is present when restored
                // purchases arrive.
                storeUtilities.restorePurchases();
            }
        } else if (requestCode != 0) {
            postExecuteFailureCallback();
        }
    }

    /**
     * Errors 2 to 6 and any negative value share the purchase-failed alert. 7 shows the
     * already-owned alert and 8 the not-owned one. 0, 1 and anything above 8 show nothing.
     */
    @Override
    public void purchaseFailedResponse(int error) {
        if ((error > 1 && error < 7) || error < 0) {
            SupportUtilities.showCloseAlertDialog(this, SupportUtilities.ALERT_PURCHASE_FAILED);
        } else if (error == 7) {
            SupportUtilities.showCloseAlertDialog(this, SupportUtilities.ALERT_ALREADY_OWNED);
        } else if (error == 8) {
            SupportUtilities.showCloseAlertDialog(this, SupportUtilities.ALERT_NOT_OWNED);
        }
    }

    // Called from the storeUtilities.
    @Override
    public void purchaseSuccessResponse(String purchaseType, String issueBillingID) {
        // ENTITLED finds the issue by product code, saves it as bought and starts its download.
        // SUBSCRIPTION marks the latest issue bought on the loaded object and downloads it, but
        // only when the issues fragment exists. Any other type does nothing.
        Log.v(TAG,"[][] purchaseSuccessResponse");
        if (purchaseType.equals("ENTITLED")) {
            Issue issue = OrmLiteIssueDAO.getInstance().getIssueWithProductCode(issueBillingID);
            if (issue != null) {
                issue.setIssueBought(true);
                OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                allIssuesFragment.downloadIssue(issue);
            }
        } else if (purchaseType.equals("SUBSCRIPTION")) {
            if (allIssuesFragment != null) {
                Issue issue = OrmLiteIssueDAO.getInstance().getLatestIssue();
                if (issue != null) {
                    issue.setIssueBought(true);
                    allIssuesFragment.downloadIssue(issue);
                }
            }
        }

    }

    @Override
    public void restorePurchasesSuccessResponse() {
        allIssuesFragment.refreshStoreFront();
    }

    @Override
    public void restorePurchasesFailedResponse() {
            updateUI();
    }

    @Override
    public void restorePurchasesNoConnection() {
    }

    /**
     * Prices are updated only once the storefront adapter and fragment exist; earlier calls are
     * dropped.
     */
    @Override
    public void updateIssuePrices() {

        if (mSectionsPagerAdapter != null && allIssuesFragment != null) {
            allIssuesFragment.updatePriceForIssues();
        }
    }

    @Override
    public void updateUI() {
        Log.v(TAG,"[][] UpdateUI");
        if (SupportUtilities.isSubscribed()) {
            hideSubscriptionAreasInApp();
        }
        if (mSectionsPagerAdapter != null && allIssuesFragment != null) {
            allIssuesFragment.updateDisplayForAllIssues();
        }
    }

    /**
     * With a request, the result comes back under PURCHASE_REQUEST and is forwarded to
     * storeUtilities.handleActivityResult; without one, no result is delivered.
     */
    public void showDataCaptureScreen(boolean withRequest) {
        Intent openDataCapture = new Intent(this, DataCapture.class);

        if (withRequest) {
            startActivityForResult(openDataCapture, PURCHASE_REQUEST);
        } else {
            startActivity(openDataCapture);
        }
    }


    /**
     * Before the adapter exists, the tab is stored for buildStorefront; for example,
     * changeTab(SUBSCRIBE_TAB) then sets onResumeChangeTab to 0. Afterwards, indices of 3 or more
     * are ignored, and the subscribe tab is skipped for subscribers.
     */
    public void changeTab(int tab) {
        if (mSectionsPagerAdapter != null) {
            if (tab < mSectionsPagerAdapter.getCount()) {
                if (tab != SUBSCRIBE_TAB || !SupportUtilities.isSubscribed()) {
                    changeTabsBackgrounds(tab);
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(tab);
                    }
                }
            }
        } else {
            onResumeChangeTab = tab;
        }
    }

    /**
     * Gives the chosen tab the selected drawable and the other tabs the primary one. Each view is
     * null-checked, since findViewById can return null. A value other than the three tab constants
     * changes nothing.
     */
    private void changeTabsBackgrounds(int tab) {
        TextView subscribeTextView = (TextView)findViewById(R.id.customActionBarTabSubscribe);
        TextView issuesTextView = (TextView)findViewById(R.id.customActionBarTabIssues);
        TextView moreTitlesTextView = (TextView)findViewById(R.id.customActionBarTabMoreTitles);

        switch (tab) {
            case SUBSCRIBE_TAB:
                if (subscribeTextView != null) {
                    subscribeTextView.setBackgroundResource(R.drawable.rectanglebutton_selected);
                }
                if (issuesTextView != null) {
                    issuesTextView.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                if (moreTitlesTextView != null) {
                    moreTitlesTextView.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                break;
            case ISSUES_TAB:
                if (subscribeTextView != null) {
                    subscribeTextView.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                if (issuesTextView != null) {
                    issuesTextView.setBackgroundResource(R.drawable.rectanglebutton_selected);
                }
                if (moreTitlesTextView != null) {
                    moreTitlesTextView.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                break;
            case MORE_TITLES_TAB:
                if (subscribeTextView != null) {
                    subscribeTextView.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                if (issuesTextView != null) {
                    issuesTextView.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                if (issuesTextView != null) {
                    issuesTextView.setBackgroundResource(R.drawable.rectanglebutton_primary);
                }
                if (moreTitlesTextView != null) {
                    moreTitlesTextView.setBackgroundResource(R.drawable.rectanglebutton_selected);
                }
                break;
        }
    }

    /** A {@link android.support.v4.app.FragmentStatePagerAdapter} that returns a fragment corresponding
     * to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * ISSUES_TAB returns the shared allIssuesFragment, so activity callbacks reach the same
         * instance the pager shows. The other pages get new fragments each time, so as a state
         * adapter recreates them, they start fresh.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment returnFragment;

            switch (position) {
                case SUBSCRIBE_TAB:
                    returnFragment = SubscribeFragment.newInstance();
                    break;
                case ISSUES_TAB:
                    returnFragment = allIssuesFragment;
                    break;
                case MORE_TITLES_TAB:
                    returnFragment = MoreFromUsFragment.newInstance();
                    break;
                default:
                    returnFragment = new AllIssuesFragment();
                    break;
            }
            return returnFragment;
        }
        /**
         * This count bounds changeTab's index check; the tab constants 0 to 2 must stay below it.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        /**
         * Titles are uppercased with the default locale so case rules follow the device language.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case SUBSCRIBE_TAB:
                    return getString(R.string.tab_txt_subscribe).toUpperCase(l);
                case ISSUES_TAB:
                    return getString(R.string.tab_txt_issues).toUpperCase(l);
                case MORE_TITLES_TAB:
                    return getString(R.string.tab_txt_more_titles).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * A missing package is swallowed and the lookup still goes ahead. Concatenating with "" turns
     * the label CharSequence into a String for the preference store.
     */
    public String getApplicationName() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {}
        return "" + packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Returns versionName, or the initial empty string when the lookup fails; the options menu
     * displays it.
     */
    public String getVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Called from the success path to restore purchases and request product details before
     * building the storefront. storeUtilities must be non-null here, since buildStorefront only
     * recreates it afterwards. The runnable is invoked with run(), so it executes synchronously on
     * this thread. Clearing needsToQueryPurchasing limits that step to the first build and to
     * builds after refreshStoreFront.
     */
    private void getProductDetails() {
        storeUtilities.restorePurchases();
        storeUtilities.getProductDetails();

        if (needsToQueryPurchasing) {
            Runnable aRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.v(MainActivity.TAG, "[][] Querying Purchasing");

                }
            };
            aRunnable.run();
        }


        needsToQueryPurchasing = false;


        buildStorefront();

    }
}
