/*
 * Shows a two-page spread as one picture: a combined low-resolution bitmap, then sharp renders of
 * the left and right halves, plus interactive objects for each half loaded off the main thread.
 * The first and last spreads hold one page only, and every step checks for them and then works on
 * a single half. setPage stores the spread index, and setupView derives the two page numbers from
 * it and posts loading of the low-resolution bitmap; that load then posts showInteractiveLayer,
 * which starts the sharp render. addObjects starts one LoadObjectsTask per half and keeps it in
 * loadObjectsTasks so cancelRunningTask can stop it. setupView creates that list, so it must run
 * before addObjects or cancelRunningTask.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.ImageDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.renderer.objects.HTMLObject;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.ImageHelper;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class SpreadPageView extends BasePageView implements ImageDelegate {

    private HQImageView hqView;
    private ImageView lowResView;

    /**
     * Whole-issue indices of the two pages shown, set in setupView.
     */
    private int left;
    private int right;

    /**
     * Shared between objectContainer and hqView in setViewLayoutParameters, so both get the same
     * size.
     */
    RelativeLayout.LayoutParams params;

    /**
     * Declared here, so this class's code reads this field rather than the inherited one.
     */
    private int position;
    /**
     * Passed to IssuePDF lookups next to the page number.
     */
    private int stackPosition;
    private ArrayList<AsyncTask<Void, Void, ArrayList<InteractiveObject>>> loadObjectsTasks;

    public SpreadPageView(Activity rendererActivity, LayoutInflater inflater, ViewGroup container) {
        super(rendererActivity, inflater, container);
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.spread_page_fragment;
    }

    @Override
    public void setPage(int page, int position) {
        // The spread index is used as both page and position; the second argument is the stack position
        this.position = page;
        this.page = page;

        // Kept apart from position so the stack index reaches the IssuePDF lookups.
        this.stackPosition = position;

    }

    @Override
    public void setupView() {

        hqView = (HQImageView) view.findViewById(R.id.hqView);
        lowResView = (ImageView) view.findViewById(R.id.pdfImage);

        left = page;
        right = left + 1;

        // A new list on every setupView call; tasks started before are no longer tracked for
        // cancelling.
        loadObjectsTasks = new ArrayList<AsyncTask<Void, Void, ArrayList<InteractiveObject>>>();

        if (lowResView != null && view != null) {
            // Posted so that loading runs after the view is attached and laid out.
            view.post(new Runnable() {
                @Override
                public void run() {
                    loadPDFIntoImageView();
                }
            });
        }

        super.setupView();
    }

    private void loadPDFIntoImageView() {
        if (view != null) {
            if (lowResView == null) {
                lowResView = (ImageView) view.findViewById(R.id.pdfImage);
            }

            if (lowResView != null && IssuePDF.getInstance() != null) {

                // Both edge spreads show only the left page's bitmap; the middle case needs both
                // files, else the view stays empty.
                if (position == 0) {
                    String path = IssuePDF.getInstance().getLowResPathForPage(left, stackPosition);
                    if (FileHelper.fileExists(path)) {
                        lowResView.setImageBitmap(BitmapFactory.decodeFile(path));
                    }
                } else if (position == IssuePDF.issuePageCount - 1) {
                    String path = IssuePDF.getInstance().getLowResPathForPage(left, stackPosition);
                    if (FileHelper.fileExists(path)) {
                        lowResView.setImageBitmap(BitmapFactory.decodeFile(path));
                    }
                } else {
                    String leftPath = IssuePDF.getInstance().getLowResPathForPage(left, stackPosition);
                    String rightPath = IssuePDF.getInstance().getLowResPathForPage(right, stackPosition);
                    if (FileHelper.fileExists(leftPath) && FileHelper.fileExists(rightPath)) {
                        Bitmap bm = ImageHelper.createSpreadBitmap(BitmapFactory.decodeFile(leftPath), BitmapFactory.decodeFile(rightPath));

                        if (bm != null)
                            lowResView.setImageBitmap(bm);
                    }
                }
                // Posted so the sharp render reads hqView's size after the bitmap is set.
                lowResView.post(new Runnable() {
                    @Override
                    public void run() {
                        showInteractiveLayer();
                    }
                });

            }
        }
    }

    private float calculateScale() {

        // Each page gets half the screen width, clamped by screen height. Example: screen
        // 2400x800, page 300x400 gives scale 1200/300 = 4, height 1600 > 800, so scale 800/400 =
        // 2.
        float scale = (SupportUtilities.getScreenWidth(rendererActivity) / 2) / IssuePDF.getInstance().getWidth(page, stackPosition);

        if (IssuePDF.getInstance().getHeight(page, stackPosition) * scale > SupportUtilities.getScreenHeight(rendererActivity))
            scale = SupportUtilities.getScreenHeight(rendererActivity) / IssuePDF.getInstance().getHeight(page, stackPosition);

        return scale;
    }

    @Override
    protected void setViewLayoutParameters() {

        if (rendererActivity == null)
            return;

        float scale = calculateScale();

        // Whole-issue page count, as position is the left page's index in the whole issue.
        int noOfPages = ((position == 0 || position == IssuePDF.issuePageCount - 1) ? 1 : 2);

        // width always spans two pages, usedWidth only the pages shown. With scale 2 and a 300x400
        // page, width is 1200, height 800, and an edge spread's usedWidth is 600.
        int width = Math.round(IssuePDF.getInstance().getWidth(page, stackPosition) * scale * 2);

        int usedWidth = Math.round(IssuePDF.getInstance().getWidth(page, stackPosition) * scale * noOfPages);
        int height = Math.round(IssuePDF.getInstance().getHeight(page, stackPosition) * scale);

        if (usedWidth > 0 && height > 0) {

            // The interactive container takes the full two-page width so its size does not change
            // between spreads.
            if (interactiveContainer != null) {
                FrameLayout.LayoutParams interactiveParam = (FrameLayout.LayoutParams)interactiveContainer.getLayoutParams();
                if (interactiveParam != null) {
                    interactiveParam.width = width;
                    interactiveParam.height = height;
                    interactiveContainer.setLayoutParams(interactiveParam);
                }
            }

            if (objectContainer != null) {
                params = (RelativeLayout.LayoutParams) objectContainer.getLayoutParams();

                if (params != null) {
                    params.width = usedWidth;
                    params.height = height;
                    objectContainer.setLayoutParams(params);
                }

                if (hqView != null) {
                    hqView.setLayoutParams(params);

                    // Centers a single page inside the two-page width: in the example above both
                    // views shift right by (1200 - 600) / 2 = 300.
                    if (width > usedWidth) {
                        int xAmount = Math.round((width - usedWidth) / 2);
                        objectContainer.setX(xAmount);
                        hqView.setX(xAmount);
                    }
                }


            }
        }

    }

    @Override
    public void showInteractiveLayer() {
        super.showInteractiveLayer();

        if (!rotatePage) {
            PDFPatch patch = new PDFPatch();
            addHQImage(patch);
            // Only the current page sets the overlay; its neighbours are built around it.
            if (rendererActivity != null && isCurrentPage()) {
                rendererActivity.loadCustomInterfaceWithId(IssuePDF.getInstance().getCustomInterfaceIdForPage(page, stackPosition));
            }
        }
    }

    @Override
    public void hideInteractiveLayer() {
        super.hideInteractiveLayer();

        if (!rotatePage) {
            removeHQImage();
            if (lowResView != null) {
                lowResView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void addHQImage(PDFPatch patch) {

        int noOfPages = ((position == 0 || position == IssuePDF.issuePageCount - 1) ? 1 : 2);

        if (hqView != null) {

            String backgroundColor = IssuePDF.getInstance().getBackgroundColorForPage(page, stackPosition);
            // Re-run on each showInteractiveLayer, so the background color follows the current
            // page.
            hqView.init(this, backgroundColor);

            // Splits the view width per page; with a 1200-pixel view and two pages each patch is
            // 600 wide, and the right patch starts at x = 600.
            double extraWidth = hqView.getWidth() / noOfPages;

            patch.patchWidth = patch.pdfWidth = (int) extraWidth;
            patch.patchHeight = patch.pdfHeight = hqView.getHeight();

            patch.orientation = 0;
            patch.spread = true;

            // Clones are made before the branch; the single-page case uses only the original
            // patch.
            PDFPatch patchLeft = (PDFPatch) patch.clone();
            PDFPatch patchRight = (PDFPatch) patch.clone();

            if (position == 0 || position == IssuePDF.issuePageCount - 1) {
                patch.page = left;
                hqView.renderPatches(patch);
            } else {
                patchLeft.page = left;
                patchRight.page = right;

                patchRight.left = patchLeft.patchWidth;
                hqView.renderPatches(patchLeft, patchRight);
            }

        }

    }

    public void removeHQImage() {
        if (hqView != null) {
            hqView.clearPatch();
        }
    }

    @Override
    public void addObjects(PDFPatch patch) {

        // Objects only exist for issues that report a manifest; other issues get none.
        if (IssuePDF.getInstance() == null || IssuePDF.getInstance().getIssue() == null || !IssuePDF.getInstance().getIssue().isManifest())
            return;

        ArrayList<PDFPatch> patches = new ArrayList<PDFPatch>();


        // Uses page rather than position, but setPage sets both to the same index.
        int noOfPages = (page == 0 || page + 1 == IssuePDF.issuePageCount ? 1 : 2);

        if (hqView == null)
            return;

        double extraWidth = hqView.getWidth() / noOfPages;

        patch.patchWidth = patch.pdfWidth = (int) extraWidth;
        patch.patchHeight = patch.pdfHeight = hqView.getHeight();

        if (objectContainer != null)
            patch.objectScale = ((objectContainer.getWidth() / noOfPages) / IssuePDF.getInstance().getWidth(page, stackPosition)) * patch.scale;
        else
            patch.objectScale = 1;

        patch.spread = true;


        PDFPatch patchLeft = (PDFPatch) patch.clone();
        PDFPatch patchRight = (PDFPatch) patch.clone();

        if (position == 0 || position == IssuePDF.issuePageCount - 1) {
            patch.page = left;
            patches.add(patch);
        } else {
            patchLeft.page = left;
            patchRight.page = right;

            patchRight.left = patchLeft.patchWidth;
            patches.add(patchLeft);
            patches.add(patchRight);
        }

        // Tasks run in parallel on the shared thread pool, one per half, and finish in any order.
        for (PDFPatch pdfPatch : patches) {
            loadObjectsTasks.add(
                    new LoadObjectsTask(new SoftReference<BasePageView>(this), pdfPatch)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        }
    }

    public class LoadObjectsTask extends AsyncTask<Void, Void, ArrayList<InteractiveObject>> {

        /**
         * Soft reference, so a pending task does not by itself keep the page view reachable; it is
         * used as each object's click delegate.
         */
        private SoftReference<BasePageView> spv;
        private PDFPatch patch;

        public LoadObjectsTask(SoftReference<BasePageView> pdfPageView, PDFPatch patch) {
            this.spv = pdfPageView;
            this.patch = patch;
        }

        @Override
        protected ArrayList<InteractiveObject> doInBackground(Void... voids) {

            // Reads and parses the half's object JSON off the main thread, found by the patch's
            // page and position.
            JsonHelper jsonHelper = new JsonHelper();
            String path = IssuePDF.getInstance().getObjectJsonPathForPage(patch.page, patch.position);

            ArrayList<InteractiveObject> interactiveObjects = jsonHelper.getObjects(rendererActivity, path, patch);

            return interactiveObjects;
        }

        @Override
        protected void onPostExecute(ArrayList<InteractiveObject> objectList) {

            // Each finishing task overwrites nestedObjectList, so it holds only the last half to
            // finish; softObjectList collects both.
            nestedObjectList = objectList;

            if (nestedObjectList != null) {

                for (InteractiveObject interactiveObject : nestedObjectList) {
                    if (interactiveObject != null) {
                        if (interactiveObject instanceof HTMLObject) {
                            if (!((HTMLObject)interactiveObject).isFullScreen()) {

                            }
                        }

                        softObjectList.add(interactiveObject);
                        interactiveObject.addClickDelegate(spv.get());

                        if (objectContainer != null)
                            objectContainer.addView(interactiveObject);

                    }
                }

            }

        }
    }

    public void cancelRunningTask() {

        for (AsyncTask<Void, Void, ArrayList<InteractiveObject>> loadObjectsTask : loadObjectsTasks) {
            if (loadObjectsTask != null)
                if (loadObjectsTask.getStatus() == AsyncTask.Status.RUNNING || loadObjectsTask.getStatus() == AsyncTask.Status.PENDING)
                    loadObjectsTask.cancel(true);
        }

        loadObjectsTasks.clear();

    }

    @Override
    public void cleanUp() {

        if (hqView != null) {

            hqView.destroy();
            hqView.invalidate();
            hqView = null;
        }

        if (lowResView != null) {
            lowResView.setImageBitmap(null);
            lowResView.destroyDrawingCache();
            lowResView.invalidate();
            lowResView = null;
        }

        super.cleanUp();
    }

    public void imageLoaded(int position) {

        // Hides the cheap bitmap once the sharp render is ready; hideInteractiveLayer shows it
        // again.
        if (lowResView != null)
            lowResView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View getView() {
        // setupView runs on every call, redoing the load and resetting the task list.
        setupView();
        return view;
    }
}
