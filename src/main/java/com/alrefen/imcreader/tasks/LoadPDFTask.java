package com.alrefen.imcreader.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;

import com.alrefen.imcreader.callbacks.BitmapCallbackInterface;
import com.alrefen.imcreader.data.ImageParams;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * Loads an image object's background (a PDF, or a PNG/JPEG image) at the size the object shows it,
 * off the UI thread, and hands the bitmap to the callback with the params it was asked for.
 *
 * The params give the place and size in object pixels, and the whole object's size. For a tile
 * from ImageHelper.splitImageIntoGrid only that part of the background is loaded. A PDF is drawn
 * from its first page.
 */
public class LoadPDFTask extends AsyncTask<String, Void, Bitmap> {

    private BitmapCallbackInterface bitmapCallbackInterface;
    private ImageParams imageParams;
    private Context applicationContext;

    public LoadPDFTask(BitmapCallbackInterface bitmapCallbackInterface, ImageParams imageParams) {
        this.bitmapCallbackInterface = bitmapCallbackInterface;
        this.imageParams = imageParams;
        // The PDF library needs a context once to find its fonts; the object asking is a view.
        if (bitmapCallbackInterface instanceof View) {
            applicationContext = ((View) bitmapCallbackInterface).getContext().getApplicationContext();
        }
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        String path = paths[0];
        if (path == null || imageParams == null || !new File(path).exists()) {
            return null;
        }

        int x = Math.round(imageParams.getX());
        int y = Math.round(imageParams.getY());
        int width = Math.round(imageParams.getWidth());
        int height = Math.round(imageParams.getHeight());
        if (width <= 0 || height <= 0) {
            return null;
        }

        // A tile knows the whole object's size; for a whole image it is the size itself.
        int totalWidth = Math.round(imageParams.getFullWidth());
        int totalHeight = Math.round(imageParams.getFullHeight());
        if (totalWidth <= 0 || totalHeight <= 0) {
            return null;
        }

        try {
            if (path.toLowerCase().endsWith(".pdf")) {
                return renderPDF(path, x, y, width, height, totalWidth, totalHeight);
            }
            return decodeImage(path, x, y, width, height, totalWidth, totalHeight);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws the first page stretched to totalWidth x totalHeight and keeps the width x height
     * part at (x, y).
     */
    private Bitmap renderPDF(String path, int x, int y, int width, int height, int totalWidth, int totalHeight) throws IOException {
        if (!PDFBoxResourceLoader.isReady() && applicationContext != null) {
            PDFBoxResourceLoader.init(applicationContext);
        }

        PDDocument document = PDDocument.load(new File(path));
        try {
            if (document.getNumberOfPages() == 0) {
                return null;
            }
            PDPage page = document.getPage(0);
            float pageWidth = page.getMediaBox().getWidth();
            float pageHeight = page.getMediaBox().getHeight();
            if (pageWidth <= 0 || pageHeight <= 0) {
                return null;
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-x, -y);
            new PDFRenderer(document).renderPageToGraphics(0, new Paint(), canvas,
                    totalWidth / pageWidth, totalHeight / pageHeight);
            return bitmap;
        } finally {
            document.close();
        }
    }

    /**
     * Decodes the part of the image that maps to (x, y, width, height) of a totalWidth x
     * totalHeight object, subsampled as far as the size allows, and scales it to width x height.
     */
    private Bitmap decodeImage(String path, int x, int y, int width, int height, int totalWidth, int totalHeight) throws IOException {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, boundsOptions);
        int sourceWidth = boundsOptions.outWidth;
        int sourceHeight = boundsOptions.outHeight;
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return null;
        }

        float scaleX = (float) sourceWidth / totalWidth;
        float scaleY = (float) sourceHeight / totalHeight;
        Rect region = new Rect(
                Math.round(x * scaleX),
                Math.round(y * scaleY),
                Math.min(sourceWidth, Math.round((x + width) * scaleX)),
                Math.min(sourceHeight, Math.round((y + height) * scaleY)));
        if (region.width() <= 0 || region.height() <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = getSampleSize(region.width(), region.height(), width, height);

        Bitmap decoded;
        if (region.width() == sourceWidth && region.height() == sourceHeight) {
            decoded = BitmapFactory.decodeFile(path, options);
        } else {
            BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(path, false);
            try {
                decoded = regionDecoder.decodeRegion(region, options);
            } finally {
                regionDecoder.recycle();
            }
        }
        if (decoded == null) {
            return null;
        }
        if (decoded.getWidth() == width && decoded.getHeight() == height) {
            return decoded;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * The largest power of two that still leaves the decoded part at least as big as the target.
     */
    private static int getSampleSize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        int sampleSize = 1;
        while ((sourceWidth / (sampleSize * 2)) >= targetWidth && (sourceHeight / (sampleSize * 2)) >= targetHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        bitmapCallbackInterface.returnBitmap(bitmap, imageParams);
    }
}
