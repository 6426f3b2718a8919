/*
 * Renders one or more PDF patches off the main thread and shows the result in an HQImageView. Each
 * patch is drawn through the shared IssuePDF instance, and patches that yield no bitmap are
 * dropped. Two or more bitmaps are stitched into one along the given orientation. The view is held
 * weakly, so the task does not keep it alive and does not touch it once it is gone.
 */
package com.alrefen.imcreader.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.ImageHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoadHQViewTask extends AsyncTask<PDFPatch, Void, Bitmap> {

    /**
     * Checked for both the reference and its target before use, since the view may be gone when
     * rendering ends.
     */
    private WeakReference<HQImageView> hqImageView;
    private int stitchOrientation;

    public LoadHQViewTask(WeakReference<HQImageView> hqImageView, int stitchOrientation) {
        this.hqImageView = hqImageView;
        this.stitchOrientation = stitchOrientation;
    }

    @Override
    protected Bitmap doInBackground(PDFPatch... params) {
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();

        for(PDFPatch param : params) {
            if(IssuePDF.getInstance() != null) {
                Bitmap drawnBitmap = null;
                // Scaled patches go through drawPage, the rest through drawPageToScale.
                if(param.scaled) {
                    drawnBitmap = IssuePDF.getInstance().drawPage(param);
                } else {
                    drawnBitmap = IssuePDF.getInstance().drawPageToScale(param);
                }
                if(drawnBitmap != null) {
                    bitmaps.add(drawnBitmap);
                }
            }
        }

        // With no bitmap at all, null is returned and onPostExecute leaves the view as it was.
        if(bitmaps.size() > 0) {
            if(bitmaps.size() > 1) {
                return ImageHelper.stitchBitmaps(bitmaps, stitchOrientation);
            } else {
                return bitmaps.get(0);
            }

        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if(bitmap != null && hqImageView != null) {
            HQImageView view = hqImageView.get();
            if(view != null) {
                view.setImageBitmap(bitmap);
                view.cleanUp();
                view.clearAnimation();
                view.getDrawable().setCallback(null);
            }
        }

    }
}
