/*
 * Shows a detail screen for one issue, chosen by the 'issueId' intent extra: its title,
 * description, an action button and a horizontal row of screenshots. The button reads view, buy
 * (with price) or download, depending on whether the issue is bought, free and downloaded. A tap
 * stores the matching action and the issue id in static fields of AllIssuesFragment, then closes
 * the screen. Screenshots load on a pool thread: those with a local file are decoded from disk,
 * while others are fetched by URL, scaled, given a blurred outer shadow, saved and recorded in the
 * downloads table so later visits read them locally. The finished row is attached to the scroll
 * view on the main thread.
 */
package com.alrefen.imcreader.storefront;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.IssueScreenshot;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteIssueScreenshotsDAO;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class SeeInside extends Activity {


    private Issue rackIssue;
    private TextView rackIssueButton;
    private HorizontalScrollView rackScrollView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plays the forward slide for opening; each close path uses the matching right-slide pair.
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);

        setTheme(R.style.AppTheme);
        // The action bar feature must be requested before setContentView below, or the window
        // rejects it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        final ActionBar ab = getActionBar();

        Bitmap actionBarIcon;
        String savedLogo = SupportUtilities.getActionBarLogo();

        // A saved logo is used only if its path is non-empty and the file exists; otherwise the
        // bundled app logo is shown.
        if ((savedLogo != null) && (!savedLogo.isEmpty()) && FileHelper.fileExists(savedLogo)) {
            actionBarIcon = BitmapFactory.decodeFile(savedLogo);
        } else {
            actionBarIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
        }

        final ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.interface_grey));

        if (ab != null) {
            ab.show();
            ab.setLogo(new BitmapDrawable(getResources(), actionBarIcon));
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setBackgroundDrawable(colorDrawable);
        }

        setContentView(R.layout.see_inside_view);

        final TextView issueTitle = (TextView) findViewById(R.id.seeInsideIssueTitle);
        final TextView issueDescription = (TextView) findViewById(R.id.seeInsideIssueDescription);
        rackScrollView = (HorizontalScrollView) findViewById(R.id.seeInsideHorizontalScrollView);
        rackIssueButton = (TextView) findViewById(R.id.seeInsideIssueButton);

        final Intent intent = getIntent();

        if (intent.getExtras() != null) {
            // getLong gives 0 when the key is absent, and an issue without an id above 0 closes
            // the screen below.
            final Long issueID = intent.getExtras().getLong("issueId");
            rackIssue = OrmLiteIssueDAO.getInstance().getIssue(issueID);

            if ((rackIssue != null) && (rackIssue.getIssueId() > 0)) {

                issueTitle.setText(rackIssue.getTitle());
                issueDescription.setText(rackIssue.getDescription());

                processActionButtonVisibility(rackIssue);

            /* Screenshots */
            List<IssueScreenshot> screenshots = OrmLiteIssueScreenshotsDAO.getInstance().getAllIssueScreenshots(issueID);
                if ((screenshots != null) && (screenshots.size() > 0)) {
                    // The pool executor lets this task run alongside other AsyncTasks instead of
                    // waiting behind them on the default serial executor.
                    new LoadScreenshots().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, screenshots);
                }
            } else { // Issue is missing or has no valid id: close this view and go back
                this.finish();
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tracking start and stop are paired with the activity's visible lifetime in onStart and
        // onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen with the same backward slide as the missing-issue path; the
                // super call still runs for every item.
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the screenshot list as its single argument and returns a row of image views, or null
     * after any IO failure.
     */
    private class LoadScreenshots extends AsyncTask<List<IssueScreenshot>, Void, LinearLayout> {

        @Override
        protected LinearLayout doInBackground(final List<IssueScreenshot>... screenshots) {

            LinearLayout mainHorizontalLayout = null;

            try {
                List<IssueScreenshot> issueScreenshots = screenshots[0];

                // Views are built on the worker thread but are not attached to any window until
                // onPostExecute adds the row.
                mainHorizontalLayout = new LinearLayout(getBaseContext());
                mainHorizontalLayout.setPadding(0, 0, 0, 20);

                // Target height for fetched images is the screen height divided by 2.5; e.g. a
                // 1920-pixel screen gives 768.
                double screenHeight = SupportUtilities.getScreenHeight(getBaseContext()) / 2.5;

                for (IssueScreenshot issueScreenshot : issueScreenshots) {

                    final ImageView imageView = new ImageView(getBaseContext());

                    if (imageView != null) {

                        imageView.setPadding(0, 0, 10, 0);
                        imageView.setAdjustViewBounds(true);

                        final Bitmap bitmap;
                        // A screenshot counts as local only if the downloads table has a path and
                        // the file exists; local files are shown as stored, with no scaling or
                        // shadow, since they were saved already processed.
                        if ((OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(issueScreenshot.getFileId()) != null)
                                && FileHelper.fileExists(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(issueScreenshot.getFileId()))) {

                            bitmap = BitmapFactory.decodeFile(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(issueScreenshot.getFileId()));
                            // A file that fails to decode is skipped, so that screenshot gets no
                            // view.
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                                mainHorizontalLayout.addView(imageView);
                            }

                        } else {
                            final URL url = new URL(OrmLiteDownloadDAO.getInstance().getURLPathForDownload(issueScreenshot.getFileId()));
                            final InputStream screenshotStream = (InputStream) url.getContent();
                            final Bitmap downloadedBackground = BitmapFactory.decodeStream(screenshotStream);
                            screenshotStream.close();

                            if (downloadedBackground != null) {

                                // The factor sets the height to the target and keeps the aspect
                                // ratio; e.g. an 800x1200 image with a 768 target gives 0.64, so
                                // 512x768.
                                double scalingFactor = screenHeight / (double)downloadedBackground.getHeight();

                                Bitmap originalBitmap = Bitmap.createScaledBitmap(downloadedBackground, (int)(downloadedBackground.getWidth() * scalingFactor), (int)(downloadedBackground.getHeight() * scalingFactor), false);

                                // An OUTER blur of radius 10 paints only outside the image's
                                // shape, forming a soft shadow border.
                                final BlurMaskFilter bmf = new BlurMaskFilter( 10, BlurMaskFilter.Blur.OUTER);

                                Paint ptBlur = new Paint();
                                ptBlur.setMaskFilter(bmf);

                                int[] offsetXY = new int[2];
                                // extractAlpha returns a bitmap larger than the source to hold the
                                // blur and writes the source's position relative to it into
                                // offsetXY.
                                Bitmap blurredAlpha = originalBitmap.extractAlpha(ptBlur, offsetXY);

                                /*Convert the blurred bitmap to an ARGB_8888 version */
                                Bitmap blurry = blurredAlpha.copy(Bitmap.Config.ARGB_8888, true);

                                // Premultiplied alpha is set only where the API offers the call
                                // (KitKat and later), as Canvas drawing works on premultiplied
                                // bitmaps.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !blurry.isPremultiplied())
                                    blurry.setPremultiplied(true);

                                /*Draw the original bitmap over its blurred shadow*/
                                final Canvas c = new Canvas(blurry);
                                // Drawing at the negated offset places the original inside its
                                // shadow; e.g. an offset of (-10,-10) draws it at (10,10).
                                c.drawBitmap(originalBitmap, -offsetXY[0], -offsetXY[1], null);

                                // Files are named from issue id and image delta, e.g. issue 12
                                // with delta 3 gives '/12_3.jpg', inside the screenshots folder
                                // chosen with the proofing flag.
                                String savePath = FileHelper.getDownloadDirectory("screenshots", MainActivity.proofingEnabled) + String.format("/%d_%d.jpg", issueScreenshot.getIssueID(), issueScreenshot.getImageDelta());

                            /*Save the image and update the downloads table*/
                                final FileOutputStream fos = new FileOutputStream(savePath);
                                // The image is fully encoded in memory before writing, and the
                                // finally block closes the file even when the write throws.
                                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                blurry.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                final byte[] bitmapdata = bos.toByteArray();
                                try {
                                    fos.write(bitmapdata);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }

                                imageView.setImageBitmap(blurry);
                                mainHorizontalLayout.addView(imageView);

                                // Pointing the download record at the saved file sends the next
                                // visit down the local branch above; with no record, the image is
                                // shown but not remembered.
                                Download localDownload = OrmLiteDownloadDAO.getInstance().getDownload(issueScreenshot.getFileId());

                                if (localDownload != null) {

                                    localDownload.setDownloadedPath(savePath);

                                    OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(localDownload);
                                }
                            }

                        }
                    }
                }
            } catch (IOException e) {
                // An IO failure on any screenshot, or while saving one, drops the whole row, so no
                // screenshots appear.
                e.printStackTrace();
                mainHorizontalLayout = null;
            }

            return mainHorizontalLayout;
        }

        @Override
        protected void onPostExecute(final LinearLayout screenshotRow) {

            // The row is added only while the scroll view exists; a null result adds nothing.
            if ((screenshotRow != null) && (rackScrollView != null)) {
                rackScrollView.addView(screenshotRow);
            }


        }

    }

    /**
     * Sets up the single action button; its label, colour and click behaviour all come from the
     * issue state read here once.
     */
    private void processActionButtonVisibility(final Issue issue) {

        final Intent resultIntent = new Intent(SeeInside.this, MainActivity.class);

        int primaryColorInt;
        String primaryColorString = SupportUtilities.getPrimaryColor();

        // A stored primary colour string, parsed as a colour, tints the buy and download buttons;
        // when none is stored, the bundled primary colour is used.
        if (primaryColorString != null && !primaryColorString.isEmpty()) {
            primaryColorInt = Color.parseColor(primaryColorString);
        } else {
            primaryColorInt = getResources().getColor(R.color.primary);
        }

        Drawable buttonPrimary = getResources().getDrawable(R.drawable.rounded_button_primary);
        // MULTIPLY tints the rounded drawable with the colour while keeping its shape and shading.
        buttonPrimary.setColorFilter(primaryColorInt, PorterDuff.Mode.MULTIPLY);

    /* 1.) issue bought & downloaded */
        if (((issue.isIssueBought() || issue.isFreeIssue()) && issue.getDownloaded() && FileHelper.fileExists(FileHelper.getFirstJsonPathFromDir(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(issue.getIssuePackageId()))))) {

            // View is offered only for a bought or free issue that is marked downloaded and has a
            // first JSON file in its package folder; a downloaded flag with no such file falls
            // through to the download case.
            rackIssueButton.setAlpha(1f);
            rackIssueButton.setEnabled(true);
            rackIssueButton.setText(R.string.btn_txt_view);
            rackIssueButton.setBackgroundResource(R.drawable.roundedbutton_grey);

        } else if (!issue.isIssueBought() && !issue.isFreeIssue()) { // Issue needs buying

            /**
             * Setting background color for buy button
             */
            rackIssueButton.setAlpha(1f);
            rackIssueButton.setEnabled(true);

            // When a price is set, the label is the buy text followed by a space and the price.
            String price = issue.getIssuePrice();

            if (price != null) {
                rackIssueButton.setText(this.getString(R.string.btn_txt_buy) + " " + price);
            } else {
                rackIssueButton.setText(R.string.btn_txt_buy);
            }

            // setBackground exists only from Jelly Bean on, so older versions use the older
            // setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rackIssueButton.setBackgroundDrawable(buttonPrimary);
            } else {
                rackIssueButton.setBackground(buttonPrimary);
            }

        } else { // Issue needs download

            /**
             * Setting background color for download button
             *
             */

            rackIssueButton.setAlpha(1f);
            // Reached when the issue is bought or free but is not fully present on disk.
            rackIssueButton.setEnabled(true);

            rackIssueButton.setText(R.string.btn_txt_download);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rackIssueButton.setBackgroundDrawable(buttonPrimary);
            } else {
                rackIssueButton.setBackground(buttonPrimary);
            }
        }

        // The click handler picks its action by comparing the button's current text with the label
        // strings, so the labels set above and these checks must stay in step.
        rackIssueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {



                /**
                 * Created a simple alpha animation to give the button a glow on touch.
                 */
                Animation myFadeInAnimation = new AlphaAnimation(0.7f, 1.0f);
                // A 300 ms fade from 70% to full opacity.
                myFadeInAnimation.setDuration(300);
                view.startAnimation(myFadeInAnimation);

                resultIntent.putExtra("issueId", issue.getIssueId());

                if (rackIssueButton.getText() != null) {

                    String strText = rackIssueButton.getText().toString();

                    if (strText != null) {

                        // Download and view need an exact text match, while buy uses contains
                        // because its label may end with a price.
                        if (getString(R.string.btn_txt_download).equals(strText)) {

                            // Each branch leaves exactly one of the three action flags true, next
                            // to the issue id.
                            AllIssuesFragment.issueId = issue.getIssueId();
                            AllIssuesFragment.VIEWISSUE = false;
                            AllIssuesFragment.PURCHASEISSUE = false;
                            AllIssuesFragment.DOWNLOADISSUE = true;

                        } else if (getString(R.string.btn_txt_view).equals(strText)) {
                            AllIssuesFragment.issueId = issue.getIssueId();
                            AllIssuesFragment.DOWNLOADISSUE = false;
                            AllIssuesFragment.PURCHASEISSUE = false;
                            AllIssuesFragment.VIEWISSUE = true;

                        } else if (strText.contains(getString(R.string.btn_txt_buy))) {

                            AllIssuesFragment.issueId = issue.getIssueId();
                            AllIssuesFragment.DOWNLOADISSUE = false;
                            AllIssuesFragment.VIEWISSUE = false;
                            AllIssuesFragment.PURCHASEISSUE = true;

                        }


                    }

                }

                // Every tap closes the screen, whether or not any label matched.
                SeeInside.this.finish();
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

            }
        });

    }

}
