/*
 * Shows one page of the issue: it first puts a cheap bitmap in an ImageView, then hands the page
 * to an HQImageView for a sharp render drawn on top. getView runs setupView, which finds both
 * views, decodes the low-resolution file and posts showInteractiveLayer and showHQView. showHQView
 * builds a PDFPatch that addHQImage sizes to the view or screen before rendering. When the sharp
 * image arrives, imageLoaded hides the low-resolution view; hideInteractiveLayer reverses this by
 * dropping the sharp render and showing the cheap bitmap again. Rotation pages set rotatePage,
 * which skips all sharp rendering.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.ImageDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

public class SinglePageView extends BasePageView implements ImageDelegate {

    /**
     * File of the low-resolution image; showHQView logs it.
     */
    private String path = "";
    private HQImageView hqView;
    private ImageView lowResView;
    /**
     * Set only for rotation pages; cleanUp uses it to tell whether such a hint was shown.
     */
    private Bitmap lowResBitmap;

    public SinglePageView(Activity rendererActivity, LayoutInflater inflater, ViewGroup container) {
        super(rendererActivity, inflater, container);
    }


    public void setupView() {

        hqView = (HQImageView) view.findViewById(R.id.hqView);
        lowResView = (ImageView) view.findViewById(R.id.pdfImage);
        showInteractiveLayer();
        // A rotation page shows a bundled hint image that matches the screen orientation instead
        // of page content, and rotatePage then blocks every sharp render.
        if (lowResView != null && IssuePDF.getInstance().isRotationPage(page, position)) {
            rotatePage = true;
            int rotationDrawable = SupportUtilities.isLandscape(rendererActivity) ? R.drawable.rotate_landscape : R.drawable.rotate_portrait;
            lowResBitmap = BitmapFactory.decodeResource(rendererActivity.getResources(), rotationDrawable);
            lowResView.setImageBitmap(lowResBitmap);
        } else {
            if (view != null) {
                // High-density screens get the larger low-resolution render; other screens get the
                // smaller thumbnail.
                path = SupportUtilities.isHighDensity(view.getContext()) ? IssuePDF.getInstance().getLowResPathForPage(page, position) : IssuePDF.getInstance().getThumbnailPathForPage(page, position);

                // A null or empty path leaves the image view blank and does not start the sharp
                // render.
                if (path != null && !path.equals("")) {
                    loadPDFIntoImageView();
                }
            }
        }

        super.setupView();
    }

    private void loadPDFIntoImageView() {

        if (view != null) {
            if (lowResView == null) {
                lowResView = (ImageView) view.findViewById(R.id.pdfImage);
            }

            if (lowResView != null && IssuePDF.getInstance() != null) {

                String backgroundColor = IssuePDF.getInstance().getBackgroundColorForPage(page, position);

                // hqView.init and the posted sharp render only happen after a readable image file,
                // so a missing file leaves the page with neither picture.
                if (FileHelper.fileExists(path) && FileHelper.checkFileIsImage(path)) {
                    lowResView.setImageBitmap(BitmapFactory.decodeFile(path));
                    hqView.init(this, backgroundColor);
                    // Posting defers the sharp render until after the current message, when layout
                    // has usually sized hqView; addHQImage falls back to screen size if not.
                    lowResView.post(new Runnable() {
                        @Override
                        public void run() {
                            showInteractiveLayer();
                            showHQView();
                        }
                    });
                }


            }
        }
    }

    protected void setViewLayoutParameters() {
        super.setViewLayoutParameters();

        if (rendererActivity == null || lowResView == null)
            return;

        // Fits the page inside the screen, keeping its aspect ratio: scale to the screen width,
        // and use the height ratio instead if the scaled height would not fit. Example: screen
        // 1200x800, page 400x400 gives scale 3, height 1200 > 800, so scale 2 and a 800x800 view.
        float scale = SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, position);

        if (IssuePDF.getInstance().getHeight(page, position) * scale > SupportUtilities.getScreenHeight(rendererActivity))
            scale = SupportUtilities.getScreenHeight(rendererActivity) / IssuePDF.getInstance().getHeight(page, position);

        int width = Math.round(IssuePDF.getInstance().getWidth(page, position) * scale);
        int height = Math.round(IssuePDF.getInstance().getHeight(page, position) * scale);

        lowResView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

    }

    public void showHQView() {

        if (!rotatePage) {
            PDFPatch patch = new PDFPatch();

            Log.v("IMCReader", path);

            // The patch is new, so its size comes from addHQImage's view and screen fallbacks.
            addHQImage(patch);
            // Only the current page sets the overlay; its neighbours are built around it.
            if (rendererActivity != null && isCurrentPage()) {
                rendererActivity.loadCustomInterfaceWithId(IssuePDF.getInstance().getCustomInterfaceIdForPage(page, position));
            }
        }

    }

    /**
     * A page whose layer was hidden (its stack moved on) lost its sharp render; it is drawn again.
     */
    @Override
    public void showInteractiveLayer() {
        super.showInteractiveLayer();
        if (hqView == null) {
            // removeHQImage nulls hqView, so a null view here means the page was hidden and must
            // render again; addHQImage finds the view anew.
            showHQView();
        }
    }

    public void hideInteractiveLayer() {
        super.hideInteractiveLayer();

        if (!rotatePage) {
            removeHQImage();

            if (lowResView != null) {
                // The cheap bitmap is shown again so the page is not blank while the sharp render
                // is gone; the field is then nulled, and loadPDFIntoImageView looks it up again.
                lowResView.setVisibility(View.VISIBLE);
                lowResView = null;
            }
        }
    }

    public void removeHQImage() {
        if (hqView != null) {
            hqView.clearPatch();
            hqView.clearAnimation();
            hqView.cleanUp();
            // Nulling lets showInteractiveLayer detect a removed render.
            hqView = null;
        }

        if (objectContainer != null)
            objectContainer.removeAllViews();
    }

    protected void addHQImage(PDFPatch patch) {

        if (view != null) {
            if (hqView == null)
                hqView = (HQImageView) view.findViewById(R.id.hqView);

            if (patch != null && hqView != null) {

                patch.page = page;
                patch.position = position;

                // Width falls back in order: the patch's own PDF width if positive and no wider
                // than the view, then the view's laid-out width, then the screen width from the
                // activity or from the view's context.
                if (patch.pdfWidth > 0 && patch.pdfWidth <= hqView.getWidth()) {
                    patch.left = 0;
                    patch.patchWidth = patch.pdfWidth;
                } else if (hqView.getWidth() > 1) {
                    patch.patchWidth = hqView.getWidth();
                } else if (rendererActivity != null) {
                    patch.patchWidth = SupportUtilities.getScreenWidth(rendererActivity);
                } else if (view != null && view.getContext() != null) {
                    patch.patchWidth = SupportUtilities.getScreenWidth(view.getContext());
                }

                if (patch.pdfHeight > 0 && patch.pdfHeight <= hqView.getHeight()) {
                    patch.top = 0;
                    patch.patchHeight = patch.pdfHeight;
                } else if (hqView.getHeight() > 1) {
                    patch.patchHeight = hqView.getHeight();
                } else if (rendererActivity != null) {
                    patch.patchHeight = SupportUtilities.getScreenHeight(rendererActivity);
                } else if (view != null && view.getContext() != null) {
                    patch.patchHeight = SupportUtilities.getScreenHeight(view.getContext());
                }

                // A zero size means every fallback failed, so nothing is rendered.
                if (patch.patchWidth > 0 && patch.patchHeight > 0) {
                    hqView.renderPatches(patch);
                }
            }
        }
    }

    @Override
    public void cleanUp() {
        if (hqView != null) {
            hqView.cleanUp();
            hqView.setImageDrawable(null);
            hqView.setImageBitmap(null);
            hqView.destroyDrawingCache();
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

        if (lowResBitmap != null) {
            // Runs only when a rotation hint bitmap was decoded.
            interactiveContainer.clearAnimation();
        }

        super.cleanUp();
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.single_page_fragment;
    }

    public void imageLoaded(int position) {

        // Called when the sharp image is ready; after hideInteractiveLayer the field is null and
        // this does nothing.
        if (lowResView != null)
            lowResView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View getView() {
        // setupView runs on every call, so each call reloads the images.
        setupView();
        return view;
    }
}
