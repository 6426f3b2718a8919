package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.alrefen.imcreader.tasks.LoadHQViewTask;

import java.lang.ref.WeakReference;

/**
 * The sharp layer of a page: the PDF page drawn at the size it is shown, over the low-res image.
 * renderPatches starts a LoadHQViewTask, which draws the patches and hands the bitmap back
 * through setImageBitmap. The delegate is then told, so the page view can hide its low-res
 * image.
 */
public class HQImageView extends ImageView {

    /**
     * True while a render task is pending or running.
     */
    public boolean isDrawing = false;

    private ImageDelegate delegate;
    private String backgroundColor;

    private LoadHQViewTask loadHQViewTask;

    /* Stack position reported to the delegate */
    private int position = 0;

    /* Patches asked for, and those the shown image was drawn from */
    private PDFPatch[] requestedPatches;
    private PDFPatch[] renderedPatches;

    public HQImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bitmap is drawn at the view's size, so it fills the view as it is.
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * The background colour (e.g. "#ededed", may be null) is shown around the page once it is
     * drawn.
     */
    public void init(ImageDelegate delegate, String backgroundColor) {
        this.delegate = delegate;
        this.backgroundColor = backgroundColor;
    }

    /**
     * Draws the patches, stitched side by side (orientation 0) or one under the other
     * (orientation 1), and shows the result. Patches without a size are not drawn, and patches
     * already shown are not drawn again.
     */
    public void renderPatches(PDFPatch... patches) {
        if (patches == null || patches.length == 0) {
            return;
        }

        for (PDFPatch patch : patches) {
            if (patch == null || patch.patchWidth <= 0 || patch.patchHeight <= 0) {
                return;
            }
        }

        if (!isDrawing && getDrawable() != null && samePatches(patches, renderedPatches)) {
            return;
        }

        cancelTask();

        position = patches[0].position;
        requestedPatches = copyPatches(patches);

        isDrawing = true;
        loadHQViewTask = new LoadHQViewTask(new WeakReference<HQImageView>(this), patches[0].orientation);
        loadHQViewTask.execute(patches);
    }

    /**
     * A drawn bitmap ends the render and tells the delegate.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        if (bitmap != null) {
            isDrawing = false;
            renderedPatches = requestedPatches;
            setBackgroundColor(parseBackgroundColor());

            if (delegate != null) {
                delegate.imageLoaded(position);
            }
        }
    }

    /**
     * Drops the drawn image (and any render under way); the view can render again.
     */
    public void clearPatch() {
        cancelTask();
        super.setImageDrawable(null);
        renderedPatches = null;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Ends the render task, leaving the image shown.
     */
    public void cleanUp() {
        cancelTask();
    }

    /**
     * Final release.
     */
    public void destroy() {
        cancelTask();
        super.setImageDrawable(null);
        renderedPatches = null;
        requestedPatches = null;
        delegate = null;
    }

    private void cancelTask() {
        if (loadHQViewTask != null && isDrawing && loadHQViewTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadHQViewTask.cancel(true);
        }
        loadHQViewTask = null;
        isDrawing = false;
    }

    private int parseBackgroundColor() {
        if (backgroundColor != null && !backgroundColor.isEmpty()) {
            try {
                return Color.parseColor(backgroundColor.trim());
            } catch (IllegalArgumentException e) {
                Log.v("IMCReader", "Unknown page colour " + backgroundColor);
            }
        }
        return Color.TRANSPARENT;
    }

    private static PDFPatch[] copyPatches(PDFPatch[] patches) {
        PDFPatch[] copies = new PDFPatch[patches.length];
        for (int i = 0; i < patches.length; i++) {
            copies[i] = (PDFPatch) patches[i].clone();
        }
        return copies;
    }

    private static boolean samePatches(PDFPatch[] patches, PDFPatch[] others) {
        if (others == null || others.length != patches.length) {
            return false;
        }
        for (int i = 0; i < patches.length; i++) {
            PDFPatch a = patches[i];
            PDFPatch b = others[i];
            if (a.page != b.page || a.position != b.position || a.scaled != b.scaled
                    || a.pdfWidth != b.pdfWidth || a.pdfHeight != b.pdfHeight
                    || a.patchWidth != b.patchWidth || a.patchHeight != b.patchHeight
                    || a.left != b.left || a.top != b.top || a.orientation != b.orientation) {
                return false;
            }
        }
        return true;
    }
}
